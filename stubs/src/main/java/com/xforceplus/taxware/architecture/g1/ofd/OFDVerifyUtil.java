/* Stand-in for the OFD seal library: only what z1.pdf.verify calls. */
package com.xforceplus.taxware.architecture.g1.ofd;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.xforceplus.taxware.architecture.g1.ofd.config.OfdVerifyConfig;
import com.xforceplus.taxware.architecture.g1.ofd.exception.OfdVerifyTerminateException;
import com.xforceplus.taxware.architecture.g1.ofd.model.ses.v4.SES_Signature;

/**
 * 电子签章验签
 */
public class OFDVerifyUtil {

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * @param signature  电子签章数据
     * @param signedData 原文, 本替身不校验 (调用方传 null)
     * @param rootCa     根证书
     * @param config     验签配置
     */
    public static void verifySESealSignature(SES_Signature signature, byte[] signedData, X509Certificate rootCa, OfdVerifyConfig config) throws OfdVerifyTerminateException {
        X509Certificate cert;
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(new ByteArrayInputStream(signature.getCert()));
        } catch (Exception e) {
            throw new OfdVerifyTerminateException(7001, "签章证书无法解析: " + e.getMessage());
        }
        boolean valid;
        try {
            Signature verifier = Signature.getInstance(signature.getSignatureAlgorithm().getId(), "BC");
            verifier.initVerify(cert.getPublicKey());
            verifier.update(signature.getToSign().toASN1Primitive().getEncoded(ASN1Encoding.DER));
            valid = verifier.verify(signature.getSignature());
        } catch (Exception e) {
            throw new OfdVerifyTerminateException(7002, "签章签名值无法验证: " + e.getMessage());
        }
        if (!valid) throw new OfdVerifyTerminateException(7003, "签章签名值与签章数据不符");
        if (config.isVerifyRootCa()) {
            try {
                cert.verify(rootCa.getPublicKey(), "BC");
            } catch (Exception e) {
                throw new OfdVerifyTerminateException(7004, "签章证书非根证书签发");
            }
        }
    }
}
