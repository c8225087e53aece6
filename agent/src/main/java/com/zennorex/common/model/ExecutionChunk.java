/*
 * Carries one piece of an exchange's record for export: identity, route and trace ids, a sequence
 * number and a final flag, the processor records gathered so far, and on the last piece the
 * status, times, snapshots and error fields. Chunks of one exchange share exchangeId and are
 * ordered by chunkSeq. NON_NULL omits any unset object field, but the int chunkSeq and the boolean
 * finalChunk are always written, as 0 and false when unset.
 */
package com.zennorex.common.model;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;

/** One export unit of an exchange: its processor records so far, and on the final chunk its outcome. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExecutionChunk {

    /**
     * The key that ties all chunks of one exchange together.
     */
    private String exchangeId;
    private String applicationId;
    private String instanceId;
    private String routeId;
    private String correlationId;
    private ExecutionStatus status;
    /**
     * Held as a String rather than the EngineLevel enum, so nothing here limits it to the enum's
     * names.
     */
    private String engineLevel;
    private int chunkSeq;
    /**
     * Named finalChunk because final is a reserved word; the accessors isFinal and setFinal give
     * the bean property the name final, which is the name Jackson writes.
     */
    private boolean finalChunk;
    private Instant startTime;
    private Instant endTime;
    /**
     * Boxed so it stays out of the JSON until set; a primitive would write 0 on chunks whose
     * exchange has not ended.
     */
    private Long durationMs;
    /**
     * Each chunk holds its own list; a null list is omitted, while an empty list is written as an
     * empty array.
     */
    private List<FlatProcessorRecord> processors;
    private ExchangeSnapshot inputSnapshot;
    private ExchangeSnapshot outputSnapshot;
    /**
     * The same six error fields as ErrorInfo, so an ErrorInfo's values map onto these one to one.
     */
    private String errorMessage;
    private String errorStackTrace;
    private String errorType;
    private String errorCategory;
    private String rootCauseType;
    private String rootCauseMessage;
    private Map<String, String> attributes;
    /**
     * Like every object field here, these are left out of the JSON while null.
     */
    private String traceId;
    private String spanId;
    private String originalExchangeId;
    private String replayExchangeId;

    public String getExchangeId() { return exchangeId; }
    public void setExchangeId(String exchangeId) { this.exchangeId = exchangeId; }
    public String getApplicationId() { return applicationId; }
    public void setApplicationId(String applicationId) { this.applicationId = applicationId; }
    public String getInstanceId() { return instanceId; }
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }
    public String getRouteId() { return routeId; }
    public void setRouteId(String routeId) { this.routeId = routeId; }
    public String getCorrelationId() { return correlationId; }
    public void setCorrelationId(String correlationId) { this.correlationId = correlationId; }
    public ExecutionStatus getStatus() { return status; }
    public void setStatus(ExecutionStatus status) { this.status = status; }
    public String getEngineLevel() { return engineLevel; }
    public void setEngineLevel(String engineLevel) { this.engineLevel = engineLevel; }
    public int getChunkSeq() { return chunkSeq; }
    public void setChunkSeq(int chunkSeq) { this.chunkSeq = chunkSeq; }
    public boolean isFinal() { return finalChunk; }
    public void setFinal(boolean finalChunk) { this.finalChunk = finalChunk; }
    public Instant getStartTime() { return startTime; }
    public void setStartTime(Instant startTime) { this.startTime = startTime; }
    public Instant getEndTime() { return endTime; }
    public void setEndTime(Instant endTime) { this.endTime = endTime; }
    public Long getDurationMs() { return durationMs; }
    public void setDurationMs(Long durationMs) { this.durationMs = durationMs; }
    public List<FlatProcessorRecord> getProcessors() { return processors; }
    public void setProcessors(List<FlatProcessorRecord> processors) { this.processors = processors; }
    public ExchangeSnapshot getInputSnapshot() { return inputSnapshot; }
    public void setInputSnapshot(ExchangeSnapshot inputSnapshot) { this.inputSnapshot = inputSnapshot; }
    public ExchangeSnapshot getOutputSnapshot() { return outputSnapshot; }
    public void setOutputSnapshot(ExchangeSnapshot outputSnapshot) { this.outputSnapshot = outputSnapshot; }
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
    public Map<String, String> getAttributes() { return attributes; }
    public void setAttributes(Map<String, String> attributes) { this.attributes = attributes; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public String getSpanId() { return spanId; }
    public void setSpanId(String spanId) { this.spanId = spanId; }
    public String getOriginalExchangeId() { return originalExchangeId; }
    public void setOriginalExchangeId(String originalExchangeId) { this.originalExchangeId = originalExchangeId; }
    public String getReplayExchangeId() { return replayExchangeId; }
    public void setReplayExchangeId(String replayExchangeId) { this.replayExchangeId = replayExchangeId; }
}
