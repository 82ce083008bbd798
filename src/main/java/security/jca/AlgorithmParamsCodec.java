package security.jca;

import java.io.IOException;
import java.security.AlgorithmParameters;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Primitive;

/**
 * {@code AlgorithmParameters} と {@code ASN.1} オブジェクトの相互変換を行うクラスです。
 */
public class AlgorithmParamsCodec {

    /**
     * {@code AlgorithmParameters} のエンコード済みデータを
     * {@code ASN.1} オブジェクトにデコードします。
     * {@code ASN.1} 形式で取得できない場合は、既定の形式で取得したデータをデコードします。
     * @param params {@code AlgorithmParameters}
     * @return {@code ASN.1} エンコード可能なデータをラップするオブジェクト
     * @throws IOException デコーディングに失敗した場合
     */
    public static ASN1Encodable decode(AlgorithmParameters params) throws IOException {
        // Any failure of the "ASN.1" form falls back to the provider's default encoding, including
        // a provider that rejects that format name. Only an exception from the fallback reaches
        // the caller.
        try {
            return ASN1Primitive.fromByteArray(params.getEncoded("ASN.1"));
        } catch (Exception e) {
            return ASN1Primitive.fromByteArray(params.getEncoded());
        }
    }

    /**
     * {@code AlgorithmParameters} オブジェクトを {@code ASN.1} 構造で初期化します。
     * {@code ASN.1} 形式で初期化できない場合は、既定の形式で初期化します。
     * @param params    {@code AlgorithmParameters}
     * @param structure {@code ASN.1} 構造
     * @throws IOException エンコーディングに失敗した場合
     */
    public static void initialize(AlgorithmParameters params, ASN1Encodable structure) throws IOException {
        // Same order as decode: the "ASN.1" format is tried first, then the default format. The
        // structure is encoded again for the second attempt.
        try {
            params.init(structure.toASN1Primitive().getEncoded(), "ASN.1");
        } catch (Exception e) {
            params.init(structure.toASN1Primitive().getEncoded());
        }
    }
}
