// Stand-in for androidx.core's ServiceCompat (AAR, not on the class path): hands on to the framework.
package androidx.core.app;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

public final class ServiceCompat {
    public static final int STOP_FOREGROUND_DETACH = Service.STOP_FOREGROUND_DETACH;

    public static void startForeground(Service service, int id, Notification notification, int foregroundServiceType) {
        if (Build.VERSION.SDK_INT >= 29) {
            service.startForeground(id, notification, foregroundServiceType);
        } else {
            service.startForeground(id, notification);
        }
    }

    public static void stopForeground(Service service, int flags) {
        service.stopForeground(flags);
    }
}
