/*
 * Tracks the package of the home-screen activity and reports changes as LMB_PERM_DEFAULT_LAUNCHER
 * with the previous value. The new value is persisted under LAMBADA_DEFAULT_LAUNCHER_KEY. update
 * caches currentLauncher for isDefaultLauncher before the base update runs. applyState compares a
 * fresh resolution against savedLauncher.
 */
package app.monitor;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;

import java.util.Arrays;
import java.util.HashSet;

public class DefaultLauncherMonitor extends BaseStateMonitor {
    public static DefaultLauncherMonitor instance;
    public String currentLauncher = "";
    public String savedLauncher = "";
    /**
     * Null until the first resolution, which is accepted as is, even "android".
     */
    public String lastKnownLauncher = null;

    public DefaultLauncherMonitor() {
        super(new HashSet<EventType>(
                Arrays.asList(EventType.LMB_PERM_DEFAULT_LAUNCHER)),
                "LAMBADA_DEFAULT_LAUNCHER_KEY");
    }

    @NonNull
    public static synchronized DefaultLauncherMonitor getInstance() {
        if (instance == null) {
            instance = new DefaultLauncherMonitor();
        }
        return instance;
    }

    @Override
    public void update(@NonNull AppContext context) {
        // Cached before super.update so that isDefaultLauncher sees the new value during and after
        // the base update.
        currentLauncher = resolveDefaultLauncher(context);
        super.update(context);
    }

    @Override
    public void applyState(boolean isServiceStart) {
        if (isServiceStart) {
            savedLauncher = getPrefs().getString("LAMBADA_DEFAULT_LAUNCHER_KEY", "");
        }
        // While inactive, savedLauncher is not updated, so a pending change is reported once the
        // monitor is active.
        if (isActive()) {
            String actualLauncher = resolveDefaultLauncher(getContext());
            if (!savedLauncher.equals(actualLauncher)) {
                dispatch((new AppEvent(EventType.LMB_PERM_DEFAULT_LAUNCHER, actualLauncher, isServiceStart))
                        .put(EventField.STRING_OLD_VALUE, savedLauncher));
                savedLauncher = actualLauncher;
                saveValue(actualLauncher);
            }
        }
    }

    public final String resolveDefaultLauncher(AppContext context) {
        if (context == null) {
            return "";
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            return "";
        }
        if (info.activityInfo == null) {
            // Unlike the no-resolution case, a missing activityInfo returns null rather than "".
            return null;
        }
        String current = info.activityInfo.packageName;
        if (lastKnownLauncher == null) {
            lastKnownLauncher = current;
            return current;
        }
        // keep the last real launcher while the system resolver is shown
        if (current.equals("android") || current.equals("")) {
            // Example: lastKnownLauncher "com.a", resolver package "android" → "com.a" is returned
            // and the cache is kept.
            return lastKnownLauncher;
        }
        lastKnownLauncher = current;
        return current;
    }

    public boolean isDefaultLauncher(String packageName) {
        // Compares against the value cached by the last update, not a fresh resolution; null never
        // matches.
        if (packageName == null) {
            return false;
        }
        return packageName.equals(currentLauncher);
    }
}
