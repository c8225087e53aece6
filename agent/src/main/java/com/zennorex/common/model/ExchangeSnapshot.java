/*
 * Holds an exchange's id, correlation id, body, and string maps of headers and properties.
 * NON_NULL drops unset fields from the JSON, so a snapshot built with only an exchange id
 * serializes to that one field.
 */
package com.zennorex.common.model;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;

/** Body, headers and properties of an exchange at its start or end. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExchangeSnapshot {

    private String exchangeId;
    private String correlationId;
    private String body;
    /**
     * Null and empty differ in the JSON: a null map is omitted, while an empty map is written as
     * an empty object.
     */
    private Map<String, String> headers;
    private Map<String, String> properties;

    public ExchangeSnapshot() {}

    public ExchangeSnapshot(String exchangeId) {
        this.exchangeId = exchangeId;
    }

    public String getExchangeId() { return exchangeId; }
    public void setExchangeId(String exchangeId) { this.exchangeId = exchangeId; }
    public String getCorrelationId() { return correlationId; }
    public void setCorrelationId(String correlationId) { this.correlationId = correlationId; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public Map<String, String> getHeaders() { return headers; }
    public void setHeaders(Map<String, String> headers) { this.headers = headers; }
    public Map<String, String> getProperties() { return properties; }
    public void setProperties(Map<String, String> properties) { this.properties = properties; }
}
