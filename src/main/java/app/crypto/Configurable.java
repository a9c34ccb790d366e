package app.crypto;

/**
 * Implemented by objects that apply their settings to a ParameterTarget passed in.
 */
public interface Configurable{
    void configure(ParameterTarget parameterTarget);
}
