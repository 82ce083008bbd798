/*
 * Holds a device restriction policy as flags, integer codes and two package-name lists, and moves
 * it between three forms: XML elements read by fromXml, a JSON string read by fromJson, and a JSON
 * string written by toJson. Both readers start from a fresh instance whose field initialisers
 * supply every default, then overwrite what the input supplies, so absent input leaves those
 * defaults in place. fromJson and toJson use identical key spellings, including the mixed-case
 * ones, so a string from toJson reads back into the same flag, code and list values. The XML
 * identity elements are stored through inherited AppEntry setters rather than in fields of this
 * class.
 */
package app.config2;

import app.common.CommonUtils;
import app.common.XmlUtils;
import app.config.AppEntry;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

/**
 * Instances are plain mutable holders with no synchronisation; every setter simply assigns, and
 * none cross-checks related fields such as blockAllApps against allowAllApps.
 */
public class RestrictionsConfig extends AppEntry {

    /**
     * The exact string handed to fromJson, kept even when it is empty or fails to parse; it stays
     * null for instances built by fromXml or the constructor.
     */
    private String rawJson;

    /**
     * Set only through setConfigVersion; the XML ConfigVersion element goes to the inherited
     * setKind instead, and toJson does not write this field.
     */
    private int configVersion = 0;
    /**
     * Integer read from XML or JSON and written back by toJson; 0 is both its initial value and
     * its JSON fallback.
     */
    private int keyguardDisabledFeatures = 0;
    /**
     * These boolean initialisers match the optBoolean fallbacks in fromJson one for one, so a key
     * missing from JSON and an element missing from XML leave the same value: true for the allow
     * and accept flags, false for storageEncryption, the two force flags, blockAllApps and
     * allowAllApps.
     */
    private boolean allowDataRoamingActivation = true;
    private boolean allowCamera = true;
    private boolean allowInstallingApps = true;
    private boolean allowNonStoreInstallation = true;
    private boolean allowRemovingApps = true;
    private boolean storageEncryption = false;
    private boolean allowScreenCapture = true;
    private boolean allowWallpaperModification = true;
    private boolean allowVoiceAssistant = true;
    private boolean allowBrowser = true;
    private boolean allowBrowserAutofill = true;
    private boolean allowBrowserJavaScript = true;
    private boolean allowBrowserPopups = true;
    private boolean forceBrowserFraudWarning = false;
    private boolean acceptBrowserCookies = true;
    private boolean allowUseOfGooglePlay = true;
    private boolean allowGoogleCrashReport = true;
    private boolean allowFactoryReset = true;
    private boolean allowVoiceDialing = true;
    private boolean allowIncomingCalls = true;
    private boolean allowOutgoingCalls = true;
    private boolean allowSystemUpdate = true;
    private boolean allowBluetoothModification = true;
    private boolean allowVpnCreation = true;
    private boolean allowLockScreenNotifications = true;
    private boolean allowDebugMode = true;
    /**
     * Integer code, 0 initially and as JSON fallback; the XML branch parses it with
     * Integer.parseInt, so non-numeric text throws NumberFormatException out of fromXml.
     */
    private int defaultAppPermissionPolicy = 0;
    private boolean allowWifiModification = true;
    private boolean allowLocationServicesModification = true;
    private boolean forceAppVerification = false;
    private boolean allowAccountModification = true;
    private boolean allowAutomaticSyncWhileRoaming = true;
    private boolean allowPersonalHotspot = true;
    private boolean allowBiometricsForUnlock = true;
    private boolean allowSafeBoot = true;
    private boolean blockAllApps = false;
    private boolean allowAllApps = false;
    /**
     * -1 is the initial value and the JSON fallback for all three system update integers, so a
     * parsed config whose input never mentioned them reports -1 for each.
     */
    private int systemUpdatePolicy = -1;
    private int systemUpdatePolicyWindowStart = -1;
    private int systemUpdatePolicyWindowStop = -1;
    /**
     * Both lists start empty and non-null; fromJson appends into these same instances through the
     * getters, while fromXml and the setters replace them with the list supplied.
     */
    private List<String> blockedApps = new ArrayList<>();
    private List<String> allowedApps = new ArrayList<>();

