/*
 * The shared holder of the text-scanning settings handed to NameValidator and NameEncoder.
 */
package boot;

public class SettingsHolder {
    private static SettingsHolder instance;

    public static synchronized SettingsHolder getInstance() {
        if (instance == null) {
            instance = new SettingsHolder();
        }
        return instance;
    }
}
