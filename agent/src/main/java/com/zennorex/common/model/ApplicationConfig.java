/*
 * Carries the server's settings for one application as plain fields;
 * ZennorexAgentConfig.applyServerConfig reads them and copies each non-null tracing field over the
 * local value.
 */
package com.zennorex.common.model;

import java.util.List;
import java.util.Map;

/** The server's settings for one application; null fields leave the local setting in force. */
public class ApplicationConfig {

    private int version;
    private String updatedAt;
    private EngineLevel engineLevel;
    /**
     * A PayloadCaptureMode name in any case; applyServerConfig upper-cases it and calls valueOf,
     * which throws on any other name.
     */
    private String payloadCaptureMode;
    /**
     * Boxed so that null can mean not sent; applyServerConfig checks it for null before unboxing.
     */
    private Boolean metricsEnabled;
    private String applicationLogLevel;
    private String agentLogLevel;
    /**
     * Processor id to capture mode name; when non-null the whole map replaces the local one, so an
     * empty map clears every per-processor mode.
     */
    private Map<String, String> tracedProcessors;
    private List<TapDefinition> taps;

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
    public EngineLevel getEngineLevel() { return engineLevel; }
    public void setEngineLevel(EngineLevel engineLevel) { this.engineLevel = engineLevel; }
    public String getPayloadCaptureMode() { return payloadCaptureMode; }
    public void setPayloadCaptureMode(String payloadCaptureMode) { this.payloadCaptureMode = payloadCaptureMode; }
    public Boolean isMetricsEnabled() { return metricsEnabled; }
    public void setMetricsEnabled(Boolean metricsEnabled) { this.metricsEnabled = metricsEnabled; }
    public String getApplicationLogLevel() { return applicationLogLevel; }
    public void setApplicationLogLevel(String applicationLogLevel) { this.applicationLogLevel = applicationLogLevel; }
    public String getAgentLogLevel() { return agentLogLevel; }
    public void setAgentLogLevel(String agentLogLevel) { this.agentLogLevel = agentLogLevel; }
    public Map<String, String> getTracedProcessors() { return tracedProcessors; }
    public void setTracedProcessors(Map<String, String> tracedProcessors) { this.tracedProcessors = tracedProcessors; }
    public List<TapDefinition> getTaps() { return taps; }
    public void setTaps(List<TapDefinition> taps) { this.taps = taps; }
}
