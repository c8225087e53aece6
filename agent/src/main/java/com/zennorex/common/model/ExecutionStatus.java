/*
 * Three end states shared by chunks and processor records.
 */
package com.zennorex.common.model;

/** Final state of an exchange or a processor. */
public enum ExecutionStatus {
    COMPLETED,
    FAILED,
    /** Still running past the stale TTL; exported as it stood. */
    ABANDONED
}
