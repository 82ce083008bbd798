package security.jca;

import java.security.Provider;
import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class DefaultProviderFactory extends ProviderJcaFactory {

    private static volatile Provider fallbackProvider;

    public DefaultProviderFactory() {
        super(selectProvider());
    }

    /**
     * A registered "SC" provider always wins. Otherwise one BouncyCastleProvider is created, kept for
     * later factories, and not registered with Security.
     */
    private static Provider selectProvider() {
        // 登録済みの "SC" プロバイダーを優先
        if (Security.getProvider("SC") != null) {
            return Security.getProvider("SC");
        }

        // 未登録の場合は BouncyCastleProvider を生成して使用する
        if (fallbackProvider != null) {
            return fallbackProvider;
        }

        fallbackProvider = new BouncyCastleProvider();
        return fallbackProvider;
    }
}
