/*
 * Reports a change of the default phone app as LMB_PERM_DEFAULT_PHONE, keeping the last one in the
 * preferences.
 */
package app.monitor;

import android.content.Context;
import android.telecom.TelecomManager;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;

import java.util.Arrays;
import java.util.HashSet;

public class DefaultDialerMonitor extends BaseStateMonitor {
    public static DefaultDialerMonitor instance;
    public String lastDialer = "";

    @NonNull
    public static synchronized DefaultDialerMonitor getInstance() {
        if (instance == null) {
            instance = new DefaultDialerMonitor();
        }
        return instance;
    }

    public DefaultDialerMonitor() {
        super(new HashSet<EventType>(
                Arrays.asList(EventType.LMB_PERM_DEFAULT_PHONE)),
                "LAMBADA_DEFAULT_DIALER_KEY");
    }

    @Override
    public void applyState(boolean isServiceStart) {
        if (isServiceStart) {
            lastDialer = getPrefs().getString("LAMBADA_DEFAULT_DIALER_KEY", "");
        }
        String current = resolveDefaultDialer(getContext());
        if (isActive() && !lastDialer.equals(current)) {
            dispatch((new AppEvent(EventType.LMB_PERM_DEFAULT_PHONE, current, isServiceStart))
                    .put(EventField.STRING_OLD_VALUE, lastDialer));
            lastDialer = current;
            saveValue(current);
        }
    }

    @NonNull
    public final String resolveDefaultDialer(AppContext context) {
        if (context == null) {
            return "";
        }
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        String pkg = telecom != null ? telecom.getDefaultDialerPackage() : null;
        return pkg != null ? pkg : "";
    }
}
