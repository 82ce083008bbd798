package device.info;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's answer to a customer lookup (HttpClient.fetchServerInfo), which carries the
 * registration URL: the base URL of the management server that this device enrolls with.
 *
 * The body is one JSON object with the URL under "Url":
 * <pre>
 * {"Url": "https://mdm.example.com/"}
 * </pre>
 */
public class PayloadDecoder {
    private final String body;

    public PayloadDecoder(String body) {
        this.body = body;
    }

    /**
     * Returns the registration URL. A body that is not a JSON object, or has no "Url", throws
     * JSONException.
     */
    public String decode() throws JSONException {
        return new JSONObject(body).getString("Url");
    }
}
