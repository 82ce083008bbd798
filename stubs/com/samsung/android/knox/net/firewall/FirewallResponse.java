// Stand-in for the Samsung Knox SDK's FirewallResponse (not served by any registry): the outcome of one
// firewall request.
package com.samsung.android.knox.net.firewall;

public class FirewallResponse {
    public enum Result {
        SUCCESS,
        FAILED
    }

    private Result result;
    private String message;

    public Result getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
