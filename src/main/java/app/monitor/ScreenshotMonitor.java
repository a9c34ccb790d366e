/*
 * Detects new screenshot files from file-system events and reports them as LMB_FS_SCREENSHOT
 * events. register refreshes configuration from ControlStageConfig and starts watching through
 * FileSystemMonitor. Each event then flows through onFileSystemEvent to processEvent, which
 * filters by event code 700, extension, directory suffix, repeated path and the rate limiter
 * before dispatching. Configuration keeps its previous value whenever the store returns null,
 * starting from the built-in defaults. The running flag makes start and stop idempotent.
 */
package app.monitor;

import android.Manifest;
import android.os.Build;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import boot.Throttler;
import control.ControlStageConfig;
import reporting.ErrorReporter2;
import filesystem.FileSystemEvent;
import filesystem.FileSystemHelper;
import filesystem.FileSystemListener;
import foreground.ForegroundMonitor;
import logging.TaggedLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ScreenshotMonitor extends AbstractNotificationListener implements FileSystemListener {
    public static ScreenshotMonitor instance;
    public static String[] permissions;

    public static final Set<String> imageExtensions;
    public static final Set<String> screenshotDirs;

    static {
        // Storage permission depends on API level: READ_EXTERNAL_STORAGE below Android 11 (R),
        // MANAGE_EXTERNAL_STORAGE from R on; the chosen array is passed to the superclass
        // constructor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        else {
            permissions = new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE};
        }

        // Defaults are lowercase with a leading dot; processEvent compares event.getExtension() by
        // exact set membership, so configured values must use the same form.
        imageExtensions = new HashSet<>(Arrays.asList(
                ".png", ".jpg", ".jpeg", ".webp", ".gif"
        ));

        // Matched as suffixes of a file's parent path, so they apply under any mount point.
        screenshotDirs = new HashSet<>(Arrays.asList(
                "/DCIM/Screenshots/",
                "/Pictures/Screenshots/"
        ));
    }

    public final AppContext context;
    public final ErrorReporter2 errorReporter;
    public final TaggedLogger logger;
    public final ControlStageConfig settingsStore;
    public final ForegroundMonitor foregroundMonitor;

    /**
     * A one-entry memory of the last path that got past the directory filter, used to drop an
     * immediate repeat.
     */
    public String lastFilePath;

    @NonNull
    public Set<String> monitoredExtensions;
    @NonNull
    public Set<String> monitoredDirectories;
    /**
     * Mirrors the interval rateLimiter was built with; refreshConfig compares against it to decide
     * whether to rebuild the limiter.
     */
    public long debounceMs;
    @NonNull public Throttler rateLimiter;

    /**
     * Captured when monitoring starts and sent with every event.
     */
    public String mountPoint;
    public boolean running = false;

    /**
     * Any exception from the store or a restart is reported rather than thrown. If the getters
     * fail, no field has changed yet.
     */
    private synchronized void refreshConfig(@NonNull AppContext context) {
        try {
            Set<String> newExtensions = settingsStore.getSsMonitoredExtensions();
            Set<String> newDirectories = settingsStore.getSsMonitoredPaths();
            Long newDebounceMs = settingsStore.getSsRateLimitMs();

            if (newExtensions == null) {
                newExtensions = monitoredExtensions;
            }

            if (newDirectories == null) {
                newDirectories = monitoredDirectories;
            }

            long ms;
            if (newDebounceMs != null) {
                ms = newDebounceMs;
            }
            else {
                ms = debounceMs;
            }

            // Set equality is by content, so a reordered but identical set from the store does not
            // count as a change.
            boolean extensionsChanged = !monitoredExtensions.equals(newExtensions);

            monitoredExtensions = newExtensions;
            monitoredDirectories = newDirectories;

            // A rebuilt RateLimiter starts with no recorded events, so changing the debounce also
            // clears the current limit window.
            if (ms != debounceMs) {
                debounceMs = ms;
                rateLimiter = new Throttler(debounceMs);
            }

            // Only an extension change restarts watching; directory and debounce changes take
            // effect on the next event without a restart.
            if (extensionsChanged) {
                restartMonitoring(context);
            }

        } catch (Exception e) {
            errorReporter.report(e);
        }
    }

    @NonNull
    public static synchronized ScreenshotMonitor getInstance() {
        if (instance == null) {
            // Requires an AppContext to exist already when the first instance is created.
            AppContext context = AppContext.requireInstance();
            instance = new ScreenshotMonitor(context, TaggedLogger.getInstance(),
                    ErrorReporter2.getInstance(),
                    ControlStageConfig.getInstance(context),
                    ForegroundMonitor.getInstance());
        }
        return instance;
    }

    @Override
    @NonNull
    public Set<String> getMonitoredFileExtensions() {
        // Returns a copy, so callers cannot alter the live set.
        return new HashSet<>(monitoredExtensions);
    }

    /**
     * Example: "/storage/emulated/0/DCIM/Screenshots/a.png" gives dirPath
     * "/storage/emulated/0/DCIM/Screenshots/", which ends with "/DCIM/Screenshots/", so that entry
     * is returned. A path with no '/' returns null. If several entries match, the first in set
     * iteration order wins.
     */
    public final String findMatchingDirectory(String filePath) {
        if (filePath == null) {
            return null;
        }

        int lastSlash = filePath.lastIndexOf('/');
        if (lastSlash < 0) {
            return null;
        }

        String dirPath = filePath.substring(0, lastSlash + 1);

        for (String dir : monitoredDirectories) {
            // dirPath always ends in '/', so an entry without the trailing slash could never
            // match. The slash also stops "/DCIM/Screenshots" from matching a
            // ".../DCIM/ScreenshotsOld/" directory.
            String normalizedDir = dir.endsWith("/") ? dir : dir + "/";
            if (dirPath.endsWith(normalizedDir)) {
                return normalizedDir;
            }
        }

        return null;
    }

    private synchronized void restartMonitoring(@NonNull AppContext context) {
        // Does nothing before register has started watching, so a configuration refresh alone
        // never starts monitoring.
        if (!running) {
            return;
        }
        stopMonitoring();
        startMonitoring(context);
    }

    private synchronized void startMonitoring(@NonNull AppContext context) {
        if (running) {
            return;
        }
        startWatching(context);
        // The mount point is read only after watching has started.
        mountPoint = getMountPoint();
        running = true;
    }

    private synchronized void stopMonitoring() {
        if (!running) {
            return;
        }
        stopWatching();
        running = false;
    }

    public ScreenshotMonitor(@NonNull AppContext context,
                             @NonNull TaggedLogger logger,
                             @NonNull ErrorReporter2 errorReporter,
                             @NonNull ControlStageConfig settingsStore,
                             @NonNull ForegroundMonitor foregroundMonitor) {
        super(new HashSet<EventType>(Collections.singletonList(EventType.LMB_FS_SCREENSHOT)), permissions);

        this.context = context;
        this.errorReporter = errorReporter;
        this.logger = logger;
        this.settingsStore = settingsStore;
        this.foregroundMonitor = foregroundMonitor;

        monitoredExtensions = imageExtensions;
        monitoredDirectories = screenshotDirs;
        // 300000 ms is a five-minute minimum gap between dispatched screenshot events.
        debounceMs = 300000L;
        rateLimiter = new Throttler(300000L);

        setEnabledForced();
    }

    @Override
    public void disableCreate() {
        // Whenever disableCreate is invoked, it re-reads configuration from the store.
        refreshConfig(context);
    }

    public AppEvent createEvent(@NonNull EventType eventType) {
        return new AppEvent(eventType, null);
    }

    public void startWatching(AppContext context) {
        FileSystemHelper.startMonitoring(this, context);
    }

    public void stopWatching() {
        FileSystemHelper.stopMonitoring(this);
    }

    public String getMountPoint() {
        return FileSystemHelper.getMountPoint();
    }

    @Override
    @NonNull
    public Set<Integer> getMonitoredEventTypes() {
        // The only file-event code this listener asks for; processEvent checks the code again for
        // each event.
        return new HashSet<>(Collections.singletonList(700));
    }

    public AppEvent processEvent(@NonNull FileSystemEvent event) {
        if (event.getType() != 700) {
            return null;
        }

        final String extension = event.getExtension();
        if (extension == null || !monitoredExtensions.contains(extension)) {
            return null;
        }

        final String filePath = event.getPath();

        String matchedDirectory = findMatchingDirectory(filePath);
        if (matchedDirectory == null) {
            return null;
        }

        // Only the immediately preceding path is compared: A, A drops the second, but A, B, A
        // reports the third.
        if (filePath.equals(lastFilePath)) {
            return null;
        }

        // Recorded before the rate check, so a path dropped by the limiter is still remembered and
        // its repeat is ignored too.
        lastFilePath = filePath;

        if (rateLimiter.isThrottled()) {
            return null;
        }

        // Recorded only for events that are about to be dispatched, so filtered files never extend
        // the limit window.
        rateLimiter.recordEvent();

        final AppEvent appEvent = createEvent(EventType.LMB_FS_SCREENSHOT)
                .put(EventField.STRING_MOUNT_POINT, mountPoint)
                .put(EventField.STRING_FILE_PATH, matchedDirectory)
                .put(EventField.STRING_FILE_EXTENSION, extension)
                .put(EventField.STRING_FOREGROUND_PACKAGE, foregroundMonitor.getForegroundPackage())
                .put(EventField.INTEGER_FILE_EVENT, event.getType());

        dispatch(appEvent);
        // Callers get the dispatched event, or null whenever a filter dropped it.
        return appEvent;
    }

    @Override
    public void onDestroy(AppContext context) {
        stopMonitoring();
    }

    @Override
    public void onCreate(AppContext context) {
        try {
            // Configuration is refreshed before starting, so the first watch uses the stored
            // extensions. Failures are reported instead of propagated.
            refreshConfig(context);
            startMonitoring(context);
        } catch (Exception e) {
            errorReporter.report(e);
        }
    }

    @Override
    public void onFileSystemEvent(@NonNull FileSystemEvent event) {
        processEvent(event);
    }
}
