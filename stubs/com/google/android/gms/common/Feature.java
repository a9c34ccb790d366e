// Stand-in for Google Play services' common.Feature (AAR, not on the class path): a named, versioned
// feature that a call needs from the service.
package com.google.android.gms.common;

public final class Feature {
    private final String name;
    private final long version;

    public Feature(String name, long version) {
        this.name = name;
        this.version = version;
    }
}
