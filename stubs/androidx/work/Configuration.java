// Stand-in for androidx.work's Configuration (AAR, not on the class path): only the builder that
// WorkManager.initialize takes; this WorkManager stand-in has no settings to read from it.
package androidx.work;

public final class Configuration {

    Configuration(Builder builder) {
    }

    public static final class Builder {
        public Configuration build() {
            return new Configuration(this);
        }
    }
}
