/*
 * Runs a Camel Main application with two timer routes that fire every five seconds until the
 * process is stopped. The orders route feeds the audit route and, through a toD resolved from the
 * channel header, the billing route. The payments route fails on each run. main first sets a
 * one-line java.util.logging format unless one was already given.
 */
package com.zennorex.example;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.main.Main;

/**
 * A short Camel application to run with the agent jar on its classpath: the agent joins the
 * context by itself and writes each exchange, route event and diagram to the log.
 */
public class ExampleApp extends RouteBuilder {

    public static void main(String[] args) throws Exception {
        // The agent logs through java.util.logging; one line per record keeps each JSON item on one line.
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            // SimpleFormatter arguments: time with milliseconds, level padded to five characters,
            // logger name, message, then the thrown exception.
            System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT.%1$tL %4$-5s %3$s - %5$s%6$s%n");
        }
        Main main = new Main();
        main.configure().addRoutesBuilder(new ExampleApp());
        main.run(args);
    }

    /**
     * In orders, the split yields apple, banana and cherry, and the filter passes only banana to
     * audit. The loop logs Pass 0 and Pass 1, and toD resolves to direct:billing from the header
     * set earlier.
     */
    @Override
    public void configure() {
        // Between them the routes use a split, a filter, a loop, a multicast, a to and a toD.
        from("timer:orders?period=5000").routeId("orders")
                .setBody(constant("apple,banana,cherry")).id("new-order")
                .setHeader("channel", constant("billing")).id("set-channel")
                .split(body().tokenize(",")).id("split-items")
                    // Camel 4 keeps a filter's outcome only under a status property; the agent reads this one.
                    .filter(simple("${body} == 'banana'")).statusPropertyName("CamelFilterMatched").id("banana-filter")
                        .to("direct:audit").id("audit-banana")
                    .end()
                .end()
                .loop(2).id("retry-loop")
                    .log("Pass ${exchangeProperty.CamelLoopIndex}").id("log-pass")
                .end()
                .multicast().id("fan-out")
                    .to("direct:audit").id("to-audit")
                    .toD("direct:${header.channel}").id("to-channel")
                .end();

        from("direct:audit").routeId("audit")
                .log("Audit ${body}").id("log-audit");

        from("direct:billing").routeId("billing")
                .transform(simple("billed ${body}")).id("bill");

        // Fails every time, so the log shows a FAILED chunk with its error fields.
        from("timer:payments?period=5000").routeId("payments")
                .setBody(constant("-5")).id("new-payment")
                .throwException(IllegalArgumentException.class, "Amount must be positive: ${body}").id("check-amount");
    }
}
