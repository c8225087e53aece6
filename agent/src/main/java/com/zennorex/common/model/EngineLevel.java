package com.zennorex.common.model;

/** How much the agent records per exchange, from nothing to full payloads. */
public enum EngineLevel {
    /** Nothing is recorded. */
    NONE,
    /** One chunk per exchange, without processor records. */
    MINIMAL,
    /** Processor records plus the exchange's input and output snapshots. */
    REGULAR,
    /** As REGULAR, with payloads captured per the payload capture mode. */
    COMPLETE
}
