/*
 * Stand-in for the SCEP server (the certificate authority's enrollment service that a SCEP certificate
 * profile names), which can't be had here. It listens on this machine only, has a CA of its own (a new
 * RSA key and self-signed certificate per start) and answers the SCEP operations that jscep's Client uses:
 *   GetCACaps     POSTPKIOperation, SHA-256, AES, SCEPStandard;
 *   GetCACert     the CA certificate (application/x-x509-ca-cert);
 *   PKIOperation  a PKCSReq (by GET or POST) whose challenge password matches gets a certificate for the
 *                 request's subject and key, with the request's extensions, signed by the CA; any other
 *                 request or a wrong challenge gets a CertRep with failInfo badRequest.
 * Messages are read and written with jscep's message classes (jscep's ScepServlet needs a servlet
 * container), certificates are made with BouncyCastle.
 * Start: java -cp target/classes:<class path> stubs.scep.ScepServer [PORT [CHALLENGE]]
 */
package stubs.scep;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jscep.message.CertRep;
import org.jscep.message.PkcsPkiEnvelopeDecoder;
import org.jscep.message.PkcsPkiEnvelopeEncoder;
import org.jscep.message.PkiMessage;
import org.jscep.message.PkiMessageDecoder;
import org.jscep.message.PkiMessageEncoder;
import org.jscep.message.PkcsReq;
import org.jscep.transaction.FailInfo;
import org.jscep.transaction.Nonce;
import org.jscep.transport.response.Capability;

public class ScepServer {

    private final HttpServer server;
    private final String challenge;
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;

    /** Listens on localhost at the port (0: any free port); requests must carry the challenge. */
    public ScepServer(int port, String challenge) throws Exception {
        this.challenge = challenge;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in SCEP CA");
        Date now = new Date();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now.getTime() - 86400000L), new Date(now.getTime() + 10 * 365 * 86400000L), name,
                caKeys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign
                | KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        caCertificate = sign(builder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The SCEP URL of this server, for a certificate profile. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/scep";
    }

    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    public void stop() {
        server.stop(0);
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            String operation = query.get("operation");
            if ("GetCACaps".equals(operation)) {
                String caps = Capability.POST_PKI_OPERATION + "\n" + Capability.SHA_256 + "\n" + Capability.AES
                        + "\n" + Capability.SCEP_STANDARD + "\n";
                send(exchange, 200, "text/plain", caps.getBytes(StandardCharsets.US_ASCII));
            } else if ("GetCACert".equals(operation)) {
                send(exchange, 200, "application/x-x509-ca-cert", caCertificate.getEncoded());
            } else if ("PKIOperation".equals(operation)) {
                byte[] message = "POST".equals(exchange.getRequestMethod())
                        ? exchange.getRequestBody().readAllBytes()
                        : Base64.getMimeDecoder().decode(query.get("message"));
                send(exchange, 200, "application/x-pki-message", pkiOperation(message));
            } else {
                send(exchange, 400, "text/plain", ("Unknown operation: " + operation).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] pkiOperation(byte[] message) throws Exception {
        CMSSignedData signedData = new CMSSignedData(message);
        // The request is signed by the device's own (self-signed) certificate, which it carries.
        X509CertificateHolder holder = (X509CertificateHolder) signedData.getCertificates().getMatches(null).iterator().next();
        X509Certificate requester = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(holder.getEncoded()));
        PkiMessage<?> request = new PkiMessageDecoder(requester,
                new PkcsPkiEnvelopeDecoder(caCertificate, caKeys.getPrivate())).decode(signedData);

        CertRep reply;
        if (request instanceof PkcsReq && challenge.equals(challengeOf((PKCS10CertificationRequest) request.getMessageData()))) {
            X509Certificate issued = issue((PKCS10CertificationRequest) request.getMessageData());
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addCertificates(new JcaCertStore(Collections.singletonList(issued)));
            CMSSignedData certificates = generator.generate(new CMSAbsentContent());
            reply = new CertRep(request.getTransactionId(), Nonce.nextNonce(), request.getSenderNonce(), certificates);
        } else {
            reply = new CertRep(request.getTransactionId(), Nonce.nextNonce(), request.getSenderNonce(), FailInfo.badRequest);
        }
        PkiMessageEncoder encoder = new PkiMessageEncoder(caKeys.getPrivate(), caCertificate,
                new PkcsPkiEnvelopeEncoder(requester, "AES"));
        return encoder.encode(reply).getEncoded();
    }

    private static String challengeOf(PKCS10CertificationRequest csr) {
        Attribute[] attributes = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
        if (attributes.length == 0) {
            return null;
        }
        return ((ASN1String) attributes[0].getAttrValues().getObjectAt(0)).getString();
    }

    private X509Certificate issue(PKCS10CertificationRequest csr) throws Exception {
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            throw new Exception("The request's signature is invalid");
        }
        Date now = new Date();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()),
                new BigInteger(64, new SecureRandom()), new Date(now.getTime() - 60000L),
                new Date(now.getTime() + 365 * 86400000L), csr.getSubject(), csr.getSubjectPublicKeyInfo());
        for (Attribute attribute : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
            Extensions extensions = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
            for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
                builder.addExtension(extensions.getExtension(oid));
            }
        }
        return sign(builder);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
        String challenge = args.length > 1 ? args[1] : "secret";
        ScepServer scep = new ScepServer(port, challenge);
        System.out.println("SCEP stand-in at " + scep.getUrl() + " (challenge \"" + challenge + "\"), CA "
                + scep.getCaCertificate().getSubjectX500Principal());
    }
}
