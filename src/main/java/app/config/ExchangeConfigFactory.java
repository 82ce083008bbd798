/*
 * Picks an ExchangeConfigurator for the device. It returns app.knox.ExchangeAccountManager when
 * Knox is supported at API 11 or above, then enterprise.policy.ExchangeAccountManager when
 * isSonyDevice is true, and otherwise throws.
 */
package app.config;

import android.content.Context;

import app.common.DeviceInfo;
import app.common.KnoxHelper;
import app.knox.ExchangeAccountManager;

/**
 * Exchangeコントローラーを取得するファクトリークラスです。
 */
public final class ExchangeConfigFactory {

    // デバイスの種類に応じたコントローラーを取得します。
    public static ExchangeConfigurator create(Context context) throws Exception {

        if (DeviceInfo.isKnoxSupported() && KnoxHelper.isApiAtLeast(11)) {
            return new ExchangeAccountManager(context);
        }

        if (DeviceInfo.isSonyDevice()) {
            return new enterprise.policy.ExchangeAccountManager(context);
        }

        throw new Exception("Exchange configurations are not supported on this device");
    }
}
