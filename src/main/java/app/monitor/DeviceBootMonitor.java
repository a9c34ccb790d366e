/*
 * Singleton listener registered for LMB_GLOBAL_DEVICE_BOOT; its lifecycle hooks are the base
 * class's, so it holds no state and dispatches nothing by itself.
 */
package app.monitor;

import androidx.annotation.NonNull;

import app.event.EventType;

import java.util.Arrays;
import java.util.HashSet;

public class DeviceBootMonitor
extends AbstractNotificationListener {

    public static DeviceBootMonitor instance;

    public DeviceBootMonitor() {
        super(new HashSet<>(Arrays.asList(
                EventType.LMB_GLOBAL_DEVICE_BOOT
        )));
    }

    @NonNull
    public static synchronized DeviceBootMonitor getInstance() {
        if (instance == null) {
            instance = new DeviceBootMonitor();
        }
        return instance;
    }
}
