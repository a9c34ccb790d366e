/*
 * Receives accessibility window events and routes them, in a fixed order, to the messenger,
 * social-ad and browser-URL handlers. Nothing is processed until start() sets the monitoring flag
 * and loads the ignored package. A window change also schedules a WindowPoller on a Handler, which
 * every 3 seconds re-reads the active window of the current package and dispatches it with forced
 * processing. onPackageChanged keeps currentPackage up to date for the poller, and reset stops
 * monitoring, drops the poller and resets every handler.
 */
package app.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.AppContext;

import boot.AppSettings;

import java.util.ArrayList;
import java.util.List;

import errors.ErrorReporter;

import logging.TaggedLogger;

import listeners.AccessibilityEventListener;

public class AccessibilityMonitor implements AccessibilityEventListener {

    public final AppSettings preferences;
    public final MessengerHandler messageHandler;
    public final SocialAppHandler socialHandler;
    public WindowPoller poller;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that first sees a
     * window change, so the poller runs on that thread.
     */
    public Handler handler;
    public final BrowserUrlHandler browserHandler;

    /**
     * Set only in start(); until then it is empty and matches no package.
     */
    public String ignoredPackage = "";
    public boolean monitoring = false;
    /**
     * Volatile because onPackageChanged writes it while the poller reads it from its scheduled
     * runs.
     */
    public volatile String currentPackage = "";

    public final ErrorReporter errorLogger = ErrorReporter.getInstance();
    public final TaggedLogger logger = TaggedLogger.getInstance();
    public final String logTag = this.logger.tagFor(this);
    /**
     * List order is dispatch order, so the messenger handler gets the first chance at every event.
     */
    public final List<EventHandler> handlers;

    public AccessibilityMonitor(@NonNull AppContext appContext){

        this.preferences = AppSettings.getInstance();
        this.messageHandler = MessengerHandler.getInstance(appContext);
        this.socialHandler = SocialAppHandler.getInstance(appContext);
        this.browserHandler = new BrowserUrlHandler(appContext, this.preferences, this.socialHandler);

        this.handlers = new ArrayList<>();
        this.handlers.add(this.messageHandler);
        this.handlers.add(this.socialHandler);
        this.handlers.add(this.browserHandler);
    }

    @Override
    public void onWindowEvent(@NonNull AccessibilityService service, @NonNull String packageName, @NonNull String className, @NonNull AccessibilityEvent event, AccessibilityNodeInfo source, boolean windowChanged) {

        // Events before start() or after reset() are dropped.
        if (!monitoring)
            return;

        try {

            if (!this.isWatchedPackage(packageName))
                return;

            // The class name serves as the source type; raw-node parsing and forced processing
            // stay off for live events.
            this.dispatchEvent(service, event, source, windowChanged, packageName, className, false, false);

            // on window changes, keep polling the active window every 3 seconds
            if (windowChanged) {
                if (this.handler == null)
                    this.handler = new Handler();

                if (this.poller == null)
                    this.poller = new WindowPoller(service);

                // Removing the pending callback first means each window change restarts the 3
                // second delay instead of stacking several polling loops.
                this.handler.removeCallbacks(this.poller);
                this.handler.postDelayed(this.poller, 3000);
            }

        } catch (Exception e) {
            this.errorLogger.report(e);
            return;
        }
    }

    @Override
    public void onPackageChanged(@NonNull String packageName) {
        // Ignored packages leave currentPackage unchanged, so the poller keeps checking the last
        // package that was not ignored.
        if (!this.isIgnoredPackage(packageName))
            this.currentPackage = packageName;
    }

    public void reset() {
        // Clearing monitoring also ends an already posted poller, because its next run returns
        // before rescheduling itself.
        this.monitoring = false;
        this.currentPackage = "";
        this.poller = null;
        this.handler = null;

        for (EventHandler handler : this.handlers){
            handler.reset();
        }
    }

    public void start() {
        this.ignoredPackage = this.preferences.getIgnoredPackage();
        this.monitoring = true;
    }

    public final boolean isIgnoredPackage(@NonNull String pkg) {
        // A package counts as ignored if it matches the one loaded at start() or if the settings
        // flag it.
        return this.ignoredPackage.equals(pkg) || this.preferences.isPackageIgnored(pkg);
    }


    // Stops at the first enabled handler that accepts the package and consumes the event
    public final void dispatchEvent(@NonNull AccessibilityService service, AccessibilityEvent event, AccessibilityNodeInfo source,
                               boolean isWindowState, @NonNull String packageName, @NonNull CharSequence sourceType,
                               boolean useRawNode, boolean forceProcess) {
        try {

            for (EventHandler handler : this.handlers){

                if (!handler.isEnabled())
                    continue;

                if (!handler.isPackageAllowed(packageName))
                    continue;

                if (handler.handleEvent(service, event, source, isWindowState, packageName, sourceType, useRawNode, forceProcess))
                    return;
            }
        } catch (Exception e) {
            // An exception from any handler ends dispatch for this event, so handlers after it do
            // not see it.
            this.errorLogger.report(e);
        }
    }

    /**
     * Although it extends Thread, it is only posted to the Handler as a Runnable, so run()
     * executes on the Handler's thread.
     */
    public class WindowPoller extends Thread {

        public final AccessibilityService service;

        public WindowPoller(AccessibilityService service){
            this.service = service;
        }

        @Override
        public void run() {
            if (!AccessibilityMonitor.this.monitoring)
                return;

            // Polling stops for good, without rescheduling, once the current package is no longer
            // watched; a later window change starts it again.
            if (!AccessibilityMonitor.this.isWatchedPackage(AccessibilityMonitor.this.getCurrentPackage()))
                return;

            try {
                final AccessibilityNodeInfo currentSource = this.service.getRootInActiveWindow();

                if (null != currentSource) {
                    final CharSequence sourceType = currentSource.getClassName();
                    if (null != sourceType) {
                        // There is no event here, only the root node: raw-node parsing is on, and
                        // forceProcess lets the result bypass SocialAppHandler's throttle.
                        AccessibilityMonitor.this.dispatchEvent(this.service, null, currentSource, false, AccessibilityMonitor.this.getCurrentPackage(), sourceType, true, true);
                    }
                }
            }catch (Exception e) {
                AccessibilityMonitor.this.getErrorLogger().report(e);
            }

            // Rescheduling comes after the try block, so a failed poll still keeps the 3 second
            // loop going.
            AccessibilityMonitor.this.getHandler().postDelayed(this, 3000);
        }
    }

    /**
     * True if any enabled handler accepts the package; this is the same check dispatchEvent
     * applies to each handler.
     */
    public final boolean isWatchedPackage(@NonNull String pkg){
        for (EventHandler handler : this.handlers){

            if (!handler.isEnabled())
                continue;

            if (handler.isPackageAllowed(pkg))
                return true;
        }

        return false;
    }

    public void configure(boolean useProtection, boolean useInspection) {
        // Protection turns on only message scanning, while inspection turns on both the social-ad
        // and browser-URL handlers.
        this.messageHandler.setEnabled(useProtection);
        this.socialHandler.setEnabled(useInspection);
        this.browserHandler.setEnabled(useInspection);
    }

    private ErrorReporter getErrorLogger() {
        return this.errorLogger;
    }

    private String getCurrentPackage() {
        return this.currentPackage;
    }

    private Handler getHandler() {
        return this.handler;
    }
}
