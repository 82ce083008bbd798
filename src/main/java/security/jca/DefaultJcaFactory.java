package security.jca;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
 * 各種 {@code Java-Cryptography-Architecture} オブジェクトの生成を行うこの実装クラスでは、
 * 登録済みの {@code JCA Provider（Security Provider）} のうち
 * 最も優先順位が高い実装からインスタンスを生成します。
 */
public class DefaultJcaFactory implements JcaFactory {

    /**
     * メッセージ認証コードの {@code Mac（Message-Authentication-Code）} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code Mac}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public Mac createMac(String algorithm) throws NoSuchAlgorithmException {
        // The provider is chosen on every call, so adding or reordering registered providers
        // changes later results. The Mac is returned uninitialized and needs init before use.
        return Mac.getInstance(algorithm);
    }

    /**
     * アルゴリズムパラメーターを生成する {@code AlgorithmParameterGenerator} を生成します。
     * @param algorithm   アルゴリズム
     * @return {@code AlgorithmParameterGenerator}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public AlgorithmParameterGenerator createAlgorithmParameterGenerator(String algorithm) throws NoSuchAlgorithmException {
        // Each call returns a new generator that still has to be initialized before it generates
        // parameters.
        return AlgorithmParameterGenerator.getInstance(algorithm);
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
        // The argument is a certificate type such as "X.509". A missing implementation is reported
        // as CertificateException, not as NoSuchAlgorithmException.
        return CertificateFactory.getInstance(algorithm);
    }

    /**
     * 疑似乱数から暗号化鍵を生成する {@code KeyGenerator} を生成します。
     * @param algorithm   アルゴリズム
     * @return {@code KeyGenerator}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public KeyGenerator createKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        // The generator uses provider defaults for size and randomness until init is called.
        return KeyGenerator.getInstance(algorithm);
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
        // The argument is a transformation: either an algorithm name or "algorithm/mode/padding".
        // Only the padding part can raise NoSuchPaddingException.
        return Cipher.getInstance(algorithm);
    }

    /**
     * アルゴリズムのパラメーターを扱う {@code AlgorithmParameters} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code AlgorithmParameters}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public AlgorithmParameters createAlgorithmParameters(String algorithm) throws NoSuchAlgorithmException {
        // The returned object is uninitialized. It must be filled, for example through
        // AlgorithmParamsCodec.initialize, before getEncoded or getParameterSpec.
        return AlgorithmParameters.getInstance(algorithm);
    }

    /**
     * 暗号化鍵ファクトリーの {@code SecretKeyFactory} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code SecretKeyFactory}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public SecretKeyFactory createSecretKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return SecretKeyFactory.getInstance(algorithm);
    }

    /**
     * 電子署名の {@code Signature} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code Signature}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public Signature createSignature(String algorithm) throws NoSuchAlgorithmException {
        // The Signature must be initialized for signing or for verifying before any update call.
        return Signature.getInstance(algorithm);
    }

    /**
     * 暗号化鍵の合意成立を行う {@code KeyAgreement} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code KeyAgreement}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public KeyAgreement createKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        return KeyAgreement.getInstance(algorithm);
    }

    /**
     * ハッシュアルゴリズムの {@code MessageDigest} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code MessageDigest}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public MessageDigest createMessageDigest(String algorithm) throws NoSuchAlgorithmException {
        // Each call returns a new, independent digest that can be used immediately without init.
        return MessageDigest.getInstance(algorithm);
    }

    /**
     * 鍵仕様と鍵オブジェクトの変換を行う {@code KeyFactory} を生成します。
     * @param algorithm   アルゴリズム
     * @return {@code KeyFactory}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    @Override
    public KeyFactory createKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }
}
