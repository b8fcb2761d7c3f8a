/*
 * Lists error codes 5100 to 5110 and their messages, which the verifier raises, and maps a numeric
 * code back to its message.
 */
package z1.pdf.verify.constant;

public enum ErrorMsg {

    BLANK_PARAM("参数不能为空",5100),
    ERROR_FILE_FORMAT("文件格式不正确",5101),
    TEXT_MISSING("检测到票面信息缺失,疑似普通图片",5102),
    SIGNATURE_MISSING("未检测到签章信息",5103),
    FILE_TAMPERED("文件疑似被篡改",5104),
    CERT_DIFFERENCES("多个证书存在差异",5105),
    SIGNDATE_EARLY("签章时间早于签章证书有效起始时间",5106),
    SIGNDATE_LATE("签章时间超过签章证书有效截止时间",5107),
    INVALID_SIGNATURE("签章内签名值不合规",5108),
    INVALID_TIMESTAMP_CERT("时间戳证书无效",5109),
    CERT_MISSING("签章内证书不合规",5110),
    ;

    private String message;
    private int code;

    ErrorMsg( String msg, int code ) {
        this.message = msg;
        this.code = code;
    }

    @Override
    public String toString( ) {
        // Joins the code and message with an underscore, so FILE_TAMPERED gives "5104_文件疑似被篡改".
        return code + "_" + message;
    }

    /**
     * Searches every constant in turn; an unknown code such as 5200 returns null.
     */
    public static String getMsg( int code ) {
        for( ErrorMsg errorMsg : ErrorMsg.values( ) )
            if( errorMsg.getCode( ) == code ) return errorMsg.message;
        return null;
    }

    public String getMessage( ) {
        return message;
    }

    /**
     * Enum constants are singletons, so a setter changes the message or code for every user in the
     * JVM, including getMsg lookups.
     */
    public void setMessage( String message ) {
        this.message = message;
    }

    public int getCode( ) {
        return code;
    }

    public void setCode( int code ) {
        this.code = code;
    }

}
