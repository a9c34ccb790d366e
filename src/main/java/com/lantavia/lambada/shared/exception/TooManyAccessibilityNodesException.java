/*
 * Checked exception whose message joins a description and a node count, e.g. "dump: 600"; the
 * second constructor also keeps the cause.
 */
package com.lantavia.lambada.shared.exception;

import androidx.annotation.NonNull;

public class TooManyAccessibilityNodesException extends Exception {
    public TooManyAccessibilityNodesException(@NonNull String additionalMessage, int totalNodes) {
        super(additionalMessage + ": " + totalNodes);
    }

    public TooManyAccessibilityNodesException(@NonNull String additionalMessage, int totalNodes, Throwable throwable) {
        super(additionalMessage + ": " + totalNodes, throwable);
    }
}
