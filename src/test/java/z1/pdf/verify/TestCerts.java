/*
 * Creates RSA key pairs and X.509 certificates at run time for the tests, signing each certificate
 * with the issuer key given. Loading the class registers BouncyCastle, which the "BC" lookups here
 * and in other tests need. Every certificate is valid from one day before to one day after its
 * creation.
 */
package z1.pdf.verify;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * 测试用密钥与证书, 运行时生成
 */
public final class TestCerts {

    static {
        // addProvider does nothing if BouncyCastle is already installed, so loading this class
        // again is harmless.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000 = 86,400,000, computed as long.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    public static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** 证书 subject/key, 由 issuer/issuerKey 签发, 有效期为前后一天 */
    public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, String algorithm, Extension... extensions) throws Exception {
        long now = System.currentTimeMillis();
        // Serial taken from System.nanoTime, so certificates made one after another normally
        // differ in serial, which the CRL entries in the tests rely on.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
                new Date(now - DAY), new Date(now + DAY), new X500Name(subject), key);
        // Extensions are added in the order given; with none, the certificate carries no
        // extensions.
        for (Extension extension : extensions) builder.addExtension(extension);
        // Signed by issuerKey with the named algorithm, e.g. SHA256withRSA or SM3WITHSM2; passing
        // the subject's own name and key gives a self-signed certificate.
        return new JcaX509CertificateConverter().setProvider("BC")
                .getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).setProvider("BC").build(issuerKey)));
    }
}
