/*
 * Refusal raised when PDF verification fails, carrying a numeric code beside the message, taken
 * either from an ErrorMsg entry or given directly.
 */
package z1.pdf.verify.exception;

import z1.pdf.verify.constant.ErrorMsg;

/**
 * PDF校验过程中发现校验不通过,需要终止后续的操作
 */
public class PdfVerifyTerminateException extends VerifyTerminateException {

    public int code;

    public PdfVerifyTerminateException(ErrorMsg errorMsg) {
        this(errorMsg.getCode(), errorMsg.getMessage());
    }

    public PdfVerifyTerminateException(int code, String message) {
        super(message);
        this.code = code;
    }
}
