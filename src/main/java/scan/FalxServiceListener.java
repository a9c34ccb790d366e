/*
 * Told of each Falx scan result the FalxService receives.
 */
package scan;

import com.lantavia.antimalware.falx.events.FalxScanEvent;

public interface FalxServiceListener {
    void onScanEvent(FalxScanEvent event);
}
