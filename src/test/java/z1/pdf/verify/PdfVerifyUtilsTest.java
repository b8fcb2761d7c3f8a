/*
 * Builds PDFs in memory with iText and appends signatures to them, then checks that
 * PdfVerifyUtils.verify accepts them or throws PdfVerifyTerminateException with the expected
 * ErrorMsg code and message. Most tests sign with the shared RSA key and self-signed certificate
 * that signer() creates once before any test runs. Signatures are appended in one of two ways: as
 * detached CMS through MakeSignature, or by writing chosen raw bytes into /Contents under a chosen
 * SubFilter. The second way lets the tests feed in unparseable data or a GM/T 0031 SM2 seal. The
 * second argument of verify selects the check: the tests expect false to skip the text check that
 * true applies.
 */
package z1.pdf.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClient;

import z1.pdf.verify.constant.ErrorMsg;
import z1.pdf.verify.exception.PdfVerifyTerminateException;

public class PdfVerifyUtilsTest {

    /**
     * Shared by all tests; the certificate is self-signed and valid from one day before to one day
     * after class setup, as TestCerts makes it.
     */
    private static KeyPair keys;
    private static X509Certificate cert;

    /**
     * Runs once before any test; loading TestCerts here also registers the BouncyCastle provider
     * that the SM2 test later looks up by name "BC".
     */
    @BeforeClass
    public static void signer() throws Exception {
        keys = TestCerts.rsa();
        cert = TestCerts.cert("CN=Signer", keys.getPublic(), "CN=Signer", keys.getPrivate(), "SHA256withRSA");
    }

    @Test
    public void fullCheckPassesASignedPdfWithText() throws Exception {
        // No sign date is set, so iText's default of the current time falls inside the
        // certificate's two-day validity.
        PdfVerifyUtils.verify(signed(textPdf(), keys, cert, null, null));
    }

    @Test
    public void quickCheckLooksOnlyAtFormatAndSignature() throws Exception {
        // A single gray pixel (1x1, one component, 8 bits), so the page holds no text at all.
        byte[] imageOnly = signed(pdf(Image.getInstance(1, 1, 1, 8, new byte[]{0})), keys, cert, null, null);
        PdfVerifyUtils.verify(imageOnly, false);
        assertRefused(ErrorMsg.TEXT_MISSING, imageOnly);
        // An unsigned PDF is refused for its missing signature even by the quick check.
        assertEquals(ErrorMsg.SIGNATURE_MISSING.getCode(), refusal(textPdf(), false).code);
    }

    @Test
    public void refusesWhatIsNoSignedPdf() throws Exception {
        // null gives BLANK_PARAM; arbitrary or empty bytes give ERROR_FILE_FORMAT; a well-formed
        // but unsigned PDF gives SIGNATURE_MISSING.
        assertRefused(ErrorMsg.BLANK_PARAM, null);
        assertRefused(ErrorMsg.ERROR_FILE_FORMAT, "not a pdf".getBytes());
        assertRefused(ErrorMsg.ERROR_FILE_FORMAT, new byte[0]);
        assertRefused(ErrorMsg.SIGNATURE_MISSING, textPdf());
    }

