/*
 * Tests CertificateVerifyUtil.doVerify on leaf certificates issued by a shared test root that is
 * created once before the tests. The revocation test serves one root-signed CRL from a local HTTP
 * server and from an in-memory LDAP directory. Leaves point to either server through their CRL
 * distribution point. Valid leaves pass, while revoked ones fail with a message giving the
 * revocation time and reason. Other tests expect key usage messages for missing bits and a
 * SignatureException when the leaf is checked against a different root.
 */
package z1.pdf.verify.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import z1.pdf.verify.TestCerts;
import z1.pdf.verify.exception.CertificateVerifyTerminateException;

public class CertificateVerifyUtilTest {

    /**
     * Both bits are needed: the tests expect digitalSignature alone to be refused with
     * non_repudiation named.
     */
    private static final int SIGNING = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;

    private static KeyPair rootKeys;
    private static X509Certificate root;

    /**
     * Self-signed root that signs every leaf and the CRL; it must exist before leaf() is called.
     */
    @BeforeClass
    public static void rootCa() throws Exception {
        rootKeys = TestCerts.rsa();
        root = TestCerts.cert("CN=Root", rootKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), "SHA256withRSA");
    }

    /**
     * The timeout stops the test if a CRL fetch hangs.
     */
    @Test(timeout = 10000)
    public void checksRevocationWithTheCrlFetchedOverHttpAndLdap() throws Exception {
        //无url的分发点: 不取CRL
        CertificateVerifyUtil.doVerify(leaf(SIGNING, new GeneralName(new X500Name("CN=crl,O=Root"))), root);
        // Port 0 lets the system pick a free loopback port; the actual port is read back for the
        // URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=test");
        // A null schema turns off schema checking, so the cRLDistributionPoint entry and binary
        // attribute are accepted as given.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        try {
            // valid[i] and revoked[i] point to the same URL: index 0 to HTTP, index 1 to LDAP.
            List<X509Certificate> valid = new ArrayList<>(), revoked = new ArrayList<>();
            String httpUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/crl";
            X509Certificate noReason = leaf(SIGNING, httpUrl);
            for (String url : new String[]{httpUrl,
                    "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=crl,dc=test"}) {
                valid.add(leaf(SIGNING, url));
                revoked.add(leaf(SIGNING, url));
            }
            // The CRL issuer name matches the leaves' issuer CN=Root.
            X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Root"), new Date());
            for (X509Certificate certificate : revoked) builder.addCRLEntry(certificate.getSerialNumber(), new Date(), CRLReason.keyCompromise);
            // Reason code 0 is "unspecified" in X.509; the test expects the message to end with
            // the text for an unstated reason.
            builder.addCRLEntry(noReason.getSerialNumber(), new Date(), 0);
            // Signed with the root key, so it can be checked against the same root that issued the
            // leaves.
            byte[] crl = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKeys.getPrivate())).getEncoded();
            // Every request to /crl gets the same DER bytes, with the exact length as content
            // length.
            http.createContext("/crl", exchange -> {
                exchange.sendResponseHeaders(200, crl.length);
                exchange.getResponseBody().write(crl);
                exchange.close();
            });
            // The HTTP server and the LDAP entries are in place before the first doVerify that
            // fetches a CRL.
            http.start();
            // The parent entry must exist before cn=crl can be added beneath it.
            ldap.add("dn: dc=test", "objectClass: domain", "dc: test");
            // The ";binary" option stores the DER CRL bytes in the revocation list attribute.
            ldap.add(new Entry("cn=crl,dc=test", new Attribute("objectClass", "cRLDistributionPoint"), new Attribute("certificateRevocationList;binary", crl)));
            for (int i = 0; i < revoked.size(); i++) {
                CertificateVerifyUtil.doVerify(valid.get(i), root);
                X509Certificate certificate = revoked.get(i);
                String message = assertThrows(CertificateVerifyTerminateException.class, () -> CertificateVerifyUtil.doVerify(certificate, root)).getMessage();
                // The expected time format is yyyy-MM-dd HH:mm:ss, followed by the Chinese text
                // for keyCompromise.
                assertTrue(message, message.matches("证书已吊销,时间: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d, 原因: 已知或怀疑证书主题的私钥已被泄露"));
            }
            String message = assertThrows(CertificateVerifyTerminateException.class, () -> CertificateVerifyUtil.doVerify(noReason, root)).getMessage();
            assertTrue(message, message.endsWith("原因: 未说明撤销原因"));
        } finally {
            // Runs even when an assertion fails, so the ports are released; stop(0) waits for no
            // open exchange.
            http.stop(0);
            ldap.shutDown(true);
        }
    }

    @Test
    public void refusesAMissingKeyUsageOrAnotherRoot() throws Exception {
        // Only digitalSignature is set, so the test expects the message to name non_repudiation.
        X509Certificate noNonRepudiation = leaf(KeyUsage.digitalSignature, "http://127.0.0.1:9/crl");
        assertEquals("密钥用法验证无效:non_repudiation",
                assertThrows(CertificateVerifyTerminateException.class, () -> CertificateVerifyUtil.doVerify(noNonRepudiation, root)).getMessage());
        // No extensions at all; the test expects digital_signature to be the bit named.
        X509Certificate noKeyUsage = TestCerts.cert("CN=Leaf", TestCerts.rsa().getPublic(), "CN=Root", rootKeys.getPrivate(), "SHA256withRSA");
        assertEquals("密钥用法验证无效:digital_signature",
                assertThrows(CertificateVerifyTerminateException.class, () -> CertificateVerifyUtil.doVerify(noKeyUsage, root)).getMessage());
        KeyPair otherKeys = TestCerts.rsa();
        // Same name CN=Root but a different key, so the leaf's signature does not verify against
        // it; a plain SignatureException is expected, not the terminate exception.
        X509Certificate otherRoot = TestCerts.cert("CN=Root", otherKeys.getPublic(), "CN=Root", otherKeys.getPrivate(), "SHA256withRSA");
        X509Certificate certificate = leaf(SIGNING, "http://127.0.0.1:9/crl");
        assertThrows(SignatureException.class, () -> CertificateVerifyUtil.doVerify(certificate, otherRoot));
    }

    /** 由测试根证书签发, 含密钥用法与CRL分发点 */
    private static X509Certificate leaf(int keyUsage, String crlUrl) throws Exception {
        // Wraps the URL as a URI general name for the distribution point.
        return leaf(keyUsage, new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
    }

    private static X509Certificate leaf(int keyUsage, GeneralName crlPoint) throws Exception {
        DistributionPointName crlName = new DistributionPointName(new GeneralNames(crlPoint));
        // Key usage is marked critical and the CRL distribution point is not; the single
        // distribution point has a full name only, with no reasons or CRL issuer.
        return TestCerts.cert("CN=Leaf", TestCerts.rsa().getPublic(), "CN=Root", rootKeys.getPrivate(), "SHA256withRSA",
                new Extension(Extension.keyUsage, true, new KeyUsage(keyUsage).getEncoded()),
                new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(crlName, null, null)}).getEncoded()));
    }
}
