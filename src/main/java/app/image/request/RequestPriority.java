/*
 * Four priorities whose ordinals run from 0 for IMMEDIATE to 3 for LOW.
 */
package app.image.request;

public enum RequestPriority {
    IMMEDIATE, HIGH, NORMAL, LOW
}
