package app.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The management server's answer to one HttpClient request. A request that got no answer has the
 * status code -1, the exception's text as reason phrase, and a null body and error message.
 * An error answer (status 400 or more) may carry a JSON body {"Error": code, "Message": text};
 * otherwise its body text is the error message.
 */
public class HttpResponse {

    private final int statusCode;
    private final String reasonPhrase;
    private final String body;
    private String errorMessage;
    private String error;

    HttpResponse(int statusCode, String reasonPhrase, String body) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.body = body;
        if (statusCode >= 400) {
            this.errorMessage = body;
            try {
                JSONObject json = new JSONObject(body);
                this.error = json.optString("Error", null);
                this.errorMessage = json.optString("Message", body);
            } catch (JSONException ignored) {
            }
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public String getBody() {
        return body;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getError() {
        return error;
    }
}
