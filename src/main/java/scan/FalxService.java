/*
 * Passes the Falx engine's scan results (onScanEvent, called by the scanner that ran the engine)
 * on to the listeners added here.
 */
package scan;

import androidx.annotation.NonNull;

import com.lantavia.antimalware.falx.events.FalxScanEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FalxService {
    private static FalxService instance;

    private final List<FalxServiceListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized FalxService getInstance() {
        if (instance == null) {
            instance = new FalxService();
        }
        return instance;
    }

    public void addListener(@NonNull FalxServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NonNull FalxServiceListener listener) {
        listeners.remove(listener);
    }

    public void onScanEvent(@NonNull FalxScanEvent event) {
        for (FalxServiceListener listener : listeners) {
            listener.onScanEvent(event);
        }
    }
}
