/*
 * States a cached scan element can take between a new event and a finished scan.
 */
package com.lantavia.scanner

enum class CacheElementState {
    NEW_EVENT,
    NEW_EVENT_DIFFERENT_SIZE,
    SCAN_IN_PROGRESS,
    SCAN_FINISHED
}
