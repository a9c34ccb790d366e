/*
 * The hashes a report carries for a scanned app: the common hash, the developer's and the label's.
 */
package playstore.scan;

public interface ExtraKey {
    String getCommonHash();

    String getDeveloperHash();

    String getLabelHash();
}
