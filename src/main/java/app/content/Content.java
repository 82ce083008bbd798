package app.content;

import app.common.CommonUtils;

import org.json.JSONObject;

/**
 * A document the server offers to the device, as ContentStore keeps it in the Contents table.
 * id is the local row id; contentId is the server's id. icon is the URL (or base64 data) of the
 * document's icon, and checksum tells whether the stored copy is still the server's.
 *
 * The server lists contents as JSON objects with the keys of the table's columns:
 * {"ContentId": 7, "Name": "...", "Checksum": "...", "Filename": "a.pdf", "FormattedSize": "1 MB",
 * "Icon": "https://.../icon.png", "MimeType": "application/pdf"}
 */
public class Content {
    public long id;
    public int contentId;
    public String name;
    public String checksum;
    public String filename;
    public String formattedSize;
    public String icon;
    public String mimeType;

    /**
     * A missing or empty string value gives null.
     */
    public static Content fromJson(JSONObject json) {
        Content content = new Content();
        content.contentId = json.optInt("ContentId");
        content.name = CommonUtils.optNonEmptyString(json, "Name");
        content.checksum = CommonUtils.optNonEmptyString(json, "Checksum");
        content.filename = CommonUtils.optNonEmptyString(json, "Filename");
        content.formattedSize = CommonUtils.optNonEmptyString(json, "FormattedSize");
        content.icon = CommonUtils.optNonEmptyString(json, "Icon");
        content.mimeType = CommonUtils.optNonEmptyString(json, "MimeType");
        return content;
    }
}