    @Test
    public void refusesAChangeAfterSigning() throws Exception {
        byte[] signed = signed(textPdf(), keys, cert, null, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reopening in append mode and closing adds an incremental section after the signed
        // revision; the test expects this to be reported as FILE_TAMPERED.
        new PdfStamper(new PdfReader(signed), out, '\0', true).close();
        assertRefused(ErrorMsg.FILE_TAMPERED, out.toByteArray());
        signed[10] = 'x'; // in the binary comment after the header, inside the signed range
        // The stamper above read the untouched bytes, so only this second case sees the altered
        // byte, and the digest over the signed range no longer matches.
        assertRefused(ErrorMsg.INVALID_SIGNATURE, signed);
    }

    @Test
    public void refusesASignDateOutsideTheCertificate() throws Exception {
        // Ten days back lies before the certificate's notBefore (now minus one day), and ten days
        // ahead lies after its notAfter (now plus one day).
        assertRefused(ErrorMsg.SIGNDATE_EARLY, signed(textPdf(), keys, cert, daysFromNow(-10), null));
        assertRefused(ErrorMsg.SIGNDATE_LATE, signed(textPdf(), keys, cert, daysFromNow(10), null));
    }

    @Test
    public void refusesAnUnreadableSignatureOrAWrongTimestamp() throws Exception {
        // The bytes cannot be parsed as CMS, so no signer certificate can be read from them.
        assertRefused(ErrorMsg.CERT_MISSING, signedExternally(textPdf(), "adbe.pkcs7.detached", "junk".getBytes()));
        // BouncyCastle's TimeStampTokenGenerator accepts only a certificate whose extended key
        // usage is critical and names timeStamping, hence this extension.
        X509Certificate tsaCert = TestCerts.cert("CN=TSA", keys.getPublic(), "CN=TSA", keys.getPrivate(), "SHA256withRSA",
                new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
        // Returns a real, correctly signed token, but over an imprint unrelated to the signature
        // it is attached to.
        TSAClient wrongImprint = new TSAClient() {
            public int getTokenSizeEstimate() {
                // Space iText reserves for the token inside /Contents.
                return 4096;
            }

            public MessageDigest getMessageDigest() throws GeneralSecurityException {
                // iText hashes the signature value with this digest to form the imprint passed to
                // getTimeStampToken.
                return MessageDigest.getInstance("SHA-256");
            }

            public byte[] getTimeStampToken(byte[] imprint) throws Exception {
                // SHA-1 here is only the digest used to identify the TSA certificate inside the
                // token; the last argument is the policy OID written into it.
                TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
                        new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), tsaCert),
                        new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                        new ASN1ObjectIdentifier("1.2.3.4"));
                // The imprint parameter is ignored and 32 zero bytes are stamped instead, so the
                // token's imprint differs from the signature's SHA-256 digest; the serial is 1.
                return generator.generate(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, new byte[32]), BigInteger.ONE, new Date()).getEncoded();
            }
        };
        assertRefused(ErrorMsg.INVALID_TIMESTAMP_CERT, signed(textPdf(), keys, cert, null, wrongImprint));
    }

    @Test
    public void refusesSignaturesByDifferentCertificates() throws Exception {
        byte[] once = signed(textPdf(), keys, cert, null, null);
        // A second signature by the same certificate on top of the first is accepted.
        PdfVerifyUtils.verify(signed(once, keys, cert, null, null));
        KeyPair otherKeys = TestCerts.rsa();
        X509Certificate other = TestCerts.cert("CN=Other", otherKeys.getPublic(), "CN=Other", otherKeys.getPrivate(), "SHA256withRSA");
        // Two revisions signed under different certificates are refused.
        assertRefused(ErrorMsg.CERT_DIFFERENCES, signed(once, otherKeys, other, null, null));
    }

    @Test
    public void refusesAnSm2SealThatDoesNotHold() throws Exception {
        // BouncyCastle SM2 key on the sm2p256v1 curve.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair sm2 = generator.generateKeyPair();
        // Self-signed, so it is not issued by the root certificate the verifier checks seals
        // against.
        X509Certificate sealCert = TestCerts.cert("CN=Seal", sm2.getPublic(), "CN=Seal", sm2.getPrivate(), "SM3WITHSM2");
        // Here the seal's signature value is correct, so the first check to fail is the issuer
        // check; its code and message from the seal library come through unchanged.
        PdfVerifyTerminateException notByTaxCa = refusal(signedExternally(textPdf(), "GM.sm2seal", seal(sm2, sealCert, "invoice", "invoice")), true);
        assertEquals(7004, notByTaxCa.code);
        assertEquals("签章证书非根证书签发", notByTaxCa.getMessage());
        // toSign now differs from the data that was signed, so signature verification fails first
        // with 7003.
        assertEquals(7003, refusal(signedExternally(textPdf(), "GM.sm2seal", seal(sm2, sealCert, "invoice", "changed")), true).code);
    }

    @Test
    public void errorMsgGivesTheMessageOfACode() {
        // Looks up the message for a code; a code that no entry has gives null.
        assertEquals("文件疑似被篡改", ErrorMsg.getMsg(5104));
        assertEquals(null, ErrorMsg.getMsg(42));
    }

    /**
     * Runs the full check and compares both code and message, so a matching code with a different
     * text still fails.
     */
    private static void assertRefused(ErrorMsg expected, byte[] pdf) {
        PdfVerifyTerminateException e = refusal(pdf, true);
        assertEquals(expected.getCode(), e.code);
        assertEquals(expected.getMessage(), e.getMessage());
    }

    private static PdfVerifyTerminateException refusal(byte[] pdf, boolean isPowerful) {
        // Fails if verify returns normally or throws another type; otherwise returns the thrown
        // exception for further checks.
        return assertThrows(PdfVerifyTerminateException.class, () -> PdfVerifyUtils.verify(pdf, isPowerful));
    }

    private static Calendar daysFromNow(int days) {
        // Whole-day offset from the current time; negative values go back, e.g. -10 is ten days
        // ago.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, days);
        return date;
    }

    private static byte[] textPdf() throws Exception {
        return pdf(new Paragraph("Invoice 12345"));
    }

    private static byte[] pdf(Element content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        // Binds a writer to the document so that close() finishes the PDF into out.
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(content);
        document.close();
        return out.toByteArray();
    }

    private interface Signing {
        /**
         * Receives the prepared appearance and must complete the signature; MakeSignature writes
         * the final output when it does.
         */
        void sign(PdfSignatureAppearance appearance) throws Exception;
    }

    /** 以增量方式追加一个签名 */
    private static byte[] signed(byte[] pdf, Calendar signDate, Signing signing) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Append mode keeps earlier revisions and their signatures byte for byte; '\0' keeps the
        // PDF version and a null temp file keeps everything in memory.
        PdfSignatureAppearance appearance = PdfStamper.createSignature(new PdfReader(pdf), out, '\0', null, true).getSignatureAppearance();
        // null leaves iText's default sign date.
        if (signDate != null) appearance.setSignDate(signDate);
        signing.sign(appearance);
        // Read only after signing has finished writing, so out holds the whole signed file.
        return out.toByteArray();
    }

    private static byte[] signed(byte[] pdf, KeyPair keys, X509Certificate cert, Calendar signDate, TSAClient tsa) throws Exception {
        // Detached CMS with SHA-256 over the signer's key and a one-certificate chain, no CRL or
        // OCSP clients; an estimated size of 0 lets iText size /Contents itself.
        return signed(pdf, signDate, appearance -> MakeSignature.signDetached(appearance, new BouncyCastleDigest(),
                new PrivateKeySignature(keys.getPrivate(), "SHA256", null), new Certificate[]{cert}, null, null, tsa, 0, MakeSignature.CryptoStandard.CMS));
    }

    private static byte[] signedExternally(byte[] pdf, String subFilter, byte[] contents) throws Exception {
        // The given bytes become /Contents unchanged, whatever data is passed in; 8192 bytes are
        // reserved, so contents must fit.
        return signed(pdf, null, appearance -> MakeSignature.signExternalContainer(appearance, new ExternalSignatureContainer() {
            public byte[] sign(InputStream data) {
                return contents;
            }

            public void modifySigningDictionary(PdfDictionary signDic) {
                // The SubFilter set here decides how the verifier reads /Contents, e.g. as a CMS
                // container or as a GM.sm2seal seal.
                signDic.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
                signDic.put(PdfName.SUBFILTER, new PdfName(subFilter));
            }
        }, 8192));
    }

    /** GM/T 0031 v4 SES_Signature, signed over {signed} but carrying {sent} as toSign */
    private static byte[] seal(KeyPair keys, X509Certificate cert, String signed, String sent) throws Exception {
        // SM3 digest with SM2 signature from the BouncyCastle provider.
        Signature signature = Signature.getInstance("SM3withSM2", "BC");
        byte[] value;
        do { // PdfVerifyUtils cuts trailing zero bytes off /Contents
            // SM2 signing is randomized, so each pass yields a new value; about 1 in 256 end in a
            // zero byte and are retried.
            signature.initSign(keys.getPrivate());
            // Signs the DER of a SEQUENCE holding one UTF8String, the same encoding the seal
            // carries as toSign when sent equals signed.
            signature.update(new DERSequence(new DERUTF8String(signed)).getEncoded());
            value = signature.sign();
        } while (value[value.length - 1] == 0);
        // Fields in SES_Signature order: toSign, certificate as an OCTET STRING, algorithm OID,
        // and signature value as a BIT STRING, with no timestamp.
        return new DERSequence(new ASN1Encodable[]{new DERSequence(new DERUTF8String(sent)), new DEROctetString(cert.getEncoded()),
                GMObjectIdentifiers.sm2sign_with_sm3, new DERBitString(value)}).getEncoded();
    }
}
