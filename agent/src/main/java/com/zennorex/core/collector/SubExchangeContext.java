/*
 * Places a split, multicast or copied sub-exchange under its root by naming the container's
 * sequence number, its processor id and which iteration it is.
 */
package com.zennorex.core.collector;

/** Where a split, multicast or copied sub-exchange hangs under its root: the container and the iteration. */
class SubExchangeContext {

    final int parentContainerSeq;
    final String parentContainerProcessorId;
    final int iteration;

    SubExchangeContext(int parentContainerSeq, String parentContainerProcessorId, int iteration) {
        this.parentContainerSeq = parentContainerSeq;
        this.parentContainerProcessorId = parentContainerProcessorId;
        this.iteration = iteration;
    }
}
