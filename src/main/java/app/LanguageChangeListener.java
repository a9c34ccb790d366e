/*
 * Told by DeviceLanguageManager when the device's display language changes.
 */
package app;

public interface LanguageChangeListener {
    void onLanguageChanged(String language);
}
