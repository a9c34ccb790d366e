/*
 * Reports each app that becomes an active device administrator as LMB_PERM_DEV_ADMIN, keeping the
 * known set in the preferences, and answers whether a package is one now.
 */
package app.monitor;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceAdminMonitor extends BaseStateMonitor {
    public static DeviceAdminMonitor instance;
    public Set<String> knownAdmins = new HashSet<>();

    @NonNull
    public static synchronized DeviceAdminMonitor getInstance() {
        if (instance == null) {
            instance = new DeviceAdminMonitor();
        }
        return instance;
    }

    public DeviceAdminMonitor() {
        super(new HashSet<EventType>(
                Arrays.asList(EventType.LMB_PERM_DEV_ADMIN)),
                "LAMBADA_DEVICE_ADMIN_KEY");
    }

    @Override
    public void applyState(boolean isServiceStart) {
        if (isServiceStart) {
            knownAdmins = new HashSet<>(getPrefs().getStringSet("LAMBADA_DEVICE_ADMIN_KEY", new HashSet<>()));
        }
        Set<String> current = resolveAdmins(getContext());
        if (!isActive() || current.equals(knownAdmins)) {
            return;
        }
        for (String pkg : current) {
            if (!knownAdmins.contains(pkg)) {
                dispatch(new AppEvent(EventType.LMB_PERM_DEV_ADMIN, pkg, isServiceStart));
            }
        }
        knownAdmins = current;
        saveValue(current);
    }

    @NonNull
    public final Set<String> resolveAdmins(AppContext context) {
        Set<String> admins = new HashSet<>();
        if (context == null) {
            return admins;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> active = dpm != null ? dpm.getActiveAdmins() : null;
        if (active != null) {
            for (ComponentName admin : active) {
                admins.add(admin.getPackageName());
            }
        }
        return admins;
    }

    public boolean isCurrentlyEnabled(String packageName) {
        return packageName != null && resolveAdmins(getContext()).contains(packageName);
    }
}
