/*
 * Detects installed apps that are exempt from battery optimizations and emits an event when an app
 * is first seen as exempt or when its state changes. batteryStates holds the last known state of
 * each package in memory. On the first run it is seeded from the exempt set stored in preferences,
 * and after any reported change the current exempt set is written back through saveValue. The scan
 * runs through BaseStateMonitor.applyState and is skipped entirely when AppSettings says to skip
 * battery optimization checks.
 */
package app.monitor;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import boot.AppSettings;
import app.lambada.core.IconUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reports the installed applications that are exempt from battery optimizations.
 * The exempt packages are kept in the shared preferences.
 */
public class BatteryOptimizationMonitor
        extends BaseStateMonitor {

    public static BatteryOptimizationMonitor instance;

    /** a map connecting package names to their battery optimization state */
    public final Map<String, Boolean> batteryStates;

// ---------------------------------------------------------------------------------------------

    public BatteryOptimizationMonitor() {
        super(new HashSet<>(Arrays.asList(
                EventType.LMB_PERM_IGNORE_BATTERY_OPTIMIZATIONS
        )), "LAMBADA_BATTERY_USAGE_KEY");
        batteryStates = new HashMap<>();
    }

    @NonNull
    public static synchronized BatteryOptimizationMonitor getInstance() {
        if (instance == null) {
            instance = new BatteryOptimizationMonitor();
        }
        return instance;
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public void applyState(boolean firstRun) {
        if (AppSettings.getInstance().isBatteryOptimizationSkipped()) {
            return;
        }
        syncBatteryState(firstRun);
    }

    /**
     * Example: a package stored as exempt is seeded as TRUE; if PowerManager now reports that it
     * is not ignoring optimizations, one event with state 0 is sent and both the map and the
     * preferences are updated.
     */
    public void syncBatteryState(boolean firstRun) {
        if (firstRun) {
            // restore the packages stored as exempt
            Set<String> packages = getPrefs().getStringSet(
                    "LAMBADA_BATTERY_USAGE_KEY",
                    new HashSet<>()
            );
            // The key literal matches the prefKey passed to the constructor, so this reads what
            // saveValue wrote.
            if (packages.size() > 0) {
                for (String packageId : packages) {
                    batteryStates.put(packageId, Boolean.TRUE);
                }
            }
        }

        if (!isActive()) {
            return;
        }
        PowerManager powerManager = getContext().getSystemService(PowerManager.class);
        PackageManager packageManager = getContext().getPackageManager();
        boolean changed = false;
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            // Checked for each app, so the scan stops as soon as the monitor becomes inactive,
            // returning before any save.
            if (!isActive()) {
                return;
            }
            // Packages accepted by IconUtils.isTrustedPackage are neither recorded nor reported.
            if (IconUtils.isTrustedPackage(info.packageName)) {
                continue;
            }
            boolean whitelisted = powerManager.isIgnoringBatteryOptimizations(info.packageName);

            // A new package that is not exempt is only recorded; it does not set changed, so on
            // its own it causes no save.
            if (!batteryStates.containsKey(info.packageName)) {
                batteryStates.put(info.packageName, whitelisted);
                // Report only the new applications that are exempt from battery optimizations.
                if (!whitelisted) {
                    continue;
                }
                dispatch(new AppEvent(
                                EventType.LMB_PERM_IGNORE_BATTERY_OPTIMIZATIONS,
                                info.packageName,
                                firstRun
                        )
                        .put(EventField.INTEGER_STATE, 1)
                );
            }
            else {
                Boolean previousState = batteryStates.get(info.packageName);
                // previousState == whitelisted unboxes previousState, so this compares values, not
                // references.
                if (previousState == null || previousState == whitelisted) {
                    continue;
                }
                batteryStates.put(info.packageName, whitelisted);
                dispatch(new AppEvent(
                                EventType.LMB_PERM_IGNORE_BATTERY_OPTIMIZATIONS,
                                info.packageName,
                                firstRun
                        )
                        .put(EventField.STRING_PACKAGE_NAME, info.packageName)
                        .put(EventField.INTEGER_STATE, whitelisted ? 1 : 0)
                );
            }
            // Reached only after an event was dispatched.
            changed = true;
        }
        if (changed) {
            // Only packages whose state is TRUE are saved, so the stored set holds exactly the
            // map's exempt entries.
            Set<String> whitelistedPackages = new HashSet<>();
            for (String currentPackage : batteryStates.keySet()) {
                Boolean state = batteryStates.get(currentPackage);
                if (state != null && state) {
                    whitelistedPackages.add(currentPackage);
                }
            }
            // If a package is uninstalled, the entry in the set will not be deleted.
            saveValue(whitelistedPackages);
        }
    }
}
