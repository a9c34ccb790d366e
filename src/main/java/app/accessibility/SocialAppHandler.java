/*
 * Detects ads in a fixed set of social apps from accessibility events and reports them to the ad
 * checker. One shared instance keeps the allowed (ads) and blocked (web view) package sets, which
 * the refresh methods replace in place under a static lock. Events pass through a per-package
 * detector, a pause check, a throttle and then deduplication against the last reported event.
 * BrowserUrlHandler reads lastEvent and the blocked set, so both are shared state.
 */
package app.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.AppContext;
import app.counts.FacebookAdDetector;
import app.counts.InstagramParser;
import app.counts.TikTokParser;

import boot.AppSettings;
import boot.Throttler;

import cyvaro.ZenlaVexConfig;

import java.util.HashMap;
import java.util.Set;

import logging.TaggedLogger;

import model.AlertEvent;

import parsing.SocialLabels;

import errors.ErrorReporter;

import telsafen.AdChecker;

public class SocialAppHandler implements EventHandler {

    /**
     * Created lazily by the synchronized getInstance and then reused for the life of the process.
     */
    public static SocialAppHandler instance;

    public final TaggedLogger logger;
    public final AppSettings preferences;
    public final AdChecker eventReporter;
    public final String logTag;
    public final Set<String> allowedPackages;
    /**
     * Filled from the web view packages, and used only through isPackageBlocked, which
     * BrowserUrlHandler calls as its own package check.
     */
    public final Set<String> blockedPackages;
    public final Throttler throttler;
    public boolean enabled;
    public boolean cacheClearingEnabled;
    /**
     * Last ad event accepted by process; it is used for deduplication and for forwarding clicks,
     * and BrowserUrlHandler reads it to attach browser URLs.
     */
    public AlertEvent lastEvent;
    public final HashMap<String, SocialLabels> handlersByPackage;
    /**
     * elapsedRealtime in milliseconds of the last cache clear; starting at 0 lets the first clear
     * through once the device has been up for a minute.
     */
    public long lastClearTime = 0;

    /**
     * Static, so it guards both package sets for every instance together with the static refresh
     * methods.
     */
    public static final Object lock = new Object();

