/* Stand-in for the OFD seal library: only what z1.pdf.verify calls. */
package com.xforceplus.taxware.architecture.g1.ofd.model.ses.v4;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;

/**
 * GM/T 0031 v4 电子签章数据:
 * SEQUENCE { toSign TBS_Sign, cert OCTET STRING, signatureAlgorithm OBJECT IDENTIFIER, signature BIT STRING, timeStamp [0] OPTIONAL }
 */
public class SES_Signature {

    private final ASN1Encodable toSign;
    private final byte[] cert;
    private final ASN1ObjectIdentifier signatureAlgorithm;
    private final byte[] signature;

    private SES_Signature(ASN1Sequence seq) {
        toSign = seq.getObjectAt(0);
        cert = ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets();
        signatureAlgorithm = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(2));
        signature = DERBitString.getInstance(seq.getObjectAt(3)).getBytes();
    }

    public static SES_Signature getInstance(byte[] encoded) {
        return new SES_Signature(ASN1Sequence.getInstance(encoded));
    }

    public ASN1Encodable getToSign() {
        return toSign;
    }

    public byte[] getCert() {
        return cert;
    }

    public ASN1ObjectIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public byte[] getSignature() {
        return signature;
    }
}
