/*
 * Supplies a single lazily built VersionInfo whose getVersion returns the fixed versionName, and
 * getInstance is synchronized so concurrent first calls share one object.
 */
package app.alert;

import androidx.annotation.NonNull;

import sdk.VersionInfo;

public class AppInfo implements VersionInfo {
    public final String packageName = "com.example.zenlavex";
    public final String versionName = "2.14.0";
    public static AppInfo instance;

    public AppInfo() {}

    public static synchronized AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
        }

        return instance;
    }

    @NonNull
    @Override
    public String getVersion() {
        return versionName;
    }
}
