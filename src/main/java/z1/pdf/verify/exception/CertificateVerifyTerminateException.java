/*
 * Checked exception signalling that certificate verification failed and later steps must stop.
 */
package z1.pdf.verify.exception;

/**
 * 证书校验过程中发现校验不通过,需要终止后续的操作
 */
public class CertificateVerifyTerminateException extends VerifyTerminateException {

    public CertificateVerifyTerminateException(String message) {
        super(message);
    }
}
