/*
 * Reads the file named by the first argument, passes its bytes to PdfVerifyUtils.verify, and
 * prints "passed" or the refusal's code and message; any other exception, including a missing
 * argument, leaves main uncaught.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import z1.pdf.verify.PdfVerifyUtils;
import z1.pdf.verify.exception.PdfVerifyTerminateException;

/**
 * 示例: 校验一个PDF文件, 打印结果
 */
public class VerifyPdf {

    public static void main(String[] args) throws Exception {
        try {
            PdfVerifyUtils.verify(Files.readAllBytes(Paths.get(args[0])));
            System.out.println(args[0] + ": passed");
        } catch (PdfVerifyTerminateException e) {
            System.out.println(args[0] + ": refused, " + e.code + " " + e.getMessage());
        }
    }
}
