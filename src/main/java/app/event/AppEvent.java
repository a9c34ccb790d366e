/*
 * Models one app-related event whose data lives in two JSON objects: a fixed set of keys kept at
 * the top level and every other key in extras, with put choosing the object by key. Constructors
 * record wall-clock time, elapsed realtime, boot time and a UUID. When a package name is given,
 * they then pull install details, cached clean-state data, foreground history, permission state,
 * screen state and call state from shared singleton monitors and registries. Each expensive
 * collection step has its own lock and flag, so once it completes it is not repeated. toJson
 * merges both objects with the base fields, and hashing and comparison use the content without the
 * time keys.
 */
package app.event;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.lantavia.lambada.cs.CleanState;

import boot.AppSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.AppContext;
import app.cache.CacheManager2;
import app.calls.CallScreeningManager;
import app.monitor.AccessibilityServiceMonitor;
import app.monitor.DefaultLauncherMonitor;
import app.monitor.DeviceAdminMonitor;
import app.monitor.OverlayPermissionMonitor;
import app.screen.ScreenStateMonitor;
import app.history.HistoryRecorder;
import reporting.ErrorReporter2;
import mivorio.InstallRecordStore;
import logging.TaggedLogger;
import ref.Reference;
import time.SyncedTimestamp;
import time.TimestampPair;
import packages.PackageId;
import packages.PackageRecord;
import packages.PackageRegistry;
import packages.PackageSignature;
import packages.CacheEntry;
import foreground.ForegroundMonitor;

/**
 * Models a generic event in the app
 * Extras contain additional metadata, depending on the event type
 */
public class AppEvent {
    // -------------------------------------------------------------------------------------
    // Static members
    // -------------------------------------------------------------------------------------
    public static ErrorReporter2 logger;
    public static TaggedLogger tagFactory;
    public static final String tag;
    /**
     * put stores keys listed here in topLevel and every other key in extras, so adding a key here
     * changes where that value appears in the output of toJson.
     */
    public static final Set<String> topLevelKeys;
    /**
     * Filled lazily by getInstallHistory and shared by every event instance.
     */
    public static InstallRecordStore installHistory = null;

