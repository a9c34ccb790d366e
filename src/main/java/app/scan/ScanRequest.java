/*
 * What a scan request tells a report about the app scanned: its label, its developer and its
 * language.
 */
package app.scan;

public interface ScanRequest {
    String getLabel();

    String getDeveloper();

    String getLanguage();
}
