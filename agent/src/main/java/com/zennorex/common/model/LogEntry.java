/*
 * Names the fields of one forwarded log record for JSON. NON_NULL drops null text fields and a
 * null MDC map, but the long timestamp is always written, as 0 when unset.
 */
package com.zennorex.common.model;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;

/** One forwarded application log record: the eight positions of the appenders' array, named. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LogEntry {

    private long timestamp;
    private String level;
    private String loggerName;
    private String message;
    private String threadName;
    private String stackTrace;
    /**
     * Context map as strings; an empty map is still written as an empty object, and only null is
     * omitted.
     */
    private Map<String, String> mdc;
    /**
     * Free-form text; nothing here limits its values.
     */
    private String source;

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getLevel() { return level; }
    public void setLevel(String level) { this.level = level; }
    public String getLoggerName() { return loggerName; }
    public void setLoggerName(String loggerName) { this.loggerName = loggerName; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getThreadName() { return threadName; }
    public void setThreadName(String threadName) { this.threadName = threadName; }
    public String getStackTrace() { return stackTrace; }
    public void setStackTrace(String stackTrace) { this.stackTrace = stackTrace; }
    public Map<String, String> getMdc() { return mdc; }
    public void setMdc(Map<String, String> mdc) { this.mdc = mdc; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
}
