/*
 * Thrown by a cloud call that cannot reach the network.
 */
package com.lantavia.lambada.shared.velroro;

public class InternetConnectionException extends Exception {

    public InternetConnectionException(String message) {
        super(message);
    }
}
