/*
 * Turns an exchange's body, headers and properties into strings for capture. Whether input or
 * output is captured is decided by the config's payload mode on each call. Reading the body leaves
 * stream bodies usable by the route.
 */
package com.zennorex.core.collector;

import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.ZennorexAgentConfig.PayloadCaptureMode;

import java.io.InputStream;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.StreamCache;

/** Reads an exchange's body, headers and properties as strings for snapshots and processor records. */
class PayloadCapture {

    private final ZennorexAgentConfig config;

    PayloadCapture(ZennorexAgentConfig config) {
        this.config = config;
    }

    // The mode is read on every call, since the server's config can change it at runtime.
    boolean shouldCaptureInput() {
        PayloadCaptureMode mode = config.getPayloadCapture();
        return mode == PayloadCaptureMode.INPUT || mode == PayloadCaptureMode.BOTH;
    }

    boolean shouldCaptureOutput() {
        PayloadCaptureMode mode = config.getPayloadCapture();
        return mode == PayloadCaptureMode.OUTPUT || mode == PayloadCaptureMode.BOTH;
    }

    /**
     * Returns null for a missing body, a one-shot stream or reader, or a body that cannot be
     * converted to a String.
     */
    String captureBody(Exchange exchange) {
        Object body = exchange.getMessage().getBody();
        // A plain stream can be read once only; reading it here would leave the route an empty body.
        if (body == null || (!(body instanceof StreamCache) && (body instanceof InputStream || body instanceof Reader))) {
            return null;
        }
        try {
            // Camel's type converters do the conversion here, which for a StreamCache consumes the
            // cached stream.
            return exchange.getMessage().getBody(String.class);
        } catch (RuntimeException e) {
            // A body Camel cannot convert must not fail the exchange.
            return null;
        } finally {
            // Runs even when conversion fails, rewinding the cache so later processors read the
            // body from its start.
            if (body instanceof StreamCache cache) {
                cache.reset();
            }
        }
    }

    Map<String, String> captureHeaders(Exchange exchange) {
        return asStrings(exchange.getMessage().getHeaders());
    }

    Map<String, String> captureProperties(Exchange exchange) {
        return asStrings(exchange.getProperties());
    }

    /**
     * Null values are dropped and the rest are turned into strings in the source map's order; for
     * example, a header count=5 becomes "5", while a null header disappears.
     */
    private static Map<String, String> asStrings(Map<String, Object> values) {
        Map<String, String> result = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            if (value != null) {
                result.put(key, String.valueOf(value));
            }
        });
        return result;
    }
}
