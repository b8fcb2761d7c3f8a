/*
 * Checked exception base for a verification that must stop, carrying a message and optionally an
 * underlying cause.
 */
package z1.pdf.verify.exception;

/**
 * 校验终止
 */
public class VerifyTerminateException extends Exception {

    public VerifyTerminateException(String message) {
        super(message);
    }

    public VerifyTerminateException(String message, Throwable cause) {
        super(message, cause);
    }
}
