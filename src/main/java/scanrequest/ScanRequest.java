/*
 * A request handed to scan.result.ScanManager, which prepares it on the caller's thread.
 */
package scanrequest;

public interface ScanRequest {
    void prepare();
}
