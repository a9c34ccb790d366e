/*
 * Reports a change of the default SMS app as LMB_PERM_DEFAULT_SMS, keeping the last one in the
 * preferences, and answers which app it is and since when (time since boot of the change seen).
 */
package app.monitor;

import android.os.SystemClock;
import android.provider.Telephony;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;

import java.util.Arrays;
import java.util.HashSet;

public class DefaultSmsMonitor extends BaseStateMonitor {
    public static DefaultSmsMonitor instance;
    public String lastSms = "";
    public long changeTime = 0;

    @NonNull
    public static synchronized DefaultSmsMonitor getInstance() {
        if (instance == null) {
            instance = new DefaultSmsMonitor();
        }
        return instance;
    }

    public DefaultSmsMonitor() {
        super(new HashSet<EventType>(
                Arrays.asList(EventType.LMB_PERM_DEFAULT_SMS)),
                "LAMBADA_DEFAULT_SMS_KEY");
    }

    @Override
    public void applyState(boolean isServiceStart) {
        if (isServiceStart) {
            lastSms = getPrefs().getString("LAMBADA_DEFAULT_SMS_KEY", "");
        }
        String current = resolveDefaultSms(getContext());
        if (isActive() && !lastSms.equals(current)) {
            dispatch((new AppEvent(EventType.LMB_PERM_DEFAULT_SMS, current, isServiceStart))
                    .put(EventField.STRING_OLD_VALUE, lastSms));
            lastSms = current;
            changeTime = SystemClock.elapsedRealtime();
            saveValue(current);
        }
    }

    @NonNull
    public final String resolveDefaultSms(AppContext context) {
        if (context == null) {
            return "";
        }
        String pkg = Telephony.Sms.getDefaultSmsPackage(context);
        return pkg != null ? pkg : "";
    }

    public String getCurrentSmsPackage() {
        return resolveDefaultSms(getContext());
    }

    public long getChangeTime() {
        return changeTime;
    }

    public boolean isDefaultSms(String packageName) {
        return packageName != null && packageName.equals(getCurrentSmsPackage());
    }
}
