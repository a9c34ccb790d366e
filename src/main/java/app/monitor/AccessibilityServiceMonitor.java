/*
 * Tracks which accessibility services are enabled in the secure settings and emits
 * LMB_PERM_ACCESSIBILITY events when a package's services are turned on (state 1) or off (state
 * 0). onServiceCreate loads the stored per-package service sets and reads the setting once as the
 * initial read. It then registers a ContentObserver whose onChange reads the setting again.
 * parseEnabledServices diffs the parsed setting against enabledServices, which mirrors the
 * SharedPreferences store keyed by package with class-name sets as values, and updates both
 * together. Each event also carries the other enabled packages, install record times and the
 * matching AccessibilityServiceInfo details.
 */
package app.monitor;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import mivorio.InstallRecordStore;
import reporting.ErrorReporter2;
import logging.TaggedLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class AccessibilityServiceMonitor extends AbstractNotificationListener {
    public AppContext context;
    public SharedPreferences prefs;
    /**
     * Maps a package name to its enabled service class names; it is replaced from prefs on the
     * initial read and kept in step with prefs after that.
     */
    public Map<String, HashSet<String>> enabledServices = new HashMap<>();
    public InstallRecordStore installStore;
    public AccessibilityObserver observer;
    public ContentResolver resolver;
    /**
     * True only for the first query made from onServiceCreate; it is passed into events and
     * decides whether the map is reloaded from prefs.
     */
    public volatile boolean initialRead = true;

    public final ErrorReporter2 crashReporter = ErrorReporter2.getInstance();
    public final TaggedLogger logger4 = TaggedLogger.getInstance();

    public static AccessibilityServiceMonitor instance;

    public AccessibilityServiceMonitor() {
        super(new HashSet<>(Collections.singletonList(
                EventType.LMB_PERM_ACCESSIBILITY
        )));
    }

    @NonNull
    public static synchronized AccessibilityServiceMonitor getInstance() {
        if (instance == null) {
            instance = new AccessibilityServiceMonitor();
        }
        return instance;
    }

    @Override
    public synchronized void disableCreate() {
        createAllowed = false;
    }

    /**
     * parseEnabledServices passes 1 for enabled and 0 for disabled, and services holds the class
     * names involved. Example: package a with classes {X} gives the state, ARRAY_SERVICES [X] and
     * the other enabled packages.
     */
    public final void sendStateEvent(int state, boolean initialRead, @NonNull String packageName, Set<String> services) {
        AppEvent event = new AppEvent(EventType.LMB_PERM_ACCESSIBILITY, packageName, initialRead)
                .put(EventField.INTEGER_STATE, state)
                .put(EventField.ARRAY_SERVICES, new JSONArray(services))
                .put(EventField.ARRAY_OTHER_ACCESSIBILITY_SERVICES, getOtherAccessibilityServices(packageName));

        addServiceDetails(event, packageName);

        dispatch(event);
    }

    public Map<String, HashSet<String>> getEnabledServices() {
        return enabledServices;
    }

    /**
     * Returns null when no package is known; otherwise it returns every enabled package except
     * this one, which is an empty array when this package is the only one.
     */
    public final JSONArray getOtherAccessibilityServices(@NonNull String packageName) {
        if (enabledServices.size() > 0) {
            HashSet<String> otherServices = new HashSet<>(enabledServices.keySet());
            otherServices.remove(packageName);

            return new JSONArray(otherServices);
        }

        return null;
    }

    public boolean isServiceEnabled(@NonNull String packageName) {
        return enabledServices.containsKey(packageName);
    }

    /**
     * A null package or set is ignored; otherwise the set is stored under the package key,
     * replacing the old set, and apply() writes it asynchronously.
     */
    public final void saveServices(@Nullable String appName, @Nullable HashSet<String> services) {
        if (services == null || appName == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(appName, services);
        editor.apply();
    }

    @SuppressLint("Range")
    public final void parseEnabledServices(@NonNull Cursor cursor, boolean initialRead) {
        String enabledServicesSetting = cursor.getString(cursor.getColumnIndex(Settings.NameValueTable.VALUE));
        if (initialRead) {
            // Restores the state saved by earlier runs, so changes made while the monitor was
            // stopped show up as diffs.
            enabledServices = new HashMap<>((Map) prefs.getAll());
        }

        // An empty or "0" value means nothing is enabled: every known package gets a state 0 event
        // and is dropped from both the map and prefs.
        if (enabledServicesSetting == null || enabledServicesSetting.isEmpty() ||
                "0".equalsIgnoreCase(enabledServicesSetting)) {
            for (String name : enabledServices.keySet()) {
                sendStateEvent(0, initialRead, name, enabledServices.get(name));
                removeSavedService(name);
            }
            enabledServices.clear();
            return;
        }

        // the setting lists "package/class" entries separated by ':'
        String[] servicesNames = enabledServicesSetting.split(":");
        Map<String, HashSet<String>> currentServicesMap = new HashMap<>();
        // Example: "a/X:a/Y:b/Z" is grouped into {a:[X,Y], b:[Z]}; empty and "null" entries are
        // skipped.
        for (String servicesName : servicesNames) {
            if (servicesName.isEmpty() || "null".equalsIgnoreCase(servicesName)) {
                continue;
            }

            String pkg, className;
            // An entry without '/' has no pair[1]; the whole setting string is reported and only
            // that entry is skipped.
            try {
                String[] pair = servicesName.split("/");
                pkg = pair[0];
                className = pair[1];
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                crashReporter.report(new ArrayIndexOutOfBoundsException(enabledServicesSetting));
                continue;
            }

            // Entries whose package part is empty are dropped.
            if (!"".equals(pkg)) {
                HashSet<String> currentClasses = currentServicesMap.get(pkg);
                if (currentClasses == null) {
                    currentClasses = new HashSet<>();
                    currentClasses.add(className);
                    currentServicesMap.put(pkg, currentClasses);
                } else {
                    currentClasses.add(className);
                }
            }
        }

        // Records whether anything changed, which decides at the end whether the current state is
        // written back to prefs.
        boolean update = false;
        HashMap<String, HashSet<String>> addServices = new HashMap<>();
        HashMap<String, HashSet<String>> removeServices = new HashMap<>();

        // Additions: a package is queued in addServices with its full current class set when it is
        // new or lists a class not seen before; a package whose stored set is null is skipped.
        for (Map.Entry<String, HashSet<String>> entry : currentServicesMap.entrySet()) {
            String pkg = entry.getKey();
            if (!enabledServices.containsKey(pkg)) {
                update = true;
            } else {
                HashSet<String> previousServices = enabledServices.get(pkg);
                HashSet<String> currentServices = entry.getValue();
                if (previousServices == null) {
                    continue;
                }

                boolean serviceChanged = false;
                for (String currentService : currentServices) {
                    if (!previousServices.contains(currentService)) {
                        serviceChanged = true;
                        break;
                    }
                }

                if (serviceChanged) {
                    update = true;
                } else {
                    continue;
                }
            }

            logger4.debug(tag, "accessibility service enabled: " + entry);

            addServices.put(pkg, new HashSet<>(entry.getValue()));
        }

        // Removals: for each previously known package, services becomes all of its classes when
        // the package vanished, or only the classes no longer listed; a package that lost nothing
        // is skipped.
        Set<String> pkgList = new HashSet<>();
        for (Map.Entry<String, HashSet<String>> entry : enabledServices.entrySet()) {
            String pkg = entry.getKey();
            HashSet<String> services = entry.getValue();
            if (!currentServicesMap.containsKey(pkg)) {
                pkgList.add(pkg);
            } else {
                HashSet<String> newServiceClasses = new HashSet<>(entry.getValue());
                newServiceClasses.removeAll(currentServicesMap.get(pkg));
                if (newServiceClasses.size() == 0) {
                    continue;
                } else {
                    services = newServiceClasses;
                }
            }

            // The disable event is sent only for packages the install monitor tracks; untracked
            // packages are still removed from the state without an event.
            if (InstallMonitor.getInstance().isTracked(pkg)) {
                sendStateEvent(0, initialRead, pkg, services);
                removeServices.put(pkg, services);
            }

            // When every class is gone, the package is scheduled for removal; otherwise it keeps
            // only its current classes. Example: stored a:{X,Y} with setting "a/X" gives services
            // {Y}, and a is kept as {X}.
            if (services.equals(entry.getValue())) {
                pkgList.add(pkg);
            } else {
                HashSet<String> finalServiceList = currentServicesMap.get(pkg);
                enabledServices.put(pkg, finalServiceList);
            }
            update = true;
        }

        // Removal is deferred until here because deleting keys from enabledServices while
        // iterating over it would break the loop above.
        for (String pkg : pkgList) {
            enabledServices.remove(pkg);
            removeSavedService(pkg);
        }

        // Each added package is stored with its current classes minus any recorded as removed, and
        // is then reported with state 1.
        for (Map.Entry<String, HashSet<String>> addEntry : addServices.entrySet()) {
            String pkg = addEntry.getKey();

            HashSet<String> services = new HashSet<>(addEntry.getValue());
            HashSet<String> serviceToRemove = removeServices.get(pkg);
            if (serviceToRemove != null && serviceToRemove.size() != 0) {
                services.removeAll(serviceToRemove);
            }

            enabledServices.put(pkg, services);
            sendStateEvent(1, initialRead, pkg, services);
        }

        // Writes every currently listed package so prefs match the setting; packages dropped above
        // were already deleted from prefs.
        if (update) {
            for (Map.Entry<String, HashSet<String>> entry : currentServicesMap.entrySet()) {
                String pkg = entry.getKey();
                HashSet<String> classes = entry.getValue();
                saveServices(pkg, classes);
            }
        }
    }

    /**
     * Does nothing before onServiceCreate sets context. The cursor is parsed only if it has a
     * first row and the URI is the enabled-services setting, and it is closed in every case,
     * including when parsing throws.
     */
    public final void queryServiceSettings(Uri uri, boolean initial) {
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = null;

            try {
                cursor = contentResolver.query(uri, null, null, null, null);
                if (null != cursor && cursor.moveToFirst() &&
                        uri.equals(Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES))) {
                    parseEnabledServices(cursor, initial);
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
    }

    public final void removeSavedService(String service) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(service);
        editor.apply();
    }

    /**
     * Install times are added when the InstallRecordStore holds a record. Then the first installed
     * service whose id contains "package/" supplies capabilities, event and feedback types, flags
     * and the class name after the '/', and the loop stops.
     */
    public final void addServiceDetails(@NonNull AppEvent event, @NonNull String packageName) {
        InstallRecordStore.InstallRecord installRecord = installStore.getRecord(packageName);
        if (installRecord != null) {
            event.put(EventField.LONG_ORIGINAL_INSTALL_REAL_TIME, installRecord.times.getInstallRealtime());
            event.put(EventField.LONG_ORIGINAL_INSTALL_BOOT_COUNT, installRecord.times.getInstallBootCount());
        }

        AccessibilityManager accessibilityManager = context.getAccessibilityManager();
        List<AccessibilityServiceInfo> services = accessibilityManager.getInstalledAccessibilityServiceList();
        for (AccessibilityServiceInfo service : services) {
            if (!service.getId().contains(packageName + "/")) {
                continue;
            }

            String className = service.getId().split("/")[1];

            event.put(EventField.INTEGER_CAPABILITIES, service.getCapabilities());
            event.put(EventField.INTEGER_EVENT_TYPES, service.eventTypes);
            event.put(EventField.INTEGER_FEEDBACK_TYPE, service.feedbackType);
            event.put(EventField.INTEGER_FLAGS, service.flags);
            event.put(EventField.STRING_CLASS_NAME, className);
            break;
        }
    }

    @Override
    public void onDestroy(AppContext context) {
        try {
            // Failures while unregistering are logged and reported so that teardown continues; the
            // observer is cleared either way.
            if (observer != null && resolver != null) {
                observer.unregister(resolver);
            }
        } catch (Exception ex) {
            logger4.error(tag, "Failed unregistering accessibilityContentObserver: " + ex.getMessage());
            crashReporter.report(ex);
        }

        observer = null;
    }

    @Override
    public void onServiceCreate(AppContext context) {
        // context, prefs and installStore must be set before the first query, because parsing and
        // event building use them.
        this.context = context;
        prefs = context.getPreferences("LAMBADA_ACCESSIBILITY_SERVICES_SHARED_PREFERENCES");
        installStore = InstallRecordStore.getInstance(context);
        Uri serviceSettingsUri = Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        queryServiceSettings(serviceSettingsUri, initialRead);

        // Clearing the flag before the observer is registered makes every later change a plain
        // diff instead of an initial read.
        initialRead = false;

        // Created without a Handler; onChange queries the URI it receives again.
        observer = new AccessibilityObserver(null, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        resolver = context.getContentResolver();
        observer.register(resolver);
    }

    public class AccessibilityObserver extends ContentObserver {
        public String settingName;

        public AccessibilityObserver(Handler handler) {
            super(handler);
        }

        public AccessibilityObserver(Handler handler, String settingName) {
            this(handler);
            this.settingName = settingName;
        }

        public void register(ContentResolver cr) {
            // notifyForDescendants is false, so only this exact setting URI triggers onChange.
            cr.registerContentObserver(Settings.Secure.getUriFor(settingName), false, this);
        }

        public void unregister(ContentResolver cr) {
            cr.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange, @NonNull Uri uri) {
            queryServiceSettings(uri, false);
        }
    }
}
