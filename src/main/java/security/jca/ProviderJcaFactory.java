package security.jca;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;

/**
 * 指定された {@code JCA Provider} から {@code Java-Cryptography-Architecture} のオブジェクト
 * を生成するクラスです。
 */
public class ProviderJcaFactory implements JcaFactory {

    /**
     * Every create method asks only this provider. If it lacks an algorithm,
     * NoSuchAlgorithmException is thrown even when another registered provider has it.
     */
    protected final Provider provider;

    /**
     * {@code ProviderJcaFactory} コンストラクタです。
     * @param provider インスタンスの生成に使用する {@code JCA Provider}
     */
    public ProviderJcaFactory(Provider provider) {
        // The provider is not checked here. A null provider makes every create method fail with
        // IllegalArgumentException from getInstance.
        this.provider = provider;
    }

    /**
     * メッセージ認証コードの {@code Mac（Message-Authentication-Code）} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code Mac}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public Mac createMac(String algorithm) throws NoSuchAlgorithmException {
        // The Mac comes from this provider only and is returned uninitialized.
        return Mac.getInstance(algorithm, provider);
    }

    /**
     * {@code Java-Cryptography-Architecture} において
     * {@code X509 Certificate} などのデータを処理する  {@code CertificateFactory} を生成します。
     * @param algorithm   アルゴリズム
     * @return {@code CertificateFactory}
     * @throws CertificateException アルゴリズムの実装が見つからない場合
     */
    @Override
    public CertificateFactory createCertificateFactory(String algorithm) throws CertificateException {
        // The argument is a certificate type such as "X.509". A type this provider lacks is
        // reported as CertificateException.
        return CertificateFactory.getInstance(algorithm, provider);
    }

    /**
     * 暗号化アルゴリズムの {@code Cipher} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code Cipher}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     * @throws NoSuchPaddingException   パディング方式の実装が見つからない場合
     */
    @Override
    public Cipher createCipher(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
        // The argument is a transformation ("algorithm" or "algorithm/mode/padding"). A padding
        // that this provider does not support raises NoSuchPaddingException.
        return Cipher.getInstance(algorithm, provider);
    }

    /**
     * アルゴリズムのパラメーターを扱う {@code AlgorithmParameters} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code AlgorithmParameters}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public AlgorithmParameters createAlgorithmParameters(String algorithm) throws NoSuchAlgorithmException {
        // The returned parameters are uninitialized and must be initialized before they are
        // encoded or read.
        return AlgorithmParameters.getInstance(algorithm, provider);
    }

    /**
     * 暗号化鍵ファクトリーの {@code SecretKeyFactory} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code SecretKeyFactory}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public SecretKeyFactory createSecretKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        // The algorithm lookup is limited to this provider; other registered providers are never
        // consulted.
        return SecretKeyFactory.getInstance(algorithm, provider);
    }

    /**
     * 電子署名の {@code Signature} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code Signature}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public Signature createSignature(String algorithm) throws NoSuchAlgorithmException {
        // The Signature must be initialized for signing or for verifying before update.
        return Signature.getInstance(algorithm, provider);
    }

    /**
     * ハッシュアルゴリズムの {@code MessageDigest} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code MessageDigest}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public MessageDigest createMessageDigest(String algorithm) throws NoSuchAlgorithmException {
        // The digest is a new instance from this provider and is usable without initialization.
        return MessageDigest.getInstance(algorithm, provider);
    }

    /**
     * 鍵仕様と鍵オブジェクトの変換を行う {@code KeyFactory} を生成します。
     * @param algorithm   アルゴリズム
     * @return {@code KeyFactory}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public KeyFactory createKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        // The lookup is limited to this provider, so key specs must match what this provider's
        // KeyFactory accepts.
        return KeyFactory.getInstance(algorithm, provider);
    }

    /**
     * アルゴリズムパラメーターを生成する {@code AlgorithmParameterGenerator} を生成します。
     * @param algorithm   アルゴリズム
     * @return {@code AlgorithmParameterGenerator}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public AlgorithmParameterGenerator createAlgorithmParameterGenerator(String algorithm) throws NoSuchAlgorithmException {
        // The generator must be initialized with a size or spec before generateParameters.
        return AlgorithmParameterGenerator.getInstance(algorithm, provider);
    }

    /**
     * 疑似乱数から暗号化鍵を生成する {@code KeyGenerator} を生成します。
     * @param algorithm   アルゴリズム
     * @return {@code KeyGenerator}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public KeyGenerator createKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        // The generator uses this provider's default key size and randomness until init is called.
        return KeyGenerator.getInstance(algorithm, provider);
    }

    /**
     * 暗号化鍵の合意成立を行う {@code KeyAgreement} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code KeyAgreement}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public KeyAgreement createKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        // The agreement must be initialized with a private key before doPhase.
        return KeyAgreement.getInstance(algorithm, provider);
    }
}
