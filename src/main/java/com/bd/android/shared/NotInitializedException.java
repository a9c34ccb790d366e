/*
 * Thrown by a singleton's getInstance when it is asked for before its initialize ran.
 */
package com.bd.android.shared;

public class NotInitializedException extends RuntimeException {
    public NotInitializedException(String message) {
        super(message);
    }
}
