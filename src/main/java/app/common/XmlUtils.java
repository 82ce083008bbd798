/*
 * Turns XML text into DOM documents and DOM child lists into Android Bundles or lists of trimmed
 * strings. parseBundle walks element children, stores each typed scalar <value> under its key, and
 * for arrays uses firstElement to decide whether the items are string values or nested <dict>
 * bundles, recursing for each dict. All methods are static and keep no state.
 */
package app.common;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XmlUtils {

    public static Document parseDocument(String xml) throws IOException, ParserConfigurationException, SAXException {
        // A new factory with default settings is made on every call; malformed input surfaces as
        // SAXException.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    // Builds a Bundle from <value type=".." key=".." value=".."/> elements; arrays hold either <value> or <dict> children.
    public static Bundle parseBundle(NodeList nodeList) throws Exception {
        Bundle bundle = new Bundle();
        int len = nodeList.getLength();

        for (int i = 0; i < len; i++) {
            Node node = nodeList.item(i);

            // Whitespace text and comments between tags are skipped, so only element children
            // count.
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            if ("value".equals(node.getNodeName())) {
                Element e = (Element) node;
                String type = e.getAttribute("type");
                String key = e.getAttribute("key");

                // An array element with no children adds nothing, but one holding only whitespace
                // text has no element child and throws.
                if ("array".equals(type)) {
                    if (e.hasChildNodes()) {
                        NodeList arrayNodes = e.getChildNodes();
                        Node arrayElement = firstElement(arrayNodes);
                        if (arrayElement == null)
                            throw new Exception("Invalid XML");

                        String arrayElementName = arrayElement.getNodeName();

                        // The first element's name fixes the array's kind; later siblings with the
                        // other name are skipped by the loops, so <dict/><value/> yields one
                        // bundle.
                        switch (arrayElementName) {
                            case "dict":
                                ArrayList<Bundle> items = new ArrayList<>();

                                for (int j = 0; j < arrayNodes.getLength(); j++) {
                                    Node n = arrayNodes.item(j);
                                    if (n.getNodeType() != Node.ELEMENT_NODE)
                                        continue;

                                    if ("dict".equals(n.getNodeName())) {
                                        // Each dict's own children become a nested Bundle, so
                                        // nesting depth follows the input.
                                        items.add(parseBundle(n.getChildNodes()));
                                    }
                                }

                                int count = items.size();
                                // An array with no items leaves the key absent instead of storing
                                // a zero-length array.
                                if (count > 0)
                                    bundle.putParcelableArray(key, items.toArray(new Bundle[count]));
                                break;

                            case "value":
                                ArrayList<String> strItems = new ArrayList<>();

                                for (int j = 0; j < arrayNodes.getLength(); j++) {
                                    Node n = arrayNodes.item(j);
                                    if (n.getNodeType() != Node.ELEMENT_NODE)
                                        continue;

                                    if ("value".equals(n.getNodeName())) {
                                        Element ne = (Element) n;
                                        String v = ne.getAttribute("value");
                                        // Empty value attributes are dropped, so three <value>
                                        // children with one empty give a two-item array.
                                        if (!TextUtils.isEmpty(v)) {
                                            strItems.add(v);
                                        }
                                    }
                                }

                                count = strItems.size();
                                if (count > 0)
                                    bundle.putStringArray(key, strItems.toArray(new String[count]));
                                break;

                            default:
                                throw new Exception("Invalid XML");
                        }
                    }

                } else {
                    String value = e.getAttribute("value");
                    // getAttribute returns an empty string for a missing attribute, so a missing
                    // key or value skips the entry.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        // A type other than the three below, including a missing one, is ignored.
                        switch (type) {
                            case "string":
                                bundle.putString(key, value);
                                break;
                            case "bool":
                                // Yields true only for "true" in any letter case; anything else
                                // stores false.
                                bundle.putBoolean(key, Boolean.parseBoolean(value));
                                break;
                            case "integer":
                                // A non-numeric value throws NumberFormatException, which aborts
                                // the whole parse.
                                bundle.putInt(key, Integer.parseInt(value));
                                break;
                        }
                    }
                }
            }
        }

        return bundle;
    }

    public static Node firstElement(NodeList nodeList) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // Returns the first element node, or null when the list holds none.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return node;
            }
        }
        return null;
    }

    public static List<String> textContents(NodeList nodeList) {
        List<String> result = new ArrayList<>();
        int len = nodeList.getLength();

        for (int i = 0; i < len; i++) {
            Node n = nodeList.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // Text content joins the text of all descendants before trimming, and the list has
                // one entry per element child.
                result.add(n.getTextContent().trim());
            }
        }

        return result;
    }

}
