/*
 * Checks that a byte array is a signed PDF and, in strict mode, that its signatures are intact.
 * verify reads the document with PdfReader and requires at least one signature field. In strict
 * mode it also requires text on the first page, one revision per signature, and a whole-document
 * signature in the newest revision. Each signature dictionary is then routed by its /SubFilter:
 * the /GM.sm2seal value goes to ofdSm2SignedPdfVerify, and every other value goes to
 * commonPdfVerify. commonPdfVerify returns the first signer certificate so that later signatures
 * can be compared with it, and every failure surfaces as a PdfVerifyTerminateException carrying an
 * ErrorMsg.
 */
package z1.pdf.verify;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.xforceplus.taxware.architecture.g1.ofd.OFDVerifyUtil;
import com.xforceplus.taxware.architecture.g1.ofd.config.OfdVerifyConfig;
import com.xforceplus.taxware.architecture.g1.ofd.exception.OfdVerifyTerminateException;
import com.xforceplus.taxware.architecture.g1.ofd.model.ses.v4.SES_Signature;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import z1.pdf.verify.constant.ErrorMsg;
import z1.pdf.verify.exception.PdfVerifyTerminateException;

public class PdfVerifyUtils {

    static {
        // Registers the BouncyCastle provider once, when the class loads; the "BC"
        // CertificateFactory lookup in ofdSm2SignedPdfVerify depends on this registration.
        Security.addProvider( new BouncyCastleProvider( ) );
    }

    /**
     * Shorthand for strict mode, with isPowerful set to true.
     */
    public static void verify( byte[] bytes ) throws Exception {
        verify( bytes, true );
    }

    /**
     * With isPowerful false, only the header and the presence of at least one signature are
     * checked; with true, the text, revision and per-signature checks run as well.
     */
    public static void verify( byte[] bytes, boolean isPowerful ) throws Exception {
        if( bytes == null ) throw new PdfVerifyTerminateException( ErrorMsg.BLANK_PARAM );
        // The bytes 0x25 0x50 0x44 are ASCII "%PD", the start of the "%PDF-" header; input shorter
        // than three bytes also fails here.
        if( bytes.length < 3 || bytes[0] != 0x25 || bytes[1] != 0x50 || bytes[2] != 0x44 ) throw new PdfVerifyTerminateException( ErrorMsg.ERROR_FILE_FORMAT ); //pdf无前三字节的PDF字符串
        PdfReader pdfReader = new PdfReader( bytes );
        AcroFields acroFields = pdfReader.getAcroFields();
        List<String> signNames = acroFields.getSignatureNames();
        if( signNames == null || signNames.isEmpty() ) throw new PdfVerifyTerminateException( ErrorMsg.SIGNATURE_MISSING );//验签结果中没有记录
        if( !isPowerful ) return;
        /* the first page must contain text */
        if( "".equals( PdfTextExtractor.getTextFromPage( pdfReader, 1 ) ) )
            throw new PdfVerifyTerminateException( ErrorMsg.TEXT_MISSING );
        /* check whether the file was tampered with */
        int totalRevisions = acroFields.getTotalRevisions( );
        // Each signature adds one revision, so the two counts must match: for example, two
        // signatures over three revisions means an unsigned incremental update was appended, and
        // this is reported as tampering.
        if( totalRevisions != signNames.size( ) ) throw new PdfVerifyTerminateException( ErrorMsg.FILE_TAMPERED );
        /* check signature(s) data */
        byte[] certBytesBase = null;
        for( String signName : signNames ) {
            // Only the signature in the newest revision has to span the whole file; earlier
            // signatures cover just their own revision.
            if( totalRevisions == acroFields.getRevision( signName ) )
                if( !acroFields.signatureCoversWholeDocument( signName ) )
                    throw new PdfVerifyTerminateException( ErrorMsg.FILE_TAMPERED );
            PdfDictionary sigDict = acroFields.getSignatureDictionary( signName );
            PdfName subFilter = sigDict.getAsName( PdfName.SUBFILTER );
            // This subfilter holds a seal structure rather than PKCS#7 data, so it bypasses
            // commonPdfVerify and takes no part in the certificate comparison.
            if( subFilter.toString( ).equals( "/GM.sm2seal" ) ) {
                ofdSm2SignedPdfVerify( sigDict );
                continue;
            } else {
                // certBytesBase is passed through the loop so that every PKCS#7 signature after
                // the first is compared with the first signer's certificate.
                certBytesBase = commonPdfVerify( acroFields, totalRevisions, signName, certBytesBase );
            }
        }
    }


