/*
 * Describes one processor run as a flat record, so an exchange's runs can travel as a list;
 * nesting, loop position, routing outcome, captured payloads and error details are all optional
 * fields. The convenience constructor sets only seq, processorId and processorType, and everything
 * else stays null until filled. NON_NULL keeps nulls out of the JSON, so a record carries only
 * what was set. The int seq is the one field that is always written.
 */
package com.zennorex.common.model;

import java.time.Instant;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;

/** One processor's run within an exchange; parentSeq gives the nesting. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FlatProcessorRecord {

    /**
     * Position of this run within its exchange; a child's parentSeq points at this value.
     */
    private int seq;
    private String processorId;
    private String processorType;
    /**
     * Boxed so a record with no parent can leave it null and out of the JSON. For example, a split
     * at seq 3 with two children at seq 4 and 5 gives both children parentSeq 3.
     */
    private Integer parentSeq;
    /**
     * Carries the parent's processor id beside its seq, so a reader can name the parent without
     * looking up that record.
     */
    private String parentProcessorId;
    private Instant startTime;
    /**
     * Boxed like the other numbers, so an unfinished run omits it rather than reporting 0.
     */
    private Long durationMs;
    private ExecutionStatus status;
    private Integer iteration;
    private Integer iterationSize;
    private String resolvedEndpointUri;
    /**
     * These flags are Boolean, not boolean, so three states reach the JSON: true, false, or absent
     * when not set.
     */
    private Boolean filterMatched;
    private Boolean duplicateMessage;
    private String circuitBreakerState;
    private Boolean fallbackTriggered;
    private Boolean errorHandlerContext;
    /**
     * Payloads come in an input set and an output set, matching the INPUT, OUTPUT and BOTH capture
     * modes; a record may carry one set, both or neither.
     */
    private String inputBody;
    private Map<String, String> inputHeaders;
    private Map<String, String> inputProperties;
    private String outputBody;
    private Map<String, String> outputHeaders;
    private Map<String, String> outputProperties;
    /**
     * Free-form string pairs beyond the fixed fields.
     */
    private Map<String, String> attributes;
    /**
     * The same six error fields as ErrorInfo and ExecutionChunk, so a processor's failure is
     * described the same way as an exchange's.
     */
    private String errorMessage;
    private String errorStackTrace;
    private String errorType;
    private String errorCategory;
    private String rootCauseType;
    private String rootCauseMessage;

    public FlatProcessorRecord() {}

    /**
     * Sets the three identifying fields; status, times and the rest stay null until set.
     */
    public FlatProcessorRecord(int seq, String processorId, String processorType) {
        this.seq = seq;
        this.processorId = processorId;
        this.processorType = processorType;
    }

    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public String getProcessorId() { return processorId; }
    public void setProcessorId(String processorId) { this.processorId = processorId; }
    public String getProcessorType() { return processorType; }
    public void setProcessorType(String processorType) { this.processorType = processorType; }
    public Integer getParentSeq() { return parentSeq; }
    public void setParentSeq(Integer parentSeq) { this.parentSeq = parentSeq; }
    public String getParentProcessorId() { return parentProcessorId; }
    public void setParentProcessorId(String parentProcessorId) { this.parentProcessorId = parentProcessorId; }
    public Instant getStartTime() { return startTime; }
    public void setStartTime(Instant startTime) { this.startTime = startTime; }
    public Long getDurationMs() { return durationMs; }
    public void setDurationMs(Long durationMs) { this.durationMs = durationMs; }
    public ExecutionStatus getStatus() { return status; }
    public void setStatus(ExecutionStatus status) { this.status = status; }
    public Integer getIteration() { return iteration; }
    public void setIteration(Integer iteration) { this.iteration = iteration; }
    public Integer getIterationSize() { return iterationSize; }
    public void setIterationSize(Integer iterationSize) { this.iterationSize = iterationSize; }
    public String getResolvedEndpointUri() { return resolvedEndpointUri; }
    public void setResolvedEndpointUri(String resolvedEndpointUri) { this.resolvedEndpointUri = resolvedEndpointUri; }
    public Boolean getFilterMatched() { return filterMatched; }
    public void setFilterMatched(Boolean filterMatched) { this.filterMatched = filterMatched; }
    public Boolean getDuplicateMessage() { return duplicateMessage; }
    public void setDuplicateMessage(Boolean duplicateMessage) { this.duplicateMessage = duplicateMessage; }
    public String getCircuitBreakerState() { return circuitBreakerState; }
    public void setCircuitBreakerState(String circuitBreakerState) { this.circuitBreakerState = circuitBreakerState; }
    public Boolean getFallbackTriggered() { return fallbackTriggered; }
    public void setFallbackTriggered(Boolean fallbackTriggered) { this.fallbackTriggered = fallbackTriggered; }
    public Boolean getErrorHandlerContext() { return errorHandlerContext; }
    public void setErrorHandlerContext(Boolean errorHandlerContext) { this.errorHandlerContext = errorHandlerContext; }
    public String getInputBody() { return inputBody; }
    public void setInputBody(String inputBody) { this.inputBody = inputBody; }
    public Map<String, String> getInputHeaders() { return inputHeaders; }
    public void setInputHeaders(Map<String, String> inputHeaders) { this.inputHeaders = inputHeaders; }
    public Map<String, String> getInputProperties() { return inputProperties; }
    public void setInputProperties(Map<String, String> inputProperties) { this.inputProperties = inputProperties; }
    public String getOutputBody() { return outputBody; }
    public void setOutputBody(String outputBody) { this.outputBody = outputBody; }
    public Map<String, String> getOutputHeaders() { return outputHeaders; }
    public void setOutputHeaders(Map<String, String> outputHeaders) { this.outputHeaders = outputHeaders; }
    public Map<String, String> getOutputProperties() { return outputProperties; }
    public void setOutputProperties(Map<String, String> outputProperties) { this.outputProperties = outputProperties; }
    public Map<String, String> getAttributes() { return attributes; }
    public void setAttributes(Map<String, String> attributes) { this.attributes = attributes; }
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
