/*
 * Supplies a fixed version string through VersionProvider, usually via one lazily created shared
 * instance.
 */
package app.lambada.core;

import androidx.annotation.NonNull;

import startup.VersionProvider;

/**
 * Lambada version number abstraction.
 */
public class LambadaVersion implements VersionProvider {
    public static LambadaVersion instance = null;

    public final String PACKAGE_NAME = "com.example.sdk";
    public final String version = "1.12.2";

    public LambadaVersion() {}

    /**
     * Acquires reference to singleton instance.
     *
     * @return the shared instance
     */
    public synchronized static LambadaVersion getInstance() {
        // Synchronized, so two first callers cannot each create an instance; the public
        // constructor still allows other instances.
        if (instance == null) {
            instance = new LambadaVersion();
        }
        return instance;
    }

    @Override
    public @NonNull String getVersion() {
        return version;
    }
}
