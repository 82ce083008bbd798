package app.network;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client of the management server. Each method is one HTTP request to a path under the base URL
 * (the stored registration URL, or a bootstrap "system" URL) and returns the server's answer; no
 * method throws (see HttpResponse for a request that got no answer).
 *
 * Paths, relative to the base URL; "id" is the device id unless said otherwise:
 * <pre>
 * GET  api/commands/?id=              the next command {"CommandUUID","Command","Data","ReferenceID"}, or ""
 * POST api/commands/?id=&amp;next=       a command's reply (JSON); with next=true the answer is the next command, or ""
 * GET  api/customers/?key=CUSTOMER    the registration answer carrying the registration URL (see PayloadDecoder)
 * GET  api/settings/?id=CUSTOMER      the server's enrollment settings (app.common.EnrollmentConfig JSON)
 * GET  api/setting/?id=&amp;key=NAME     one setting {"value": ...}
 * POST api/enroll/                    JSON {"EnrollmentCode","User","Email","Device"}; answer: enrollment settings
 * POST api/complete/?id=              the device has moved to another server
 * POST api/checkin/?id=
 * POST api/notenrolled/?id=           the device has not completed its enrollment
 * POST api/authenticate/              form method=Azure|Password, username, password
 * POST api/login/                     form user, email; answer {"userId": n}
 * POST api/users/?id=                 form userId: the device now belongs to that user
 * GET  api/users/?id=                 the device's user {"userId","user","group"}
 * GET  api/enterprise/?id=&amp;serial=   the managed-store enterprise id
 * POST api/token/?id=&amp;serial=        form enterpriseId; answer: the managed-store account token
 * GET  api/licenses/?id=              {"KPEKey","CompatibilityKey"}
 * GET  api/restrictions/?id=          the restrictions JSON
 * POST api/pushtoken/?id=             form token (push registration id)
 * POST api/unlocktoken/?id=           form token (password reset token, Base64)
 * POST api/apps/?id=                  form uuid, action=install|uninstall
 * POST api/appstatus/?id=             form packageName, status
 * POST api/catalog/                   the device id as text; answer: the self-service catalog (JSON array)
 * GET  api/contents/?device=&amp;command=list           the contents (JSON array)
 * GET  api/contents/?id=CONTENT&amp;command=info        one content, with header Authorization: Basic
 * </pre>
 */
public class HttpClient {

    private final String baseUrl;

    public HttpClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // Commands

    public HttpResponse get(String deviceId) {
        return request("GET", "api/commands/?id=" + Uri.encode(deviceId), null, null, null);
    }

    public HttpResponse postStatus(String deviceId, String commandUuid, String command, boolean next) {
        return reply(deviceId, next, "CommandUUID", commandUuid, "Status", "Acknowledged", "Command", command);
    }

    public HttpResponse postError(String deviceId, String commandUuid, String message, boolean next) {
        return reply(deviceId, next, "CommandUUID", commandUuid, "Status", "Error", "ErrorMessage", message);
    }

    public HttpResponse postAcknowledgement(String deviceId, String commandUuid) {
        return reply(deviceId, true, "CommandUUID", commandUuid, "Status", "Acknowledged");
    }

    public HttpResponse postNotFound(String deviceId, String commandUuid) {
        return reply(deviceId, true, "CommandUUID", commandUuid, "Status", "NotFound");
    }

    public HttpResponse postManagedStatus(String deviceId, String commandUuid, String appStatus, String packageName) {
        return reply(deviceId, true, "CommandUUID", commandUuid, "Status", "Acknowledged",
                "Command", "ManagedApplicationStatus", "AppStatus", appStatus, "PackageName", packageName);
    }

    public HttpResponse postFailedStatus(String deviceId, String commandUuid, String message, String packageName,
                                         boolean next) {
        return reply(deviceId, next, "CommandUUID", commandUuid, "Status", "Acknowledged",
                "Command", "ManagedApplicationStatus", "AppStatus", "Failed", "ErrorMessage", message,
                "PackageName", packageName);
    }

    public HttpResponse postDeviceInfo(String commandUuid, String deviceId, JSONObject deviceInfo) {
        return reply(deviceId, true, "CommandUUID", commandUuid, "Status", "Acknowledged",
                "Command", "DeviceInformation", "QueryResponses", deviceInfo);
    }

    public HttpResponse postAvailableUpdates(String deviceId, String commandUuid, JSONArray updates) {
        return reply(deviceId, true, "CommandUUID", commandUuid, "Status", "Acknowledged",
                "Command", "AvailableOSUpdates", "AvailableOSUpdates", updates);
    }

    // Enrollment

    public HttpResponse fetchServerInfo(String customerId) {
        return request("GET", "api/customers/?key=" + Uri.encode(customerId), null, null, null);
    }

    public HttpResponse fetchServerSettings(String customerId) {
        return request("GET", "api/settings/?id=" + Uri.encode(customerId), null, null, null);
    }

    public HttpResponse getSetting(String deviceId, String name) {
        return request("GET", "api/setting/?id=" + Uri.encode(deviceId) + "&key=" + Uri.encode(name), null, null, null);
    }

