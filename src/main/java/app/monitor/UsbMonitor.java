/*
 * Singleton listener registered for the LMB_USB_ event types; its lifecycle hooks are the base
 * class's, so it holds no state and dispatches nothing by itself.
 */
package app.monitor;

import androidx.annotation.NonNull;

import app.event.EventType;

import java.util.Arrays;
import java.util.HashSet;

public class UsbMonitor
extends AbstractNotificationListener {

    public static UsbMonitor instance;

    public UsbMonitor() {
        super(new HashSet<>(Arrays.asList(
                EventType.LMB_USB_DEVICE, EventType.LMB_USB_ACCESSORY, EventType.LMB_USB_STATE
        )));
    }

    @NonNull
    public static synchronized UsbMonitor getInstance() {
        if (instance == null) {
            instance = new UsbMonitor();
        }
        return instance;
    }
}
