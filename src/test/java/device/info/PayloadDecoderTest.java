package device.info;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The customer lookup's answer carries the registration URL. */
@RunWith(RobolectricTestRunner.class)
public class PayloadDecoderTest {

    @Test
    public void goodBodyGivesTheRegistrationUrl() throws Exception {
        assertEquals("http://127.0.0.1:8080/",
                new PayloadDecoder("{\"Url\":\"http://127.0.0.1:8080/\"}").decode());
    }

    @Test(expected = JSONException.class)
    public void bodyWithoutUrlIsRejected() throws Exception {
        new PayloadDecoder("{\"Message\":\"unknown customer\"}").decode();
    }
}