    public HttpResponse enroll(String code, String user, String email, JSONObject device) {
        return request("POST", "api/enroll/", "application/json",
                json("EnrollmentCode", code, "User", user, "Email", email, "Device", device).toString(), null);
    }

    public HttpResponse postComplete(String deviceId) {
        return postForm("api/complete/?id=" + Uri.encode(deviceId));
    }

    public HttpResponse checkIn(String deviceId) {
        return postForm("api/checkin/?id=" + Uri.encode(deviceId));
    }

    public HttpResponse postNotEnrolled(String deviceId) {
        return postForm("api/notenrolled/?id=" + Uri.encode(deviceId));
    }

    public HttpResponse authenticateAzure(String username) {
        return postForm("api/authenticate/", "method", "Azure", "username", username);
    }

    public HttpResponse authenticateWithPassword(String username, String password) {
        return postForm("api/authenticate/", "method", "Password", "username", username, "password", password);
    }

    public HttpResponse login(String user, String email) {
        return postForm("api/login/", "user", user, "email", email);
    }

    public HttpResponse registerDevice(int userId, String deviceId) {
        return postForm("api/users/?id=" + Uri.encode(deviceId), "userId", String.valueOf(userId));
    }

    public HttpResponse fetchUserInfo(String deviceId) {
        return request("GET", "api/users/?id=" + Uri.encode(deviceId), null, null, null);
    }

    public HttpResponse requestRegistration(String deviceId, String serialNumber) {
        return request("GET", "api/enterprise/?id=" + Uri.encode(deviceId) + "&serial=" + Uri.encode(serialNumber),
                null, null, null);
    }

    public HttpResponse requestEnterpriseToken(String deviceId, String serialNumber, String enterpriseId) {
        return postForm("api/token/?id=" + Uri.encode(deviceId) + "&serial=" + Uri.encode(serialNumber),
                "enterpriseId", enterpriseId);
    }

    // Check-in and tokens

    public HttpResponse fetchLicense(String deviceId) {
        return request("GET", "api/licenses/?id=" + Uri.encode(deviceId), null, null, null);
    }

    public HttpResponse fetchRestrictions(String deviceId) {
        return request("GET", "api/restrictions/?id=" + Uri.encode(deviceId), null, null, null);
    }

    public HttpResponse sendRegistrationId(String deviceId, String registrationId) {
        return postForm("api/pushtoken/?id=" + Uri.encode(deviceId), "token", registrationId);
    }

    public HttpResponse uploadPasswordToken(String deviceId, String token) {
        return postForm("api/unlocktoken/?id=" + Uri.encode(deviceId), "token", token);
    }

    // Apps and content

    public HttpResponse requestInstall(String deviceId, String uuid) {
        return postForm("api/apps/?id=" + Uri.encode(deviceId), "uuid", uuid, "action", "install");
    }

    public HttpResponse requestUninstall(String deviceId, String uuid) {
        return postForm("api/apps/?id=" + Uri.encode(deviceId), "uuid", uuid, "action", "uninstall");
    }

    public HttpResponse reportStatus(String deviceId, String packageName, String status) {
        return postForm("api/appstatus/?id=" + Uri.encode(deviceId), "packageName", packageName, "status", status);
    }

    public HttpResponse post(String body) {
        return request("POST", "api/catalog/", "text/plain; charset=utf-8", body, null);
    }

    public HttpResponse getContents(String deviceId) {
        return request("GET", "api/contents/?device=" + Uri.encode(deviceId) + "&command=list", null, null, null);
    }

    public HttpResponse getContentInfo(String authorization, long id) {
        return request("GET", "api/contents/?id=" + id + "&command=info", null, null, authorization);
    }

    /** A JSON object of the name/value pairs; a null value is left out. */
    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) json.putOpt((String) pairs[i], pairs[i + 1]);
        } catch (JSONException ignored) {
        }
        return json;
    }

    private HttpResponse reply(String deviceId, boolean next, Object... pairs) {
        return request("POST", "api/commands/?id=" + Uri.encode(deviceId) + "&next=" + next,
                "application/json", json(pairs).toString(), null);
    }

    /** Posts the name/value pairs as a form; a null value is left out. */
    private HttpResponse postForm(String path, String... pairs) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] == null) continue;
            if (form.length() > 0) form.append('&');
            form.append(Uri.encode(pairs[i])).append('=').append(Uri.encode(pairs[i + 1]));
        }
        return request("POST", path, "application/x-www-form-urlencoded", form.toString(), null);
    }

    private HttpResponse request(String method, String path, String contentType, String body, String authorization) {
        HttpURLConnection connection = null;
        try {
            String url = baseUrl.endsWith("/") ? baseUrl + path : baseUrl + "/" + path;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (authorization != null) {
                connection.setRequestProperty("Authorization", "Basic " + authorization.trim());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int statusCode = connection.getResponseCode();
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    for (int n; (n = stream.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
                    text = buffer.toString("UTF-8");
                }
            }
            return new HttpResponse(statusCode, connection.getResponseMessage(), text);
        } catch (Exception e) {
            return new HttpResponse(-1, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
