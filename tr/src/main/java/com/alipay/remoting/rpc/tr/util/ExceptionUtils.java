/*
 * Renders a throwable and its cause chain as one text block between Begin and End marker lines,
 * listing each level's class name, its message when present, and its stack frames.
 */
package com.alipay.remoting.rpc.tr.util;

public class ExceptionUtils {

    public static String createExceptionDetail(Throwable e) {
        StringBuilder sb = new StringBuilder();
        // A null throwable yields an empty string, with no marker lines.
        if (null != e) {
            sb.append("\nBegin: === Server exception stack trace\n");
            Throwable cur = e;
            while (null != cur) {
                sb.append("Caused by: ").append(cur.getClass().getName()).append(": \n");
                if (null != cur.getMessage()) {
                    sb.append("ExceptionMsg: " + cur.getMessage());
                    sb.append("\n");
                }

                if (null != cur.getStackTrace()) {
                    sb.append("StackTrace: \n");
                    for (StackTraceElement element : cur.getStackTrace()) {
                        sb.append("\t" + element.toString());
                        sb.append("\n");
                    }
                }
                sb.append("\n");
                // Stops when an exception reports itself as its own cause, which would otherwise
                // repeat the same level forever.
                if (cur == cur.getCause()) {
                    break;
                }
                cur = cur.getCause();
            }
            sb.append("End: === Server exception stack trace\n");
        }

        return sb.toString();
    }
}