    /**
     * Parses the signature Contents as an SES_Signature and passes it to OFDVerifyUtil, with
     * root-CA checking enabled against the embedded certificate.
     */
    private static void ofdSm2SignedPdfVerify( PdfDictionary sigDict ) throws Exception {
        PdfString pdfSealContents = sigDict.getAsString( PdfName.CONTENTS );
        String rootCaBase64Str = "MIIDfDCCAyCgAwIBAgIGAwAAAAAtMAwGCCqBHM9VAYN1BQAwVTELMAkGA1UEBhMC" +
                "Q04xGzAZBgNVBAsMEuWbveWutueojuWKoeaAu+WxgDEpMCcGA1UEAwwg56iO5Yqh" +
                "55S15a2Q6K+B5Lmm5LiA57qn5qC5KFNNMikwHhcNMTQwMTAxMDAwMDAwWhcNMzQw" +
                "MTAxMDAwMDAwWjBYMQswCQYDVQQGEwJDTjEbMBkGA1UECwwS5Zu95a6256iO5Yqh" +
                "5oC75bGAMSwwKgYDVQQDDCPnqI7liqHnlLXlrZDor4HkuabnrqHnkIbkuK3lv4Mo" +
                "U00yKTBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABEfs2VQb4RNnX2J7WV+K58Gy" +
                "I+NxejPTSZgvPoiTst7vojR1WiUdcEkoxxBm5QucyAlXga5BrDrBeaCZMk2yEWWj" +
                "ggHVMIIB0TARBglghkgBhvhCAQEEBAMCAQYwDgYDVR0PAQH/BAQDAgEGMBIGA1Ud" +
                "EwEB/wQIMAYBAf8CAQEwHwYDVR0jBBgwFoAUDAQKwUHmQA8RNxHQ6h+TBsOgIrUw" +
                "HQYDVR0OBBYEFLiwmmAH6gW3sLfny0J2MSmXFXazMBMGCSsGAQQBgjcUAgQGHgQA" +
                "QwBBMEQGCSqGSIb3DQEJDwQ3MDUwDgYIKoZIhvcNAwICAgCAMA4GCCqGSIb3DQME" +
                "AgIAgDAHBgUrDgMCBzAKBggqhkiG9w0DBzB+BgNVHR8EdzB1MHOgcaBvhm1sZGFw" +
                "Oi8vdGF4aWEuY2hpbmF0YXguZ292LmNuOjIzODkvY249Y2FjcmwwMyxvdT1jYWNy" +
                "bCxvdT1jcmwsYz1jbj9jZXJ0aWZpY2F0ZVJldm9jYXRpb25MaXN0LCo/YmFzZT9j" +
                "bj1jYWNybDAzMBoGCisGAQQBqUNkBQYEDAwKQzAwMDAwMDAwMTAaBgorBgEEAalD" +
                "ZAUJBAwMCkMwMDAwMDAwMDEwEQYKKwYBBAGpQ2QCAQQDDAEzMBIGCisGAQQBqUNk" +
                "AgQEBAwCQ0EwHgYIYIZIAYb4QwkEEgwQMDAwMDAwMDAwMDAwMDAwODAMBggqgRzP" +
                "VQGDdQUAA0gAMEUCIQCyMS9//FiZaob3P6vw27uSrNmavTWf7mZX6nz++RgQPgIg" +
                "acgFB0dACbLWFPQ7RGKpgDbppghngcKgxZ2LSxMPJjw=";
        // The embedded root certificate is decoded and parsed through the BouncyCastle provider on
        // every call.
        byte[] rootCaBytes = Base64.getDecoder().decode( rootCaBase64Str );
        CertificateFactory cf = CertificateFactory.getInstance( "X.509", "BC" );
        X509Certificate rootCa = (X509Certificate) cf.generateCertificate( new ByteArrayInputStream( rootCaBytes ) );
        OfdVerifyConfig ofdVerifyConfig = new OfdVerifyConfig( );
        ofdVerifyConfig.setVerifyRootCa( true );
        try {
            byte[] binaryContent = pdfSealContents.getOriginalBytes( );
            /* 去除尾部0x00填充字节 */
            int i = binaryContent.length - 1;
            while( i >= 0 && binaryContent[i] == 0x00 ) i--;
            // Contents is padded with zero bytes up to its reserved size, so trailing 0x00 bytes
            // are cut before parsing: a 6-byte value ending in two zeros becomes 4 bytes, and an
            // all-zero value becomes empty.
            binaryContent = Arrays.copyOf( binaryContent, i + 1 );
            /* 显式验签 */
            OFDVerifyUtil.verifySESealSignature( SES_Signature.getInstance( binaryContent ), null, rootCa, ofdVerifyConfig );
        } catch( OfdVerifyTerminateException vte ) {
            // Library failures are rethrown with their own code and message, so callers only ever
            // see PdfVerifyTerminateException.
            throw new PdfVerifyTerminateException( vte.code, vte.getMessage( ) );
        }
    }


