/*
 * Base for per-device lost mode handling, with create picking the subclass. Every instance opens
 * the "lostModeSettings" preferences file, which the static isLostModeEnabled also reads.
 * Subclasses implement the support check, lock state, enabling lost mode with its lock screen
 * text, and the free-form message.
 */
package app.config;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.common.DeviceInfo;
import enterprise.policy.LostModeManager;

/**
 * デバイスごとのLost Modeのアクティベーションを行うクラスです。
 */
public abstract class LostModeSettings {

    protected final Context context;
    protected final ComponentName adminComponent;
    /**
     * Protected so that subclasses read and write the same store that isLostModeEnabled checks.
     */
    protected final SharedPreferences preferences;


    /**
     * コンストラクタ
     * @param context Context
     * @param adminComponent アプリの ComponentName インスタンス
     */
    public LostModeSettings(Context context, ComponentName adminComponent) {
        this.context = context;
        this.adminComponent = adminComponent;
        // From Android N the file lives in device-protected storage, which can be read before the
        // user first unlocks. The file name and storage must match isLostModeEnabled, or the two
        // would see different files.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.preferences = context.createDeviceProtectedStorageContext().getSharedPreferences("lostModeSettings",
                Context.MODE_PRIVATE);
        } else {

            this.preferences = context.getSharedPreferences("lostModeSettings",
                Context.MODE_PRIVATE);
        }
    }

    /**
     * Lost Mode が有効かどうかの状態を返す。
     * @param context Context
     * @return true：有効　false：無効
     */
    public static boolean isLostModeEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SharedPreferences preferences = context.createDeviceProtectedStorageContext().getSharedPreferences("lostModeSettings",
                Context.MODE_PRIVATE);
            // Needs no instance, and returns false when the key was never written.
            return preferences.getBoolean("lostModeEnabled", false);
        } else {

            SharedPreferences preferences = context.getSharedPreferences("lostModeSettings",
                Context.MODE_PRIVATE);
            return preferences.getBoolean("lostModeEnabled", false);
        }
    }

    /**
     * デバイスの種類（メーカー）に応じたLost Mode設定の取得
     * @param context Context
     * @param adminComponent アプリの ComponentName インスタンス
     * @return デバイスに応じたLost Mode設定
     */
    public static LostModeSettings create(Context context, ComponentName adminComponent) {
        // Knox is tested first, so a device where both checks hold gets LostModePolicy2, and every
        // other device falls back to LostModePolicy.
        if (DeviceInfo.isKnoxSupported()) {
            return new LostModePolicy2(context, adminComponent);
        } else if (DeviceInfo.isSonyDevice()) {
            return new LostModeManager(context, adminComponent);
        } else {
            return new LostModePolicy(context, adminComponent);
        }
    }

    public abstract boolean isSupported();

    public abstract boolean isLocked();

    /**
     * 端末を管理ロック状態にする。
     * @param lockText ロック画面上に表示される文章
     * @param phone ロック画面上に表示される電話番号
     * @param email ロック画面上に表示されるメールアドレス
     * @param footnote ロック画面上に表示される補足文章
     * @throws Exception 何らかのエラー
     */
    public abstract void enableLostMode(String lockText, String phone, String email, String footnote) throws Exception;

    /**
     * 端末のロック画面上に表示される任意のメッセージを設定する。
     * @param message 任意のメッセージ
     */
    public abstract void setMessage(String message);

}
