/*
 * Holds one certificate enrollment profile and converts it to and from androidx.work Data, so that
 * it can travel as WorkManager input. fromData reads each field by key, with fixed defaults for
 * the integers, and toData writes the same keys back, so the key names in the two methods must
 * stay identical. The subject alternative names map cannot go into Data directly. It is therefore
 * split into two parallel string arrays, one of keys and one of values, matched by index.
 */
package app.config;

import androidx.work.Data;

import java.util.HashMap;
import java.util.Map;

public class CertificateProfile {
    /**
     * The two identifiers are fixed at construction, while every other field has a setter and may
     * stay null or 0.
     */
    private final String configurationUuid;
    private final String commandUuid;

    private String uuid;
    private String identifier;
    private String profileName;
    private String thumbprint;
    private String subject;
    private String keyType;
    private String password;
    /**
     * Starts empty so that fromData can add entries through getSubjectAltNames without creating a
     * map. toData walks this map, so it must not be set to null.
     */
    private Map<String, String> subjectAltNames = new HashMap<>();
    private String url;

    /**
     * These integers are 0 for a profile built through the constructor, and only fromData supplies
     * 1024, 0, 3 and 10 for missing keys. Example: a new profile passed through toData and then
     * fromData has keySize 0, not 1024, because the key is then present.
     */
    private int keySize;
    private int keyUsage;
    private int retries;
    private int retryDelay;

    /**
     * コンストラクタ
     * @param configurationUuid 設定UUID
     * @param commandUuid       コマンドUUID
     */
    public CertificateProfile(String configurationUuid, String commandUuid) {
        this.configurationUuid = configurationUuid;
        this.commandUuid = commandUuid;
    }

    /**
     * ワークデータのオブジェクトから証明書プロファイルオブジェクトを生成します。
     * @param data ワークに登録されたプロファイル定義
     * @return 証明書プロファイルオブジェクト
     */
    public static CertificateProfile fromData(Data data) {
        // 設定ID
        String configurationUuid = data.getString("configurationUuid");
        // コマンドId
        String commandUuid = data.getString("commandUuid");

        // Strings read with getString are null when their key is missing, since no string default
        // is applied.
        CertificateProfile result = new CertificateProfile(configurationUuid, commandUuid);
        result.setUuid(data.getString("uuid"));

        // PayloadIdentifier
        result.setIdentifier(data.getString("identifier"));

        // PayloadDisplayName
        result.setProfileName(data.getString("profileName"));

        // Thumbprint
        result.setThumbprint(data.getString("thumbprint"));

        // X509の subject
        result.setSubject(data.getString("subject"));

        // URL
        result.setUrl(data.getString("url"));

        // キーサイズ（デフォルト：1024bit）
        result.setKeySize(data.getInt("keySize", 1024));

        // キータイプ
        result.setKeyType(data.getString("keyType"));

        // キー用途
        result.setKeyUsage(data.getInt("keyUsage", 0));

        // リトライ数（デフォルト：3回）
        result.setRetries(data.getInt("retries", 3));

        // リトライ間隔（デフォルト：10）
        result.setRetryDelay(data.getInt("retryDelay", 10));

        // パスワード
        result.setPassword(data.getString("password"));

        // サブジェクト代替名のキー
        String[] subjectAltNameKeys = data.getStringArray("subjectAltNameKeys");

        // サブジェクト代替名の値
        String[] subjectAltNameValues = data.getStringArray("subjectAltNameValues");

        if (subjectAltNameKeys != null
            && subjectAltNameValues != null) {
            // Arrays of different lengths drop every alternative name without error, so 3 keys and
            // 2 values leave the map empty. When a key repeats, the value at the later index wins.
            if (subjectAltNameKeys.length == subjectAltNameValues.length) {
                for (int i = 0; i < subjectAltNameKeys.length; i++) {
                    result.getSubjectAltNames().put(subjectAltNameKeys[i], subjectAltNameValues[i]);
                }
            }
        }

        return result;
    }

    public void setSubjectAltNames(Map<String, String> subjectAltNames) {
        this.subjectAltNames = subjectAltNames;
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * ワークデータオブジェクトへ変換します。
     * @return ワークデータオブジェクト
     */
    public Data toData() {
        // Keys come out in HashMap iteration order, which is not insertion order. Each value is
        // looked up by its key, so index i in both arrays stays paired.
        String[] subjectAltNameKeys = this.subjectAltNames.keySet().toArray(new String[0]);
        String[] subjectAltNameValues = new String[subjectAltNameKeys.length];

        for (int i = 0; i < subjectAltNameKeys.length; i++) {
            subjectAltNameValues[i] = this.subjectAltNames.get(subjectAltNameKeys[i]);
        }

        // Every field is written, including null strings and zero integers. The integer defaults
        // in fromData therefore apply only to Data that was not produced here.
        return new Data.Builder()
            .putString("commandUuid", commandUuid)
            .putString("configurationUuid", configurationUuid)
            .putString("uuid", uuid)
            .putString("identifier", identifier)
            .putString("profileName", profileName)
            .putString("thumbprint", thumbprint)
            .putString("subject", subject)
            .putString("url", url)
            .putInt("keySize", keySize)
            .putString("keyType", keyType)
            .putInt("keyUsage", keyUsage)
            .putInt("retries", retries)
            .putInt("retryDelay", retryDelay)
            .putString("password", password)
            .putStringArray("subjectAltNameKeys", subjectAltNameKeys)
            .putStringArray("subjectAltNameValues", subjectAltNameValues)
            .build();
    }

    public String getCommandUuid() {
        return commandUuid;
    }

    public String getConfigurationUuid() {
        return configurationUuid;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getKeySize() {
        return keySize;
    }

    public String getKeyType() {
        return keyType;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public String getProfileName() {
        return profileName;
    }

    /**
     * パスワード
     * @return パスワード
     */
    public String getPassword() {
        return password;
    }

    public int getRetries() {
        return retries;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * サブジェクト代替名
     * @return サブジェクト代替名
     */
    public Map<String, String> getSubjectAltNames() {
        // Returns the stored map itself, so callers, fromData included, change the profile's names
        // through it.
        return subjectAltNames;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public String getUrl() {
        return url;
    }

    public String getUuid() {
        return uuid;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setKeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

}
