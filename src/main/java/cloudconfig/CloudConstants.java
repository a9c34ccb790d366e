/*
 * Names of the cloud services the detection calls.
 */
package cloudconfig;

public final class CloudConstants {
    /** The prescan query: one package's APK hashes in, the cloud's status code and ttl out. */
    public static final String PACKAGE_QUERY = "lambada/prescan";

    private CloudConstants() {
    }
}
