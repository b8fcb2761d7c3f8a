/* Stand-in for the OFD seal library: only what z1.pdf.verify calls. */
package com.xforceplus.taxware.architecture.g1.ofd.exception;

/**
 * 验签不通过,终止后续的操作
 */
public class OfdVerifyTerminateException extends Exception {

    public int code;

    public OfdVerifyTerminateException(int code, String message) {
        super(message);
        this.code = code;
    }
}
