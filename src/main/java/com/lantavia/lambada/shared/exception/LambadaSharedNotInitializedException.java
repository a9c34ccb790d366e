/*
 * Unchecked exception for a shared object read before the app initialized it
 * (AppInitializer.initialize creates them).
 */
package com.lantavia.lambada.shared.exception;

public class LambadaSharedNotInitializedException extends RuntimeException {

    public LambadaSharedNotInitializedException() {
        super("AppInitializer.initialize has not run");
    }
}
