/*
 * What a Configurable applies its settings to.
 */
package app.crypto;

public interface ParameterTarget {
}
