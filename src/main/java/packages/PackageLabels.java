/*
 * The labels a package shows: its application label and the label of its accessibility service
 * (null when it declares none).
 */
package packages;

public final class PackageLabels {
    public final String applicationLabel;
    public final String accessibilityLabel;

    public PackageLabels(String applicationLabel, String accessibilityLabel) {
        this.applicationLabel = applicationLabel;
        this.accessibilityLabel = accessibilityLabel;
    }
}
