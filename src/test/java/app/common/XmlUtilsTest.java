package app.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Managed app settings arrive from the server as XML and become the Bundle handed to the app. */
@RunWith(RobolectricTestRunner.class)
public class XmlUtilsTest {

    private static Bundle parse(String xml) throws Exception {
        return XmlUtils.parseBundle(XmlUtils.parseDocument(xml).getDocumentElement().getChildNodes());
    }

    @Test
    public void typedValuesArraysAndDictsBecomeBundleEntries() throws Exception {
        Bundle b = parse("<settings>"
                + "<value type=\"string\" key=\"host\" value=\"mail.local\"/>"
                + "<value type=\"bool\" key=\"ssl\" value=\"true\"/>"
                + "<value type=\"integer\" key=\"port\" value=\"993\"/>"
                + "<value type=\"string\" key=\"empty\" value=\"\"/>"
                + "<value type=\"array\" key=\"domains\"><value value=\"a\"/><value value=\"\"/><value value=\"b\"/></value>"
                + "<value type=\"array\" key=\"servers\"><dict><value type=\"string\" key=\"name\" value=\"s1\"/></dict></value>"
                + "</settings>");
        assertEquals("mail.local", b.getString("host"));
        assertTrue(b.getBoolean("ssl"));
        assertEquals(993, b.getInt("port"));
        assertFalse(b.containsKey("empty"));
        assertArrayEquals(new String[] {"a", "b"}, b.getStringArray("domains"));
        Parcelable[] servers = b.getParcelableArray("servers");
        assertEquals("s1", ((Bundle) servers[0]).getString("name"));
    }

    @Test(expected = Exception.class)
    public void arrayOfUnknownElementsIsRejected() throws Exception {
        parse("<settings><value type=\"array\" key=\"x\"><item/></value></settings>");
    }
}