    /**
     * Parses one PKCS#7 signature and checks the signing time against certificate validity, the
     * digest, the same signer across revisions and the timestamp imprint. Returns the reference
     * certificate bytes for the next call, and these stay null while only one revision exists.
     */
    private static byte[] commonPdfVerify( AcroFields acroFields, int totalRevisions, String signName, byte[] certBytesBase ) throws PdfVerifyTerminateException, GeneralSecurityException {
        PdfPKCS7 sign;
        try {
            sign = acroFields.verifySignature( signName );
        } catch( Exception e ) {
            // Any failure to parse the signature is reported as an unusable certificate.
            throw new PdfVerifyTerminateException( ErrorMsg.CERT_MISSING );
        }
        //签章时间大于签章证书有效起始时间
        if( sign.getSignDate( ).getTime( ).getTime( ) < sign.getSigningCertificate( ).getNotBefore( ).getTime( ) )
            throw new PdfVerifyTerminateException( ErrorMsg.SIGNDATE_EARLY );
        //签章时间小于签章证书有效截止时间
        if( sign.getSignDate( ).getTime( ).getTime( ) > sign.getSigningCertificate( ).getNotAfter( ).getTime( ) )
            throw new PdfVerifyTerminateException( ErrorMsg.SIGNDATE_LATE );
        //签章签名内容应和签章证书一致
        try {
            // Both a false result and an exception from verify map to INVALID_SIGNATURE.
            if( !sign.verify( ) ) throw new PdfVerifyTerminateException( ErrorMsg.INVALID_SIGNATURE );
        } catch( Exception e ) {
            throw new PdfVerifyTerminateException( ErrorMsg.INVALID_SIGNATURE );
        }
        // With a single revision, no reference certificate is kept and null is returned.
        if( totalRevisions > 1 ) {
            //多证书相同
            if( certBytesBase == null ) certBytesBase = sign.getSigningCertificate( ).getEncoded( );
            else {
                byte[] certBytes = sign.getSigningCertificate( ).getEncoded( );
                // The DER encodings are compared by length first and then byte by byte; any
                // difference fails.
                if( certBytes.length != certBytesBase.length ) throw new PdfVerifyTerminateException( ErrorMsg.CERT_DIFFERENCES );
                for( int i = 0; i < certBytesBase.length; ++i )
                    if( certBytesBase[i] != certBytes[i] ) throw new PdfVerifyTerminateException( ErrorMsg.CERT_DIFFERENCES );
            }
        }
        // This compares the certificate with the current clock, not with the signing time; an
        // expired or not-yet-valid certificate is only printed, and verification continues.
        try {
            sign.getSigningCertificate( ).checkValidity( );
        } catch( CertificateExpiredException e ) {
            System.out.println( "证书过期." + sign.getSigningCertificate( ).getSubjectDN( ).toString( ) );
        } catch( CertificateNotYetValidException e ) {
            System.out.println( "证书未到起始有效期." + sign.getSigningCertificate( ).getSubjectDN( ).toString( ) );
        }
        //时间戳验证
        boolean hasTimeStampToken = sign.getTimeStampToken( ) != null;
        // The timestamp is optional; when one is present, its imprint must match the signature
        // value.
        if( hasTimeStampToken ) {
            if( !sign.verifyTimestampImprint( ) ) {
                throw new PdfVerifyTerminateException( ErrorMsg.INVALID_TIMESTAMP_CERT );
            }
        }
        return certBytesBase;
    }

}