    public SocialAppHandler(@NonNull AdChecker eventReporter, @NonNull Throttler throttler,
                             @NonNull ZenlaVexConfig config, @NonNull AppSettings preferences, @NonNull TaggedLogger logger){
        this.logger = logger;
        this.logTag = this.logger.tagFor(this);

        this.allowedPackages = config.getAdsPackages();
        this.blockedPackages = config.getWebViewPackages();
        this.cacheClearingEnabled = config.isAccessibilityCacheClearing();

        this.handlersByPackage = new HashMap<>();

        // The package name alone picks the detector; packages without an entry are rejected in
        // handleEvent.
        this.handlersByPackage.put("com.facebook.katana", new FacebookAdDetector());
        this.handlersByPackage.put("com.instagram.android", new InstagramParser());
        this.handlersByPackage.put("com.zhiliaoapp.musically", new TikTokParser());

        this.preferences = preferences;
        this.eventReporter = eventReporter;
        this.throttler = throttler;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * the argument.
     */
    public static synchronized SocialAppHandler getInstance(@NonNull AppContext config){

        if (null == instance)
            instance = new SocialAppHandler(AdChecker.getInstance(config), new Throttler(),
                    ZenlaVexConfig.getInstance(config), AppSettings.getInstance(), TaggedLogger.getInstance());

        return instance;
    }

    public static void refreshAllowedPackages(@NonNull AppContext config, @NonNull ZenlaVexConfig controlConfig){
        Set<String> allowedPackages = controlConfig.getAdsPackages();
        // The final set is cleared and refilled rather than replaced, so readers holding the set
        // see the new contents; the new contents are read before taking the lock.
        synchronized (lock){
            getInstance(config).allowedPackages.clear();
            getInstance(config).allowedPackages.addAll(allowedPackages);
        }
    }

    public static void refreshBlockedPackages(@NonNull AppContext config, @NonNull ZenlaVexConfig controlConfig){
        Set<String> blockedPackages = controlConfig.getWebViewPackages();
        synchronized (lock) {
            getInstance(config).blockedPackages.clear();
            getInstance(config).blockedPackages.addAll(blockedPackages);
        }
    }


    @Override
    public boolean handleEvent(@NonNull AccessibilityService service, AccessibilityEvent event, AccessibilityNodeInfo source,
                               final boolean isWindowState, @NonNull String packageName, @NonNull CharSequence sourceType,
                               final boolean useRawNode, boolean forceProcess) {

        final SocialLabels handler = this.handlersByPackage.get(packageName);

        // Returning false lets the monitor offer the event to the next handler.
        if (null == handler)
            return false;

        // Clicks reach the last event before the pause and throttle checks, so they are forwarded
        // even when detection is skipped.
        if (null != this.lastEvent && null != event && this.isClickEvent(event))
            lastEvent.onAccessibilityEvent(event);

        if(this.isPaused()) {
            this.maybeClearCache(service);
            return false;
        }

        // forceProcess, set by the window poller, bypasses the throttle, but the event is still
        // recorded so it counts toward later throttling.
        if(this.throttler.isThrottled() && !forceProcess)
            return false;

        this.throttler.recordEvent();

        try {
            return this.process(handler, service, event, source, isWindowState, packageName, sourceType, useRawNode, forceProcess);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }

        return false;
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isPackageAllowed(@NonNull String pkg) {
        synchronized (lock) {
            return this.allowedPackages.contains(pkg);
        }
    }

    // Clears the accessibility cache at most once per minute, on API 33+ only
    public synchronized void maybeClearCache(@NonNull AccessibilityService service) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (!this.cacheClearingEnabled) return;

        long now = SystemClock.elapsedRealtime();
        if (now - this.lastClearTime < 60 * 1000) return;

        try {
            service.clearCache();
        }catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }

        // The timestamp is updated even when clearCache throws, so a failing clear is also retried
        // at most once a minute.
        this.lastClearTime = now;
    }

    public boolean process(@NonNull SocialLabels handler, @NonNull AccessibilityService service, AccessibilityEvent event,
                                     AccessibilityNodeInfo source, final boolean isWindowState, @NonNull String packageName,
                                     @NonNull CharSequence sourceType, final boolean useRawNode, boolean forceProcess) {
        final AlertEvent adEvent = handler.detect(packageName, service, event, source, sourceType, useRawNode);
        // No detection gives false, letting another handler try the event.
        if (null == adEvent)
            return false;

        // A window-state change forgets the previous event, so the same ad seen again after a
        // screen change is reported again.
        if (isWindowState)
            this.lastEvent = null;

        // When the new detection is the same ad, it absorbs the previous event's data; if the
        // merged result equals the previous event nothing new was learned, so true is returned
        // without resubmitting.
        if (this.lastEvent != null && adEvent.isSameAs(this.lastEvent)) {

            adEvent.mergeFrom(this.lastEvent);
            if (adEvent.equals(this.lastEvent)) {
                return true;
            }
        }

        this.lastEvent = adEvent;

        return this.dispatchResult(adEvent);
    }

    public final void onResult(@NonNull AlertEvent event){
    }

    public AlertEvent getLastEvent() {
        return this.lastEvent;
    }

    public boolean isClickEvent(@NonNull AccessibilityEvent event) {
        return event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isPaused() {
        return this.preferences.isPaused();
    }

    /**
     * onResult is an empty final hook; every dispatched event goes to the ad checker and counts as
     * handled.
     */
    public final boolean dispatchResult(@NonNull AlertEvent adEvent) {
        this.onResult(adEvent);

        this.eventReporter.submitAd(adEvent);
        return true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPackageBlocked(@NonNull String pkg) {
        synchronized (lock) {
            return this.blockedPackages.contains(pkg);
        }
    }

}
