package app.config;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * KNOX によるアカウント削除禁止ポリシーの実行ヘルパークラスです。
 */
public class AccountBlacklistHelper {

    /**
     * 指定したアカウントをアカウント削除禁止リストから外します。
     * @param context {@code Context}
     * @param adminPackage 削除禁止リストの対象となるアカウントの種別
     * @param address 削除禁止リストから外すアカウント
     */
    public static void removeAccountFromBlacklist(Context context, String adminPackage, String address) {
        // The manager is resolved from the context on each call; nothing is cached.
        removeAccountsFromRemovalBlacklist(EnterpriseDeviceManager.getInstance(context), adminPackage, address);
    }

    /**
     * KNOX API レベル 6 以上の場合に、指定したアカウントをアカウント削除禁止リストから外します。
     * @param edm {@code EnterpriseDeviceManager}
     * @param adminPackage 削除禁止リストの対象となるアカウントの種別
     * @param address 削除禁止リストから外すアカウント
     */
    public static void removeAccountsFromRemovalBlacklist(EnterpriseDeviceManager edm, String adminPackage, String address) {
        // Below Knox API level 6 the call is skipped silently, so the account stays on the removal
        // blacklist and no error is raised.
        if (EnterpriseDeviceManager.getAPILevel() >= 6) {
            List<String> addressList = new ArrayList<>();
            addressList.add(address);
            // The policy takes a list, so the single address is wrapped in a one-element list.
            edm.getDeviceAccountPolicy().removeAccountsFromRemovalBlackList(adminPackage, addressList);
        }
    }
}
