/*
 * Holds one app entry parsed from a JSON object: fromJson maps the keys into the immutable fields
 * and normalizes the store code, and applyTo copies those values into an AppManifest. The mutable
 * fields (selection, category, times, icon, image bytes, Base64 image) are filled after
 * construction. Among them, fromJson sets only imageBase64. applyTo reads category and imageData,
 * so callers must set those before calling it.
 */
package app.config;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

import app.common.CommonUtils;
import app.config2.AppManifest;

public class AppConfig {
    public final String uuid;
    public final int configType;
    public final String name;
    public final String description;
    public final String identifier;
    public final String imageUrl;
    public final String packageUrl;
    public final String information;
    // Other fields
    public final int storeType;
    public boolean selected = false;
    public boolean managed = false;
    public int category;
    public long updatedTime;
    public long addedTime;
    public Drawable icon;
    public byte[] imageData;
    public String imageBase64;

    public AppConfig(String uuid, int configType, String identifier, String name, int storeType, String description, String information, String imageUrl, String packageUrl) {
        this.uuid = uuid;
        this.configType = configType;
        this.identifier = identifier;
        this.name = name;
        this.description = description;
        this.information = information;
        this.imageUrl = imageUrl;
        this.packageUrl = packageUrl;
        this.storeType = storeType;
    }

    /**
     * String keys are read through CommonUtils.optNonEmptyString. A missing ConfigType becomes -1
     * and a missing Store becomes 0.
     */
    public static AppConfig fromJson(JSONObject json) {
        String uuid = CommonUtils.optNonEmptyString(json, "UUID");
        int configType = json.optInt("ConfigType", -1);
        String identifier = CommonUtils.optNonEmptyString(json, "Identifier");
        String name = CommonUtils.optNonEmptyString(json, "Name");
        String description = CommonUtils.optNonEmptyString(json, "Description");
        String imageUrl = CommonUtils.optNonEmptyString(json, "ImageUrl");
        String packageUrl = CommonUtils.optNonEmptyString(json, "PackageUrl");
        String information = CommonUtils.optNonEmptyString(json, "Information");
        int storeType = json.optInt("Store");
        boolean managed = json.optBoolean("Managed");
        // Store 1 maps to 2 when Managed is true and to 0 when it is false. Every other Store
        // value, including a missing key, maps to 1. For example, Store 1 with Managed false
        // yields 0, and Store 3 yields 1. Managed only feeds this mapping and is not written to
        // the managed field.
        if (storeType == 1) {
            storeType = managed ? 2 : 0;
        } else {
            storeType = 1;
        }

        AppConfig info = new AppConfig(uuid, configType, identifier, name, storeType, description, information, imageUrl, packageUrl);
        info.imageBase64 = CommonUtils.optNonEmptyString(json, "Image");
        return info;
    }

    /**
     * uuid becomes the manifest checksum, storeType its install status, imageData its signature
     * and category its state. configType and information are not copied.
     */
    public void applyTo(AppManifest manifest) {
        manifest.setEnabled(true);
        manifest.setChecksum(uuid);
        manifest.setName(name);
        manifest.setImageUrl(imageUrl);
        manifest.setId(identifier);
        manifest.setPackageUrl(packageUrl);
        manifest.setDescription(description);
        manifest.setInstallStatus(storeType);
        manifest.setEnabled(true);
        manifest.setSignature(imageData);
        manifest.setState(category);
    }

    /**
     * True only for category 1, 2 or 6, so the default category 0 counts as unsupported.
     */
    public boolean isSupportedType() {
        return category == 2 || category == 1 || category == 6;
    }
}
