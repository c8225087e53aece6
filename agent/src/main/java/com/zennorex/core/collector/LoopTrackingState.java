/*
 * Tracks one open loop on an exchange: its sequence number, its processor, the stack depth at
 * entry and how many passes were seen.
 */
package com.zennorex.core.collector;

/** An open loop on an exchange: the stack depth of its direct children and the passes seen. */
class LoopTrackingState {

    final int seq;
    final String processorId;
    /**
     * Children whose stack depth matches this are the loop's direct children.
     */
    final int stackDepthAtEntry;
    /** The LOOP_INDEX of the last direct child; -1 before the first. */
    int currentIndex = -1;
    int iterationCount;

    LoopTrackingState(int seq, String processorId, int stackDepthAtEntry) {
        this.seq = seq;
        this.processorId = processorId;
        this.stackDepthAtEntry = stackDepthAtEntry;
    }
}