    static {
        logger = ErrorReporter2.getInstance();
        tagFactory = TaggedLogger.getInstance();
        // tagFactory must already be assigned above, because the tag is derived from it.
        tag = tagFactory.getTag(AppEvent.class);
        // keys stored at the top level of the event; all other keys go into the extras
        topLevelKeys = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                // General info
                EventField.INTEGER_ID.getExtraName(),
                EventField.LONG_TIMESTAMP.getExtraName(),
                EventField.LONG_REAL_TIME.getExtraName(),
                EventField.LONG_BOOT.getExtraName(),
                // Android package info
                EventField.STRING_PACKAGE_NAME.getExtraName(),
                EventField.ARRAY_POSSIBLE_PACKAGE_NAMES.getExtraName(),
                EventField.BOOLEAN_SYSTEM_APP.getExtraName(),
                // Sync
                EventField.BOOLEAN_INIT_STATE.getExtraName(),
                // Install info
                EventField.STRING_INSTALL_SOURCE.getExtraName(),
                EventField.STRING_INSTALL_SOURCE_MD5.getExtraName(),
                EventField.LONG_INSTALL_TIME.getExtraName(),
                EventField.LONG_UPDATE_TIME.getExtraName(),
                // Install package verification
                EventField.BOOLEAN_APP_WHITELISTED.getExtraName(),
                EventField.STRING_MD5.getExtraName(),
                EventField.STRING_DEX_MD5.getExtraName(),
                EventField.ARRAY_CERTIFICATES.getExtraName(),
                // Package name conflicts (multiple detected)
                EventField.BOOLEAN_APP_PKN_CONFLICT.getExtraName()
            )
        ));

    }


    // -------------------------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------------------------
    @NonNull
    public final EventType type;

    /**
     * Written to the output by toJson, but left out of the default hash and of toComparableJson.
     */
    public long timestamp; //millis

    /**
     * Elapsed realtime in millis; isWithinTimeWindow and collectTimeSinceForeground only compare
     * it with other realtime values.
     */
    public long realTime; //millis
    /**
     * Holds -1 when currentBootTime failed to read it; equals compares it.
     */
    public long bootTime;
    /**
     * Initial-state events skip collectData, the screen state and the call state in the
     * constructor, and collectTimeSinceForeground ignores them.
     */
    public boolean initState = false;

    /**
     * Content stored under the top level keys.
     */
    @NonNull
    public final JSONObject topLevel;

    /**
     * A collection of all extras associated with this event
     * NOTE: an event should NOT have the same key in both extras and topLevel
     */
    @NonNull
    public final JSONObject extras;


    /**
     * Mirror of the package name entry; put keeps it in sync whenever that key is written.
     */
    public String packageName;
    /**
     * Mirror of the md5 entry, set by put.
     */
    public String md5;

    /**
     * Set by resolvePackageName once it has processed a list of possible package names.
     */
    public boolean packageNameLoaded = false;
    public final Object packageLock = new Object();

    /**
     * Set only after the clean-state step has run, so a later call to collectInstallInfo can retry
     * if an earlier call stopped before that step.
     */
    public boolean installCollected = false;
    public final Object installLock = new Object();

    /**
     * Set only when every step of collectData completed without throwing.
     */
    public boolean dataCollected = false;
    public final Object collectLock = new Object();

    @NonNull
    public final String uuid;





    // -------------------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------------------
    /**
     * @param eventType  the type of the event
     * @param pkgName    the package related to this event
     * @param timestamps the event timestamp and real time
     */
    public AppEvent(@NonNull EventType eventType, String pkgName, @NonNull TimestampPair timestamps) {
        // Unpacks the pair into millis and delegates with initState false.
        this(eventType, pkgName, timestamps.getSynced().getMillis(), timestamps.getElapsed().getMillis());
    }

    /**
     * Warning: using this constructor will create a new timestamp (long) and a new uuid
     *
     * @param eventType  the type of the event
     * @param pkgName    the package related to this event
     */
    public AppEvent(@NonNull EventType eventType, String pkgName) {
        // Both times are sampled while this constructor runs, so they describe when the object was
        // built, not when the underlying event happened.
        this(eventType, pkgName, false,
            (new SyncedTimestamp()).getMillis(),
            SystemClock.elapsedRealtime()
        );
    }

    public AppEvent(@NonNull EventType eventType, String pkgName, boolean inInitState) {
        this(eventType, pkgName, inInitState,
            (new SyncedTimestamp()).getMillis(),
            SystemClock.elapsedRealtime()
        );
    }

    /**
     * Warning: using this constructor creates a new UUID
     *
     * @param eventType the type of the event
     * @param pkgName   the package related to this event
     * @param tsMillis  the event timestamp to be used
     */
    public AppEvent(@NonNull EventType eventType, String pkgName, long tsMillis, long realTime) {
        this(eventType, pkgName, false, tsMillis, realTime);
    }

    /**
     * Warning: using this constructor creates a new UUID
     *
     * @param eventType   the type of the event
     * @param pkgName     the package related to this event
     * @param inInitState an initial event
     * @param tsMillis    the event timestamp to be used
     */
    public AppEvent(@NonNull EventType eventType, String pkgName, boolean inInitState, long tsMillis, long realTime) {
        // Uses the global AppContext and the current boot time. The random UUID only appears in
        // toJson output and is not stored in topLevel or extras, so hashCode and equals ignore it.
        this(eventType, pkgName, inInitState, tsMillis, realTime, AppContext.requireInstance(),
            UUID.randomUUID().toString(), currentBootTime()
        );
    }


    /**
     * Constructor
     *
     * @param eventType    the type of the event
     * @param pkgName      the package related to this event
     * @param inInitState  an initial event
     * @param timeStamp    the event timestamp to be used
     * @param context      AppContext
     * @param uuid         string
     */
    public AppEvent(@NonNull EventType eventType, String pkgName, boolean inInitState, long timeStamp, long realTime,
                    @NonNull AppContext context, @NonNull String uuid, long bootTime) {
        // The @NonNull annotation does not check anything at runtime, so this explicit check
        // rejects a null type before any field is set.
        if (eventType == null) {
            throw new NullPointerException();
        }

        // Both JSON objects must exist before the put calls below write into them.
        topLevel = new JSONObject();
        extras = new JSONObject();
        type = eventType;
        //put extra params
        timestamp = timeStamp;
        this.realTime = realTime;
        this.uuid = uuid;
        this.bootTime = bootTime;
        initState = inInitState;

        // The package name is stored first, because collectInstallInfo and collectData read it
        // back through getPackageName. With a null package, only the call state is collected.
        if (pkgName != null) {
            packageName = pkgName;
            put(EventField.STRING_PACKAGE_NAME, packageName);
            // Install info is gathered even for initial-state events, while per-package data and
            // screen state are gathered only for live events.
            collectInstallInfo(context);
            if (!inInitState) {
                collectData(context);
                collectScreenState();
            }
        }

        if (!inInitState) {
            // Call state does not depend on a package, so it is collected for every non-initial
            // event.
            collectCallState();
        }
    }

    /**
     * Any exception from the settings lookup is reported and turned into -1, so building an event
     * never fails here.
     */
    public static long currentBootTime() {
        long bootTime;
        try {
            bootTime = AppSettings.getInstance().getBootTime();
        } catch (Exception e) {
            bootTime = -1;
            logger.report(e);
        }
        return bootTime;
    }

    public final void collectDeviceAdmin(@NonNull PackageId packageId) {
        // Stores the monitor's current device-admin state for this package.
        put(EventField.BOOLEAN_HAS_DEVICE_ADMIN_ENABLED, DeviceAdminMonitor.getInstance().isCurrentlyEnabled(packageId.toString()));
    }

    public final void collectOverlayPermission(@NonNull PackageId packageId) {
        put(EventField.BOOLEAN_HAS_OVERLAY_PERM_ENABLED, OverlayPermissionMonitor.getInstance().isOverlayAllowed(packageId));
    }

    /**
     * Collect install data for the associated package
     * WARNING: takes a while to run
     *
     * @param context - app context
     */
    public void collectInstallInfo(@NonNull AppContext context) {
        // The lock and flag ensure that concurrent or repeated calls do the lookups at most once
        // after a successful run.
        synchronized (installLock) {
            if (installCollected) {
                return; //already collected
            }
            // Goes through getPackageName, which may first pick a name from the possible-names
            // list.
            String pkgName = getPackageName();
            if (pkgName == null || "".equals(pkgName)) {
                return;
            }
            PackageId packageId = new PackageId(pkgName);

            // notFound becomes true when either the registry or the PackageManager does not know
            // the package; it controls both error suppression and whether the clean-state step
            // runs.
            boolean notFound = false;
            PackageSignature sourceHash = null;
            PackageId installSource = null;

            try {
                PackageRegistry registry = PackageRegistry.getInstance(context);
                PackageRecord rec = registry.findRecord(packageId);
                if (rec == null) {
                    notFound = true;
                } else {
                    // The install source is itself a package id; the signature from its own
                    // registry record becomes the source hash.
                    installSource = rec.getInstallSource();
                    if (installSource != null) {
                        sourceHash = getInstallSourceHash(registry, installSource);
                    }
                }

                // put ignores null values, so an unknown source leaves the key absent instead of
                // storing a JSON null.
                put(EventField.STRING_INSTALL_SOURCE, installSource != null ? installSource.toString() : null);
                put(EventField.STRING_INSTALL_SOURCE_MD5, sourceHash != null ? sourceHash.toString() : null);

                // With flags 0, this throws NameNotFoundException for a package that is not
                // installed. That skips the version and time keys, but the source keys above are
                // already written.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
                long installTime = packageInfo.firstInstallTime;
                long updateTime = packageInfo.lastUpdateTime;
                int versionCode = packageInfo.versionCode;
                String versionName = packageInfo.versionName;

                put(EventField.LONG_INSTALL_TIME, installTime);
                put(EventField.LONG_UPDATE_TIME, updateTime);
                put(EventField.INTEGER_VER_CODE, versionCode);
                put(EventField.STRING_VER_NAME, versionName);

            } catch (Exception e) {
                // if the package has been removed at this point, don't report the error
                // for the event types where a missing package is expected
                if (e instanceof PackageManager.NameNotFoundException) {
                    notFound = true;
                }

                // Reports the failure unless the package is missing for an uninstall event, for an
                // infected-scan event, or for a notification-access event on the one hard-coded
                // package id. For example, an uninstall event for a removed package gets
                // NameNotFoundException, notFound becomes true, and nothing is reported.
                if (!(notFound && EventType.LMB_GLOBAL_APP_UNINSTALL.equals(getType()))
                    && !(notFound && EventType.LMB_FALX_INFECTED_SCAN.equals(getType()))
                    && !(notFound && EventType.LMB_PERM_NOTIFICATION_ACCESS.equals(getType())
                    && packageId.equals(new PackageId("com.samsung.android.app.ledbackcover")))
                ) {
                    logger.report(e);
                }
            }

            try {
                // Clean-state data is read when the package was found, or for uninstall events
                // where it is expected to be gone. Otherwise installCollected stays false and a
                // later call retries.
                if (!notFound || EventType.LMB_GLOBAL_APP_UNINSTALL.equals(getType())) {
                    // add the cached clean state data
                    CacheEntry entry = CleanState.getInstance(context).getEntry(pkgName, false);
                    if (entry != null) {
                        if (entry.isWhitelisted()) {
                            put(EventField.BOOLEAN_APP_WHITELISTED, Boolean.TRUE);
                        }
                        if (entry.md5 != null) {
                            put(EventField.STRING_MD5, entry.md5);
                        }
                        if (entry.dexMd5 != null) {
                            put(EventField.STRING_DEX_MD5, entry.dexMd5);
                        }
                        if (entry.certs != null) {
                            // The certificates are stored as a JSON array under a top-level key.
                            put(EventField.ARRAY_CERTIFICATES, new JSONArray(entry.certs));
                        }
                    }

                    put(EventField.BOOLEAN_SYSTEM_APP, AppSettings.getInstance().isSystemApp(pkgName));
                    // The flag is set only after every put, so a JSONException thrown in this
                    // block leaves the step retryable.
                    installCollected = true;
                }
            } catch (JSONException e) {
                logger.report(e);
            }
        }
    }


    // ---------------------------------------
    // Public methods
    // ---------------------------------------
    public boolean sameContentAs(@NonNull AppContext context, AppEvent other) {
        // Identity shortcut; it also avoids building the JSON twice for the same object.
        if (this == other) {
            return true;
        }

        if (other == null) {
            return false;
        }

        // compares the content without the time keys
        return AppSettings
            .getInstance()
            .sameJson(toComparableJson(context), other.toComparableJson(context));
    }

    /**
     * Computes a hash code for this event
     *
     * @param ignoredKeys keys to leave out; the default ignored keys are used when null
     * @return hash
     */
    public int computeHash(Set<String> ignoredKeys) {
        // A null argument means use the default ignored keys, which are timestamp and real time.
        Set<String> finalKeys = ignoredKeys;
        if (finalKeys == null) {
            // default values to ignore
            finalKeys = new HashSet<>(getIgnoredKeys());
        }
        // Polynomial hash with multiplier 29. For example, type id 5 and initState false give
        // 29*1+5=34, then 29*34+0=986. Each included value then adds its hash after another
        // multiply by 29, and int overflow wraps silently.
        int number = 1;
        final int SHIFTING_PRIME = 29;

        // these are the base fields for every event
        number = SHIFTING_PRIME * number + this.type.getIntId();
        number = SHIFTING_PRIME * number + (initState ? 1 : 0);


        // The result depends on the order that keys() yields, so it relies on that order being
        // stable for equal content.
        Iterator<String> iter = this.topLevel.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (finalKeys.contains(key)) {
                continue;
            }

            try {
                number = SHIFTING_PRIME * number + this.topLevel.get(key).hashCode();
            } catch (JSONException e) {
                // A failed read still multiplies, so the later keys keep their positions in the
                // sum.
                number = SHIFTING_PRIME * number;
                logger.report(e);
            }
        }

        Iterator<String> iter2 = this.extras.keys();
        while (iter2.hasNext()) {
            String key = iter2.next();
            try {
                if (finalKeys.contains(key)) {
                    continue;
                }
                number = SHIFTING_PRIME * number + this.extras.get(key).hashCode();
            } catch (JSONException e) {
                number = SHIFTING_PRIME * number;
                logger.report(e);
            }
        }
        return number;
    }

    public final InstallRecordStore getInstallHistory() {
        // Creates the shared store on first use from the global AppContext; later calls from any
        // instance reuse it.
        if (installHistory == null) {
            installHistory = InstallRecordStore.getInstance(AppContext.requireInstance());
        }
        return installHistory;
    }

    /**
     * default set to ignore for hashCode calculation and similar comparisons
     *
     * @return ignored keys
     */
    @NonNull
    public HashSet<String> getIgnoredKeys() {
        // Returns a new set on each call, so callers may change it freely.
        HashSet<String> finalKeys = new HashSet<>();
        finalKeys.add(EventField.LONG_TIMESTAMP.getExtraName());
        finalKeys.add(EventField.LONG_REAL_TIME.getExtraName());
        return finalKeys;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AppEvent appEvent = (AppEvent) o;

        if (initState != appEvent.initState) {
            return false;
        }

        if (bootTime != appEvent.bootTime) {
            return false;
        }

        // these are the base fields for every event

        if (!(type == appEvent.type)) {
            return false;
        }

        // at this point, the base info is the same

        // -> compare the specific properties
        if (!(topLevel.toString().equals(appEvent.topLevel.toString())
            && extras.toString().equals(appEvent.extras.toString()))) {
            return false;
        }
        return Objects.equals(packageName, appEvent.packageName) &&
            Objects.equals(md5, appEvent.md5);
    }

    public final JSONObject toComparableJson(@NonNull AppContext context) {
        // Works on the copy that toJson returns, so removing keys here leaves this event
        // unchanged.
        JSONObject json = toJson(context);
        // ignore timestamp & real time -> we only care about the event data
        json.remove(EventField.LONG_TIMESTAMP.getExtraName());
        json.remove(EventField.LONG_REAL_TIME.getExtraName());
        return json;
    }


    // ---------------------------------------
    // Getters & setters & mutators
    // ---------------------------------------

    /**
     * @return The type of this event
     */
    @NonNull
    public EventType getType() {
        return type;
    }

    /**
     * Return internal structure as a JSON object
     *
     * @param context - app context
     * @return builded json
     */
    public JSONObject toJson(@NonNull AppContext context) {
        // Resolves the package first, so a name picked from the possible-names list appears in the
        // output.
        resolvePackageName();
        JSONObject json;
        try {
            // copy the top level content, so that the stored object is not changed
            json = new JSONObject(this.topLevel.toString());
            json.put(EventField.JSON_EXTRAS.getExtraName(), this.extras);
            // These base fields are written after the copy, so they override any same-named key
            // stored in topLevel.
            json.put(EventField.INTEGER_ID.getExtraName(), this.getType().getIntId()) ;
            json.put(EventField.LONG_TIMESTAMP.getExtraName(), this.timestamp);
            json.put(EventField.LONG_REAL_TIME.getExtraName(), this.realTime);
            json.put(EventField.LONG_BOOT.getExtraName(), this.bootTime);
            json.put(EventField.STRING_UUID.getExtraName(), this.uuid);
            // The init flag is written only when true, so non-initial events have no such key.
            if (this.initState) {
                json.put(EventField.BOOLEAN_INIT_STATE.getExtraName(), true);
            }
        } catch (JSONException exception) {
            // this should never happen
            throw new IllegalStateException("invalid json??", exception);
        }

        return json;
    }


    @Override
    public int hashCode() {
        // Uses the same default ignored keys as computeHash(null).
        return computeHash(getIgnoredKeys());
    }

    public String getMd5() {
        return md5;
    }

    public final PackageSignature getInstallSourceHash(@NonNull PackageRegistry registry, @NonNull PackageId packageId) {
        // Returns the signature from the record for the given id. It returns null when there is no
        // record, or when the lookup throws, which is reported.
        try {
            PackageRecord rec = registry.findRecord(packageId);
            //get the hash and return
            if (rec != null) {
                return rec.getSignature();
            }
        } catch (Exception e) {
            logger.report(e);
        }
        return null;
    }

    public String getPackageName() {
        resolvePackageName();
        return this.packageName;
    }

    @NonNull
    public String getPreviousForegroundPackage() {
        // Returns an empty string when collectPreviousForeground stored nothing.
        return this.extras.optString(EventField.STRING_PREVIOUS_FOREGROUND_PACKAGE_NAME.getExtraName(), "");
    }

    public long getRealTime() {
        return this.realTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isInitState() {
        return this.initState;
    }

    /**
     * has it been installed from the Play Store? (helper)
     *
     * @return true or false
     */
    public boolean isFromPlayStore() {
        // Applies only to update events; the check compares integer ids rather than enum identity.
        if (this.type.getIntId() != EventType.LMB_GLOBAL_APP_UPDATE.getIntId()) {
            return false;
        }

        String source;
        try {
            // Reads the literal "source" key from extras, not the install-source key. getString
            // throws when the key is missing, which gives false.
            source = this.extras.getString("source");
        } catch (JSONException e) {
            return false;
        }
        return "com.android.vending".equals(source);

    }

    /**
     * is system app check? (helper)
     *
     * @return true or false
     */
    public boolean isInstalledPackage() {
        // True only for update events with a known package that AppSettings reports as a system
        // app.
        if (this.type.getIntId() != EventType.LMB_GLOBAL_APP_UPDATE.getIntId()) {
            return false;
        }
        if (this.packageName == null) {
            return false;
        }

        return AppSettings.getInstance().isSystemApp(this.packageName);
    }

    /**
     * checks if the event was located in the specified time window
     *
     * @param other  another AppEvent
     * @param window time window
     * @return true or false
     */
    public boolean isWithinTimeWindow(AppEvent other, long window) {
        // Inclusive absolute difference. For example, realtimes 10000 and 12500 with window 3000
        // give 2500 <= 3000, so the result is true; other must not be null.
        return Math.abs(this.realTime - other.getRealTime()) <= window;
    }


    @NonNull
    public AppEvent putRef(@NonNull EventField key, Reference ref) {
        // A null reference becomes null, which put ignores.
        return this.put(key, ref != null ? ref.toString() : null);
    }


    @NonNull
    public AppEvent put(@NonNull EventField key, Object value) {
        // Null values are skipped entirely; they never remove a value already stored under the
        // key.
        if (value != null) {

            // sanity checks: report a type mismatch, but still store the value
            if (!key.valueMatchesType(value)) {
                // A type mismatch is only reported; the value is still stored below.
                IllegalArgumentException e = new IllegalArgumentException(key.name());
                logger.report(e);
            }

            String extraKey = key.getExtraName();

            try {
                if (topLevelKeys.contains(extraKey)) {
                    this.topLevel.put(extraKey, value);
                } else {
                    this.extras.put(extraKey, value);
                }
                // specific extra features
                if (EventField.STRING_PACKAGE_NAME == key) {
                    this.packageName = (String) value;
                }
                if (EventField.STRING_MD5 == key) {
                    this.md5 = (String) value;
                }
            } catch (JSONException e) {
                logger.report(e);
            }
        }

        return this;
    }


    public final void collectCallState() {
        try {
            Set<String> callIds = CallScreeningManager.getInstance().getCallIds();
            // A null or empty set of call ids means not during a call; the flag is stored as a
            // boolean either way.
            boolean hasIds = callIds != null && !callIds.isEmpty();
            put(EventField.BOOLEAN_DURING_CALL, hasIds);
        } catch (Exception e) {
            logger.report(e);
        }
    }


    public final void resolvePackageName() {
        synchronized (this.packageLock) {
            // Acts only when the possible-names list exists and no primary name is set. With
            // ["a","b"] it sets the package to "a" and also the conflict flag. With an empty list
            // it sets nothing but still marks the names as loaded.
            if (!this.packageNameLoaded) {
                // ... maybe we didn't get a primary package name
                if (this.topLevel.has(EventField.ARRAY_POSSIBLE_PACKAGE_NAMES.getExtraName())
                    && !this.topLevel.has(EventField.STRING_PACKAGE_NAME.getExtraName())) {
                    try {
                        JSONArray packageNames = this.topLevel.getJSONArray(EventField.ARRAY_POSSIBLE_PACKAGE_NAMES
                            .getExtraName());
                        int length = packageNames.length();
                        // ... set it to be the first one available
                        if (length > 0) {
                            // Through put, this lands in topLevel and also updates the packageName
                            // field.
                            this.put(EventField.STRING_PACKAGE_NAME, packageNames.getString(0));
                            if (length > 1) {
                                this.put(EventField.BOOLEAN_APP_PKN_CONFLICT, Boolean.TRUE);
                            }
                        }
                        // in any case, set loaded to true
                        this.packageNameLoaded = true;
                    } catch (JSONException e) {
                        logger.report(e);
                    }
                }
            }
        }
    }

    /**
     * @param id package id
     */
    public void collectPreviousForeground(@NonNull PackageId id) {
        // Returns early without storing anything when the monitor has no state for this package.
        ForegroundMonitor.ForegroundState prevForeground = ForegroundMonitor.getInstance().findByPackage(id.toString());
        if (prevForeground == null) {
            return;
        }
        String prevPackageName = prevForeground.getPackageName();
        Long prevTime = prevForeground.getRealTime();

        String prevPackageMD5 = null;
        JSONArray prevPackageCert = null;

        // Hash and certificates are looked up only for packages that are not system apps, not
        // ignored and not the default launcher.
        AppSettings settings = AppSettings.getInstance();
        // only non-system, non-ignored and non-default-launcher packages get additional info
        if (!settings.isSystemApp(prevPackageName) &&
            (prevPackageName != null) &&
            !settings.isIgnoredPackage(prevPackageName) &&
            !DefaultLauncherMonitor.getInstance().isDefaultLauncher(prevPackageName)) {
            CacheManager2 cacheManager = CacheManager2.getInstance(AppContext.requireInstance());
            CacheEntry entry = cacheManager.getEntry(prevPackageName, false);
            if (entry != null) {
                prevPackageMD5 = entry.md5;
                if (entry.certs != null) {
                    prevPackageCert = new JSONArray();
                    for (String cert : entry.certs) {
                        prevPackageCert.put(cert);
                    }
                }
            }
        }

        // put skips null values, so for excluded packages only the name and realtime are stored.
        put(EventField.STRING_PREVIOUS_FOREGROUND_PACKAGE_NAME, prevPackageName);
        put(EventField.STRING_PREVIOUS_FOREGROUND_PACKAGE_MD5, prevPackageMD5);
        put(EventField.ARRAY_PREVIOUS_FOREGROUND_PACKAGE_CERT, prevPackageCert);
        put(EventField.LONG_PREVIOUS_FOREGROUND_PACKAGE_REAL_TIME, prevTime);
    }

    /**
     * @param context c
     */
    public final void collectData(@NonNull AppContext context) {

        // Steps run in the order below. If any of them throws, the rest are skipped and
        // dataCollected stays false, so a later call reruns every step and overwrites the keys
        // already written.
        synchronized (this.collectLock) {
            if (this.dataCollected) {
                return; //already collected
            }

            String pkgName = getPackageName();
            if (pkgName == null || "".equals(pkgName)) {
                return;
            }

            PackageId packageId = new PackageId(pkgName);
            try {
                collectOriginalInstallRealTime(packageId);
                collectOriginalInstallBootCount(packageId);
                collectFirstRunTime(packageId);
                collectPreviousForeground(packageId);
                collectNotifDismiss(packageId);
                collectAccessibility(packageId);
                collectDeviceAdmin(packageId);
                collectOverlayPermission(packageId);


                this.dataCollected = true;
            } catch (Exception e) {
                logger.report(e);
            }
        }
    }

    public final void collectScreenState() {
        // Takes the monitor from the global AppContext, not from a context argument.
        ScreenStateMonitor monitor = ScreenStateMonitor.getInstance(AppContext.requireInstance());

        boolean isScreenOnAndUnlocked = monitor.isScreenOnAndUnlocked();
        try {
            put(EventField.BOOLEAN_IS_SCREEN_ON, isScreenOnAndUnlocked);
            // durations above one minute are ignored
            long screenOn = 1000 * 60;
            // When the screen is on and unlocked, the screen-off duration is stored as the time
            // since unlock; otherwise the screen-on duration is stored as the time since screen
            // off. For example, 45000 is stored and 90000 is omitted.
            if (isScreenOnAndUnlocked) {
                Long duration = monitor.getScreenOffDuration();
                if (duration != null && duration <= screenOn) {
                    put(EventField.LONG_TIME_SINCE_UNLOCK, duration);
                }
            } else {
                Long duration = monitor.getScreenOnDuration();
                if (duration != null && duration <= screenOn) {
                    put(EventField.LONG_TIME_SINCE_SCREEN_OFF, duration);
                }
            }
        } catch (Exception e) {
            logger.report(e);
        }
    }

    public final void collectNotifDismiss(@NonNull PackageId packageId) {
        HistoryRecorder recorder = HistoryRecorder.getInstance();
        Long lastDismissTime = recorder.getLastDismissTime(packageId.toString());
        if (lastDismissTime != null) {
            // The value is stored only when it is at most 60000; a larger value or a null leaves
            // the key absent.
            long popup = 1000 * 60;
            if (lastDismissTime <= popup) {
                put(EventField.LONG_TIME_SINCE_NOTIF_DISMISS, lastDismissTime);
            }
        }
    }

    /**
     * Stores the time since the current foreground app entered the foreground,
     * if it is still this event's package
     */
    public void collectTimeSinceForeground() {
        ForegroundMonitor monitor = ForegroundMonitor.getInstance();
        ForegroundMonitor.ForegroundState currentForeground = monitor.getCurrent();
        // Applies only to live events whose package is the current foreground package. For
        // example, an event realtime of 50000 and a foreground entry at 42000 store 8000.
        if (currentForeground != null && !initState && currentForeground.getPackageName().equals(packageName)) {
            long sinceForeground = (this.realTime - currentForeground.getRealTime());
            put(EventField.LONG_TIME_SINCE_CURRENT_APP_ENTERED_FOREGROUND, sinceForeground);
        }
    }

    /**
     * @param packageId package id
     */
    public final void collectFirstRunTime(@NonNull PackageId packageId) {
        // The registry comes from the global AppContext; nothing is stored when the package has no
        // record.
        PackageRegistry registry = PackageRegistry.getInstance(AppContext.requireInstance());
        PackageRecord record = registry.findRecord(packageId);
        if (record != null) {
            put(EventField.LONG_FIRST_RUN_TIME, record.getFirstRunTime());
        }
    }

    /**
     * @param packageId package id
     */
    public final void collectOriginalInstallBootCount(@NonNull PackageId packageId) {
        // Both install-record collectors share the lazily created store from getInstallHistory;
        // nothing is stored when there is no record.
        InstallRecordStore.InstallRecord originalInstall = getInstallHistory().getRecord(packageId.toString());
        if (originalInstall != null) {
            put(EventField.LONG_ORIGINAL_INSTALL_BOOT_COUNT, originalInstall.times.getInstallBootCount());
        }
    }

    /**
     * @param packageId package id
     */
    public final void collectOriginalInstallRealTime(@NonNull PackageId packageId) {
        InstallRecordStore.InstallRecord originalInstall = getInstallHistory().getRecord(packageId.toString());
        if (originalInstall != null) {
            put(EventField.LONG_ORIGINAL_INSTALL_REAL_TIME, originalInstall.times.getInstallRealtime());
        }
    }

    /**
     * @param packageId package id
     */
    public final void collectAccessibility(@NonNull PackageId packageId) {
        // Stores the monitor's current accessibility state for this package.
        put(EventField.BOOLEAN_HAS_ACCESSIBILITY_ENABLED, AccessibilityServiceMonitor.getInstance().isServiceEnabled(packageId.toString()));
    }


}
