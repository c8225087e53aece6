/*
 * Checks that taps from the served config evaluate a simple expression before or after a named
 * processor and store each result as an attribute on both the chunk and that processor's entry. It
 * also checks that a failing tap changes neither the body nor the exchange's exception.
 */
package com.zennorex.core.tap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennorex.core.AgentTestSupport;
import com.zennorex.stub.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.Test;

class TapTest {

    @Test
    void serverConfigTapsAddAttributesAndAFailingTapLeavesTheExchangeAlone() throws Exception {
        // In the config below, single quotes are swapped for double ones to keep the literal
        // readable, which works because no value holds a quote; the bad tap calls Integer.parseInt
        // on "o-1", which is not a number.
        Path config = Files.createTempFile("config", ".json");
        // The bad tap fails by setting an exception on the exchange, not by throwing.
        Files.writeString(config, ("{'version':1,'taps':[{'processorId':'set','phase':'INPUT','name':'before','expression':'${body}'},"
                + "{'processorId':'set','phase':'OUTPUT','name':'after','expression':'${body}'},{'processorId':'set','phase':'INPUT',"
                + "'name':'bad','expression':'${bean:type:java.lang.Integer?method=parseInt(${body})}'}]}").replace('\'', '"'));
        StubServer stub = new StubServer(0, config, "test-token");
        stub.start();
        try {
            DefaultCamelContext ctx = AgentTestSupport.start(Map.of("zennorex.export.type", "HTTP",
                    "zennorex.export.endpoint", "http://127.0.0.1:" + stub.getPort(), "zennorex.auth.token", "test-token"),
                    new RouteBuilder() {
                        @Override
                        public void configure() {
                            from("direct:t").routeId("t").setBody(simple("${body}-done")).id("set");
                        }
                    });
            Exchange result = ctx.createProducerTemplate().send("direct:t", e -> e.getMessage().setBody("o-1"));
            AgentTestSupport.await(() -> !stub.received("chunks").isEmpty());
            ctx.stop();
            assertNull(result.getException());
            // The route appends -done: before sees o-1 at input, after sees o-1-done at output,
            // and bad adds no attribute.
            assertEquals("o-1-done", result.getMessage().getBody());
            JsonNode chunk = stub.received("chunks").get(0);
            JsonNode expected = new ObjectMapper().valueToTree(Map.of("before", "o-1", "after", "o-1-done"));
            assertEquals("COMPLETED", chunk.path("status").asText());
            assertEquals(expected, chunk.path("attributes"));
            assertEquals(expected, chunk.at("/processors/0/attributes"));
        } finally {
            stub.stop();
        }
    }
}
