package app.config;

import app.config2.ExchangeAccount2;

/**
 * Exchangeコントローラーのインターフェイスです。
 */
public interface ExchangeConfigurator {

    /**
     * アカウント情報をネイティブのメールアカウントに登録する。
     * @param exchangeAccount メールアカウント情報
     * @throws Exception 登録に失敗した場合
     */
    void addExchangeConfig(ExchangeAccount2 exchangeAccount) throws Exception;

    /**
     * Exchangeアカウントを設定する。
     * @param packageName アカウントのパッケージ名
     * @throws Exception エラー
     */
    void setAccount(String packageName) throws Exception;

    /**
     * アカウントの情報を更新する。
     * @param exchangeAccount アカウントの情報
     */
    void updateExchangeConfig(ExchangeAccount2 exchangeAccount) throws Exception;

    /**
     * アカウントをネイティブClientからすべて削除します。
     */
    void clearExchangeConfigs();
}
