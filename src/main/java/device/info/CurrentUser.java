/*
 * Holds a user ID, user name and group read from a JSON string, with value-based equality over
 * those three fields. parse is the only code here that fills an instance from data; the setters
 * let callers build one directly. equals and hashCode use the same three fields, so instances work
 * as map keys or set members.
 */
package device.info;

import android.util.Log;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentUser {
    private String userId;
    private String user;
    private String group;

    /**
     * Returns a new instance even on failure: if the text is not a valid JSON object, the
     * constructor throws, the error is logged and all three fields stay null.
     */
    public static CurrentUser parse(String currentUser) {
        CurrentUser user = new CurrentUser();
        try {
            JSONObject currentUserObject = new JSONObject(currentUser);
            // optString yields "" for a missing key, so parsed input with the key absent gives an
            // empty string, not null, e.g. {"user":"a"} gives userId "" and group "".
            user.setUserId(currentUserObject.optString("userId"));
            user.setUser(currentUserObject.optString("user"));
            user.setGroup(currentUserObject.optString("group"));
        } catch (JSONException e) {
            // Falls back to the exception's class name because some JSONExceptions carry no
            // message.
            Log.e("CurrentUser", (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName());
        }
        return user;
    }

    public String getGroup() {
        return group;
    }

    public String getUser() {
        return user;
    }

    public String getUserId() {
        return userId;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        } else if(other != null && this.getClass() == other.getClass()) {
            CurrentUser that = (CurrentUser) other;
            return Objects.equals(this.userId, that.userId) && Objects.equals(this.user, that.user) && Objects.equals(this.group, that.group);
        } else {
            return false;
        }
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping equal objects at equal hash
        // codes; null fields are allowed.
        return Objects.hash(new Object[]{this.userId, this.user, this.group});
    }

}
