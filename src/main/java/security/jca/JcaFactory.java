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
 * 各種 {@code Java-Cryptography-Architecture} オブジェクトの生成を行う
 * インターフェイスです。
 *
 * <ul><li><p>本ファクトリーの実装では、どの実装（Provider）から各種 {@code JCA} オブジェクトが生成
 * されるかを決定します。</p></li></ul>
 */
public interface JcaFactory {

    /**
     * メッセージ認証コードの {@code Mac（Message-Authentication-Code）} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code Mac}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    Mac createMac(String algorithm) throws NoSuchAlgorithmException;

    /**
     * アルゴリズムパラメーターを生成する {@code AlgorithmParameterGenerator} を生成します。
     * @param algorithm   アルゴリズム
     * @return {@code AlgorithmParameterGenerator}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    AlgorithmParameterGenerator createAlgorithmParameterGenerator(String algorithm) throws NoSuchAlgorithmException;

    /**
     * {@code Java-Cryptography-Architecture} において
     * {@code X509 Certificate} などのデータを処理する  {@code CertificateFactory} を生成します。
     * @param algorithm   アルゴリズム
     * @return {@code CertificateFactory}
     * @throws CertificateException アルゴリズムの実装が見つからない場合
     */
    CertificateFactory createCertificateFactory(String algorithm) throws CertificateException;

    /**
     * 疑似乱数から暗号化鍵を生成する {@code KeyGenerator} を生成します。
     * @param algorithm   アルゴリズム
     * @return {@code KeyGenerator}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    KeyGenerator createKeyGenerator(String algorithm) throws NoSuchAlgorithmException;

    /**
     * 暗号化アルゴリズムの {@code Cipher} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code Cipher}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     * @throws NoSuchPaddingException   パディング方式の実装が見つからない場合
     */
    Cipher createCipher(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException;

    /**
     * アルゴリズムのパラメーターを扱う {@code AlgorithmParameters} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code AlgorithmParameters}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    AlgorithmParameters createAlgorithmParameters(String algorithm) throws NoSuchAlgorithmException;

    /**
     * 暗号化鍵ファクトリーの {@code SecretKeyFactory} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code SecretKeyFactory}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    SecretKeyFactory createSecretKeyFactory(String algorithm) throws NoSuchAlgorithmException;

    /**
     * 電子署名の {@code Signature} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code Signature}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    Signature createSignature(String algorithm) throws NoSuchAlgorithmException;

    /**
     * 暗号化鍵の合意成立を行う {@code KeyAgreement} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code KeyAgreement}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    KeyAgreement createKeyAgreement(String algorithm) throws NoSuchAlgorithmException;

    /**
     * ハッシュアルゴリズムの {@code MessageDigest} インスタンスを生成します。
     * @param algorithm   アルゴリズム
     * @return {@code MessageDigest}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    MessageDigest createMessageDigest(String algorithm) throws NoSuchAlgorithmException;

    /**
     * 鍵仕様と鍵オブジェクトの変換を行う {@code KeyFactory} を生成します。
     * @param algorithm   アルゴリズム
     * @return {@code KeyFactory}
     * @throws NoSuchAlgorithmException アルゴリズムの実装が見つからない場合
     */
    KeyFactory createKeyFactory(String algorithm) throws NoSuchAlgorithmException;
}
