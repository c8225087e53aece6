/*
 * Flattens a Throwable into strings: its message, printed stack trace and class name, plus the
 * class name, message and category of its deepest cause. The category comes from that root cause,
 * not the outer exception, so a runtime exception that wraps a timeout still reports TIMEOUT.
 */
package com.zennorex.common.model;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeoutException;

/** The error fields of a failed exchange or processor, taken from a Throwable. */
public class ErrorInfo {

    private String errorMessage;
    private String errorStackTrace;
    private String errorType;
    private String errorCategory;
    private String rootCauseType;
    private String rootCauseMessage;

    /**
     * Expects a non-null throwable; its getMessage may return null, which leaves errorMessage
     * null.
     */
    public static ErrorInfo fromThrowable(Throwable throwable) {
        ErrorInfo info = new ErrorInfo();
        info.errorMessage = throwable.getMessage();
        StringWriter sw = new StringWriter();
        // Prints the whole chain, including each Caused by section, into one string.
        throwable.printStackTrace(new PrintWriter(sw));
        info.errorStackTrace = sw.toString();
        info.errorType = throwable.getClass().getName();
        // The deepest cause; the guard stops on a cause that points back at itself.
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        info.rootCauseType = root.getClass().getName();
        info.rootCauseMessage = root.getMessage();
        info.errorCategory = categorize(root);
        return info;
    }

    /**
     * Tests in a fixed order and returns the first match, so the order settles overlaps:
     * SocketTimeoutException is an IOException, but its name holds Timeout, so it is TIMEOUT, not
     * IO. The name checks also catch types outside these hierarchies, such as any class whose
     * simple name contains Connect or Validation.
     */
    private static String categorize(Throwable root) {
        String name = root.getClass().getSimpleName();
        if (root instanceof TimeoutException || name.contains("Timeout") || name.contains("TimedOut")) {
            return "TIMEOUT";
        }
        if (root instanceof IOException || name.contains("Connect")) {
            return "IO";
        }
        // NumberFormatException extends IllegalArgumentException, so it lands here as VALIDATION.
        if (root instanceof IllegalArgumentException || name.contains("Validation")) {
            return "VALIDATION";
        }
        return "APPLICATION";
    }

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public String getErrorStackTrace() { return errorStackTrace; }
    public void setErrorStackTrace(String errorStackTrace) { this.errorStackTrace = errorStackTrace; }
    public String getErrorType() { return errorType; }
    public void setErrorType(String errorType) { this.errorType = errorType; }
    public String getErrorCategory() { return errorCategory; }
    public void setErrorCategory(String errorCategory) { this.errorCategory = errorCategory; }
    public String getRootCauseType() { return rootCauseType; }
    public void setRootCauseType(String rootCauseType) { this.rootCauseType = rootCauseType; }
    public String getRootCauseMessage() { return rootCauseMessage; }
    public void setRootCauseMessage(String rootCauseMessage) { this.rootCauseMessage = rootCauseMessage; }
}
