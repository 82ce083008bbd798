package app.config;

/**
 * ロック画面を操作するインターフェイスです。
 */
public interface LockScreenInfoSetter {

    /**
     * ロック画面に表示する情報を設定します。
     * @param info 表示するユーザーへの情報
     */
    void setLockScreenInfo(String info);
}