    /**
     * Scans only the direct element children of node, matching each by exact, case-sensitive tag
     * name; unknown tags and non-element nodes are skipped. If a tag repeats, the later element
     * wins for scalar fields and replaces the whole list for BlockedApps and AllowedApps. Boolean
     * text goes through Boolean.parseBoolean, so <AllowCamera>yes</AllowCamera> stores false while
     * TRUE or true stores true.
     */
    public static RestrictionsConfig fromXml(Node node) {
        RestrictionsConfig config = new RestrictionsConfig();

        // The length l is read once before the loop, so the loop assumes the child list does not
        // change while it runs.
        for(int i = 0, l = node.getChildNodes().getLength(); i < l; i++) {
            Node childNode = node.getChildNodes().item(i);

            // Only element nodes carry settings; whitespace text between tags would otherwise
            // reach the name checks.
            if(childNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            } else if ("ConfigUUID".equals(childNode.getNodeName())) {
                // The identifier, version, display name and checksum elements go to the inherited
                // setters setLabel, setKind, setUrl and setIconUrl respectively, not to fields of
                // this class.
                config.setLabel(childNode.getTextContent());
            } else if ("ConfigVersion".equals(childNode.getNodeName())) {
                // Parsed with 0 passed as the fallback to CommonUtils.parseIntOrDefault, unlike
                // the Integer.parseInt branches further down, which throw on bad text.
                config.setKind(CommonUtils.parseIntOrDefault(childNode.getTextContent(), 0));
            } else if ("ConfigDisplayName".equals(childNode.getNodeName())) {
                config.setUrl(childNode.getTextContent());
            } else if ("ConfigChecksum".equals(childNode.getNodeName())) {
                config.setIconUrl(childNode.getTextContent());
            } else if ("KeyguardDisabledFeatures".equals(childNode.getNodeName())) {
                config.setKeyguardDisabledFeatures(CommonUtils.parseIntOrDefault(childNode.getTextContent(), 0));
            } else if ("AllowDataRoamingActivation".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                // The isEmpty test in this and the following branches means an empty element does
                // not match, drops past every later branch, and leaves the field at its initial
                // value instead of forcing false; for example <AllowCamera></AllowCamera> keeps
                // allowCamera true.
                config.setAllowDataRoamingActivation(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowCamera".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowCamera(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowNonStoreInstallation".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowNonStoreInstallation(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowInstallingApps".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowInstallingApps(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowRemovingApps".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowRemovingApps(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("StorageEncryption".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setStorageEncryption(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowScreenCapture".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowScreenCapture(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowWallpaperModification".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowWallpaperModification(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowVoiceAssistant".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowVoiceAssistant(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowBrowser".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowBrowser(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowBrowserAutofill".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowBrowserAutofill(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowBrowserJavaScript".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowBrowserJavaScript(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowBrowserPopups".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowBrowserPopups(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("ForceBrowserFraudWarning".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setForceBrowserFraudWarning(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AcceptBrowserCookies".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAcceptBrowserCookies(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowUseOfGooglePlay".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowUseOfGooglePlay(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowGoogleCrashReport".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowGoogleCrashReport(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowFactoryReset".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowFactoryReset(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowVoiceDialing".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowVoiceDialing(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowIncomingCalls".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowIncomingCalls(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowOutgoingCalls".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowOutgoingCalls(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowSystemUpdate".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowSystemUpdate(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowVPNCreation".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowVpnCreation(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("DefaultAppPermissionPolicy".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                // Integer.parseInt does not trim, so text with surrounding whitespace such as " 2
                // " throws NumberFormatException, which nothing here catches.
                config.setDefaultAppPermissionPolicy(Integer.parseInt(childNode.getTextContent()));
            } else if ("AllowLockScreenNotifications".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowLockScreenNotifications(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowDebugMode".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowDebugMode(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowWifiModification".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowWifiModification(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowLocationServicesModification".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowLocationServicesModification(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("ForceAppVerification".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setForceAppVerification(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowAccountModification".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowAccountModification(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowAutomaticSyncWhileRoaming".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowAutomaticSyncWhileRoaming(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowPersonalHotspot".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowPersonalHotspot(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowBiometricsForUnlock".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowBiometricsForUnlock(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowSafeBoot".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowSafeBoot(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("SystemUpdatePolicy".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                // Same unguarded parse; text 3 stores 3, while an absent or empty element leaves
                // -1.
                config.setSystemUpdatePolicy(Integer.parseInt(childNode.getTextContent()));
            } else if ("SystemUpdatePolicyWindowStart".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setSystemUpdatePolicyWindowStart(Integer.parseInt(childNode.getTextContent()));
            } else if ("SystemUpdatePolicyWindowStop".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setSystemUpdatePolicyWindowStop(Integer.parseInt(childNode.getTextContent()));
            } else if ("BlockedApps".equals(childNode.getNodeName())) {
                // XmlUtils.textContents receives the element's children and its result replaces
                // the list outright, so entries from an earlier BlockedApps element are dropped.
                config.setBlockedApps(XmlUtils.textContents(childNode.getChildNodes()));
            } else if ("AllowedApps".equals(childNode.getNodeName())) {
                config.setAllowedApps(XmlUtils.textContents(childNode.getChildNodes()));
            } else if ("BlockAllApps".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                // blockAllApps and allowAllApps are parsed independently; both can end up true,
                // and this class does not reconcile them.
                config.setBlockAllApps(Boolean.parseBoolean(childNode.getTextContent()));
            } else if ("AllowAllApps".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setAllowAllApps(Boolean.parseBoolean(childNode.getTextContent()));
            }
        }

        return config;
    }

    /**
     * Returns a config even for null, empty or malformed input; parse errors are logged, never
     * thrown. Each scalar key is read with optBoolean or optInt, which return the given fallback
     * when the key is absent, so in practice only the JSONObject constructor or an array read can
     * throw.
     */
    public static RestrictionsConfig fromJson(String value) {
        RestrictionsConfig config = new RestrictionsConfig();

        // Stored before parsing so getRawJson returns the caller's string even when parsing fails
        // or is skipped.
        config.rawJson = value;

        // TextUtils.isEmpty treats null and the empty string alike; both skip parsing and yield an
        // all-default config.
        if(!TextUtils.isEmpty(value)) {
            try {
                // Throws JSONException when the text is not a single JSON object, for instance a
                // bare array, landing in the catch with every field still at its default.
                JSONObject object = new JSONObject(value);

                // Each call passes the same fallback as the field initialiser, so a missing key
                // rewrites the field with the value it already had; order does not matter because
                // each key feeds its own field.
                config.setKeyguardDisabledFeatures(object.optInt("keyguardDisabledFeatures", 0));
                config.setAllowDataRoamingActivation(object.optBoolean("allowDataRoamingActivation", true));
                config.setAllowCamera(object.optBoolean("allowCamera", true));
                config.setAllowInstallingApps(object.optBoolean("allowInstallingApps", true));
                config.setAllowNonStoreInstallation(object.optBoolean("allowNonStoreInstallation", true));
                config.setAllowRemovingApps(object.optBoolean("allowRemovingApps", true));
                config.setStorageEncryption(object.optBoolean("storageEncryption", false));
                config.setAllowScreenCapture(object.optBoolean("allowScreenCapture", true));
                config.setAllowWallpaperModification(object.optBoolean("allowWallpaperModification", true));
                config.setAllowVoiceAssistant(object.optBoolean("allowVoiceAssistant", true));
                config.setAllowBrowser(object.optBoolean("allowBrowser", true));
                config.setAllowBrowserAutofill(object.optBoolean("allowBrowserAutofill", true));
                config.setAllowBrowserJavaScript(object.optBoolean("allowBrowserJavaScript", true));
                config.setAllowBrowserPopups(object.optBoolean("allowBrowserPopups", true));
                // The key is spelled with a capital F here and in toJson; a lowercase
                // forceBrowserFraudWarning key is not read and the default false applies.
                config.setForceBrowserFraudWarning(object.optBoolean("ForceBrowserFraudWarning", false));
                config.setAcceptBrowserCookies(object.optBoolean("acceptBrowserCookies", true));
                config.setAllowUseOfGooglePlay(object.optBoolean("allowUseOfGooglePlay", true));
                config.setAllowGoogleCrashReport(object.optBoolean("allowGoogleCrashReport", true));
                // Key spelled allowFactoryreset with a lowercase r, matching toJson; a key spelled
                // allowFactoryReset is not read and the default true applies.
                config.setAllowFactoryReset(object.optBoolean("allowFactoryreset", true));
                config.setAllowVoiceDialing(object.optBoolean("allowVoiceDialing", true));
                config.setAllowIncomingCalls(object.optBoolean("allowIncomingCalls", true));
                config.setAllowOutgoingCalls(object.optBoolean("allowOutgoingCalls", true));
                config.setAllowSystemUpdate(object.optBoolean("allowSystemUpdate", true));
                config.setAllowBluetoothModification(object.optBoolean("allowBluetoothModification", true));
                config.setAllowVpnCreation(object.optBoolean("allowVpnCreation", true));
                config.setAllowLockScreenNotifications(object.optBoolean("allowLockScreenNotifications", true));
                config.setAllowDebugMode(object.optBoolean("allowDebugMode", true));
                config.setDefaultAppPermissionPolicy(object.optInt("defaultAppPermissionPolicy", 0));
                config.setAllowWifiModification(object.optBoolean("allowWifiModification", true));
                config.setAllowLocationServicesModification(object.optBoolean("allowLocationServicesModification", true));
                config.setForceAppVerification(object.optBoolean("forceAppVerification", false));
                config.setAllowAccountModification(object.optBoolean("allowAccountModification", true));
                config.setAllowAutomaticSyncWhileRoaming(object.optBoolean("allowAutomaticSyncWhileRoaming", true));
                config.setAllowPersonalHotspot(object.optBoolean("allowPersonalHotspot", true));
                config.setAllowBiometricsForUnlock(object.optBoolean("allowBiometricsForUnlock", true));
                config.setAllowSafeBoot(object.optBoolean("allowSafeBoot", true));
                // An absent key falls back to -1, matching the field initialisers.
                config.setSystemUpdatePolicy(object.optInt("systemUpdatePolicy", -1));
                config.setSystemUpdatePolicyWindowStart(object.optInt("systemUpdatePolicyWindowStart", -1));
                config.setSystemUpdatePolicyWindowStop(object.optInt("systemUpdatePolicyWindowStop", -1));
                config.setBlockAllApps(object.optBoolean("blockAllApps", false));
                config.setAllowAllApps(object.optBoolean("allowAllApps", false));

                JSONArray json;

                // optJSONArray returns null both when the key is absent and when its value is not
                // an array, such as a single string, so such input leaves the list empty.
                if ((json = object.optJSONArray("blockedApps")) != null) {
                    // Appends into the list this fresh instance already holds, which starts empty,
                    // so the result holds exactly the array's entries in order, duplicates
                    // included; for ["a.b","a.b"] the list gets two equal entries.
                    List<String> target = config.getBlockedApps();

                    for(int i = 0, l = json.length(); i < l; i++) {
                        target.add(json.getString(i));
                    }
                }

                if ((json = object.optJSONArray("allowedApps")) != null) {
                    List<String> target = config.getAllowedApps();

                    for(int i = 0, l = json.length(); i < l; i++) {
                        target.add(json.getString(i));
                    }
                }
            } catch (JSONException e) {
                // Logs under the tag RestrictionsConfig, using the exception's simple class name
                // when getMessage is null so a message-less exception still logs something. If the
                // failure happened during an array read, the scalar fields and any list entries
                // already copied stay set.
                Log.e("RestrictionsConfig", null != e.getMessage() ? e.getMessage() : e.getClass().getSimpleName());
            }
        }

        return config;
    }

    public boolean isAcceptBrowserCookies() {
        return acceptBrowserCookies;
    }

    public void setAcceptBrowserCookies(boolean var) {
        acceptBrowserCookies = var;
    }

    public boolean isAllowAccountModification() {
        return allowAccountModification;
    }

    public void setAllowAccountModification(boolean var) {
        allowAccountModification = var;
    }

    public boolean isAllowAllApps() {
        return allowAllApps;
    }

    public void setAllowAllApps(boolean var) {
        allowAllApps = var;
    }

    public boolean isAllowAutomaticSyncWhileRoaming() {
        return allowAutomaticSyncWhileRoaming;
    }

    public void setAllowAutomaticSyncWhileRoaming(boolean var) {
        allowAutomaticSyncWhileRoaming = var;
    }

    public boolean isAllowBiometricsForUnlock() {
        return allowBiometricsForUnlock;
    }

    public void setAllowBiometricsForUnlock(boolean var) {
        allowBiometricsForUnlock = var;
    }

    public boolean isAllowBluetoothModification() {
        return allowBluetoothModification;
    }

    public void setAllowBluetoothModification(boolean var) {
        allowBluetoothModification = var;
    }

    public boolean isAllowBrowser() {
        return allowBrowser;
    }

    public void setAllowBrowser(boolean var) {
        allowBrowser = var;
    }

    public boolean isAllowBrowserAutofill() {
        return allowBrowserAutofill;
    }

    public void setAllowBrowserAutofill(boolean var) {
        allowBrowserAutofill = var;
    }

    public boolean isAllowBrowserJavaScript() {
        return allowBrowserJavaScript;
    }

    public void setAllowBrowserJavaScript(boolean var) {
        allowBrowserJavaScript = var;
    }

    public boolean isAllowBrowserPopups() {
        return allowBrowserPopups;
    }

    public void setAllowBrowserPopups(boolean var) {
        allowBrowserPopups = var;
    }

    public boolean isAllowCamera() {
        return allowCamera;
    }

    public void setAllowCamera(boolean var) {
        allowCamera = var;
    }

    public boolean isAllowDataRoamingActivation() {
        return allowDataRoamingActivation;
    }

    public void setAllowDataRoamingActivation(boolean var) {
        allowDataRoamingActivation = var;
    }

    public boolean isAllowDebugMode() {
        return allowDebugMode;
    }

    public void setAllowDebugMode(boolean var) {
        allowDebugMode = var;
    }

    public boolean isAllowFactoryReset() {
        return allowFactoryReset;
    }

    public void setAllowFactoryReset(boolean var ) {
        allowFactoryReset = var;
    }

    public boolean isAllowGoogleCrashReport() {
        return allowGoogleCrashReport;
    }

    public void setAllowGoogleCrashReport(boolean var) {
        allowGoogleCrashReport = var;
    }

    public boolean isAllowIncomingCalls() {
        return allowIncomingCalls;
    }

    public void setAllowIncomingCalls(boolean var) {
        allowIncomingCalls = var;
    }

    public boolean isAllowInstallingApps() {
        return allowInstallingApps;
    }

    public void setAllowInstallingApps(boolean var) {
        allowInstallingApps = var;
    }

    public boolean isAllowLocationServicesModification() {
        return allowLocationServicesModification;
    }

    public void setAllowLocationServicesModification(boolean var) {
        allowLocationServicesModification = var;
    }

    public boolean isAllowLockScreenNotifications() {
        return allowLockScreenNotifications;
    }

    public void setAllowLockScreenNotifications(boolean var) {
        allowLockScreenNotifications = var;
    }

    public boolean isAllowNonStoreInstallation() {
        return allowNonStoreInstallation;
    }

    public void setAllowNonStoreInstallation(boolean var) {
        allowNonStoreInstallation = var;
    }

    public boolean isAllowOutgoingCalls() {
        return allowOutgoingCalls;
    }

    public void setAllowOutgoingCalls(boolean var) {
        allowOutgoingCalls = var;
    }

    public boolean isAllowPersonalHotspot() {
        return allowPersonalHotspot;
    }

    public void setAllowPersonalHotspot(boolean var) {
        allowPersonalHotspot = var;
    }

    public boolean isAllowRemovingApps() {
        return allowRemovingApps;
    }

    public void setAllowRemovingApps(boolean var) {
        allowRemovingApps = var;
    }

    public boolean isAllowSafeBoot() {
        return allowSafeBoot;
    }

    public void setAllowSafeBoot(boolean var) {
        allowSafeBoot = var;
    }

    public boolean isAllowScreenCapture() {
        return allowScreenCapture;
    }

    public void setAllowScreenCapture(boolean var) {
        allowScreenCapture = var;
    }

    public boolean isAllowSystemUpdate() {
        return allowSystemUpdate;
    }

    public void setAllowSystemUpdate(boolean var) {
        allowSystemUpdate = var;
    }

    public boolean isAllowUseOfGooglePlay() {
        return allowUseOfGooglePlay;
    }

    public void setAllowUseOfGooglePlay(boolean var) {
        allowUseOfGooglePlay = var;
    }

    public boolean isAllowVoiceAssistant() {
        return allowVoiceAssistant;
    }

    public void setAllowVoiceAssistant(boolean var) {
        allowVoiceAssistant = var;
    }

    public void setAllowVoiceDialing(boolean var) {
        allowVoiceDialing = var;
    }

    public boolean isAllowVpnCreation() {
        return allowVpnCreation;
    }

    public void setAllowVpnCreation(boolean var) {
        allowVpnCreation = var;
    }

    public boolean isAllowWallpaperModification() {
        return allowWallpaperModification;
    }

    public void setAllowWallpaperModification(boolean var) {
        allowWallpaperModification = var;
    }

    public boolean isAllowWifiModification() {
        return allowWifiModification;
    }

    public void setAllowWifiModification(boolean var) {
        allowWifiModification = var;
    }

    /**
     * Returns the live list, not a copy; fromJson appends through this reference and toJson reads
     * the same list.
     */
    public List<String> getAllowedApps() {
        return allowedApps;
    }

    /**
     * Stores the caller's list itself, so later changes by the caller show up here; the list must
     * be non-null for toJson, which calls isEmpty on it directly.
     */
    public void setAllowedApps(List<String> allowedApps) {
        this.allowedApps = allowedApps;
    }

    public boolean isBlockAllApps() {
        return blockAllApps;
    }

    public void setBlockAllApps(boolean var) {
        blockAllApps = var;
    }

    /**
     * Returns the live list, not a copy; fromJson appends through this reference.
     */
    public List<String> getBlockedApps() {
        return blockedApps;
    }

    /**
     * Stores the caller's list itself; as with the allowed list, it must be non-null for toJson.
     */
    public void setBlockedApps(List<String> blockedApps) {
        this.blockedApps = blockedApps;
    }

    /**
     * Returns 0 unless setConfigVersion was called, since neither reader assigns this field.
     */
    public int getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(int configVersion) {
        this.configVersion = configVersion;
    }

    public int getDefaultAppPermissionPolicy() {
        return defaultAppPermissionPolicy;
    }

    public void setDefaultAppPermissionPolicy(int defaultAppPermissionPolicy) {
        this.defaultAppPermissionPolicy = defaultAppPermissionPolicy;
    }

    public boolean isForceAppVerification() {
        return forceAppVerification;
    }

    public void setForceAppVerification(boolean var) {
        forceAppVerification = var;
    }

    public boolean isForceBrowserFraudWarning() {
        return forceBrowserFraudWarning;
    }

    public void setForceBrowserFraudWarning(boolean var) {
        forceBrowserFraudWarning = var;
    }

    public void setKeyguardDisabledFeatures(int keyguardDisabledFeatures) {
        this.keyguardDisabledFeatures = keyguardDisabledFeatures;
    }

    /**
     * Null for instances not created by fromJson; otherwise the exact input, which setters do not
     * refresh, so it can differ from what toJson now produces.
     */
    public String getRawJson() {
        return rawJson;
    }

    public boolean isStorageEncryption() {
        return storageEncryption;
    }

    public void setStorageEncryption(boolean var) {
        storageEncryption = var;
    }

    public int getSystemUpdatePolicy() {
        return systemUpdatePolicy;
    }

    public void setSystemUpdatePolicy(int systemUpdatePolicy) {
        this.systemUpdatePolicy = systemUpdatePolicy;
    }

    public int getSystemUpdatePolicyWindowStart() {
        return systemUpdatePolicyWindowStart;
    }

    public void setSystemUpdatePolicyWindowStart(int systemUpdatePolicyWindowStart) {
        this.systemUpdatePolicyWindowStart = systemUpdatePolicyWindowStart;
    }

    public int getSystemUpdatePolicyWindowStop() {
        return systemUpdatePolicyWindowStop;
    }

    public void setSystemUpdatePolicyWindowStop(int systemUpdatePolicyWindowStop) {
        this.systemUpdatePolicyWindowStop = systemUpdatePolicyWindowStop;
    }

    /**
     * Writes every field except configVersion and rawJson; the inherited AppEntry values are not
     * written. Booleans and ints go out as JSON literals, and empty package lists are omitted
     * rather than written as empty arrays, which fromJson reads back as the same empty lists.
     * Returns null only if a put throws JSONException.
     */
    public String toJson() {
        JSONObject object = new JSONObject();

        try {
            object.put("keyguardDisabledFeatures", keyguardDisabledFeatures);
            object.put("allowDataRoamingActivation", allowDataRoamingActivation);
            object.put("allowCamera", allowCamera);
            object.put("allowInstallingApps", allowInstallingApps);
            object.put("allowNonStoreInstallation", allowNonStoreInstallation);
            object.put("allowRemovingApps", allowRemovingApps);
            object.put("storageEncryption", storageEncryption);
            object.put("allowScreenCapture", allowScreenCapture);
            object.put("allowWallpaperModification", allowWallpaperModification);
            object.put("allowVoiceAssistant", allowVoiceAssistant);
            object.put("allowBrowser", allowBrowser);
            object.put("allowBrowserAutofill", allowBrowserAutofill);
            object.put("allowBrowserJavaScript", allowBrowserJavaScript);
            object.put("allowBrowserPopups", allowBrowserPopups);
            // Key spellings here must match fromJson exactly, including this capital F; renaming
            // one side alone would make the value fall back to its default on reload.
            object.put("ForceBrowserFraudWarning", forceBrowserFraudWarning);
            object.put("acceptBrowserCookies", acceptBrowserCookies);
            object.put("allowUseOfGooglePlay", allowUseOfGooglePlay);
            object.put("allowGoogleCrashReport", allowGoogleCrashReport);
            // Lowercase r matches the key fromJson reads; changing only one side would reset
            // allowFactoryReset to true on reload.
            object.put("allowFactoryreset", allowFactoryReset);
            object.put("allowVoiceDialing", allowVoiceDialing);
            object.put("allowIncomingCalls", allowIncomingCalls);
            object.put("allowOutgoingCalls", allowOutgoingCalls);
            object.put("allowSystemUpdate", allowSystemUpdate);
            object.put("allowBluetoothModification", allowBluetoothModification);
            object.put("allowVpnCreation", allowVpnCreation);
            object.put("allowLockScreenNotifications", allowLockScreenNotifications);
            object.put("allowDebugMode", allowDebugMode);
            object.put("defaultAppPermissionPolicy", defaultAppPermissionPolicy);
            object.put("allowWifiModification", allowWifiModification);
            object.put("allowLocationServicesModification", allowLocationServicesModification);
            object.put("allowPersonalHotspot", allowPersonalHotspot);
            object.put("allowBiometricsForUnlock", allowBiometricsForUnlock);
            object.put("allowSafeBoot", allowSafeBoot);
            object.put("forceAppVerification", forceAppVerification);
            object.put("allowAccountModification", allowAccountModification);
            object.put("allowAutomaticSyncWhileRoaming", allowAutomaticSyncWhileRoaming);
            object.put("systemUpdatePolicy", systemUpdatePolicy);
            object.put("systemUpdatePolicyWindowStart", systemUpdatePolicyWindowStart);
            object.put("systemUpdatePolicyWindowStop", systemUpdatePolicyWindowStop);
            object.put("blockAllApps", blockAllApps);
            object.put("allowAllApps", allowAllApps);

            if (!blockedApps.isEmpty()) {
                // Each package name becomes a string element in list order; for example a list of
                // a.b and c.d is written as "blockedApps":["a.b","c.d"].
                object.put("blockedApps", new JSONArray(blockedApps));
            }

            if (!allowedApps.isEmpty()) {
                object.put("allowedApps", new JSONArray(allowedApps));
            }

            return object.toString();
        } catch (JSONException e) {
            // Callers get null instead of an exception, so a null result has to be handled before
            // it is stored or sent.
            return null;
        }
    }
}
