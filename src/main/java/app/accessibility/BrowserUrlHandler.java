/*
 * Watches the Facebook app's in-app browser for opened URLs. The package check borrows
 * SocialAppHandler's blocked (web view) set, and each new URL is either attached to
 * SocialAppHandler's last ad event when they match, or sent to the scam checker on a background
 * thread. Repeated URLs are dropped by comparing with the last URL seen, and events are throttled.
 */
package app.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.AppContext;

import boot.AppSettings;
import boot.Throttler;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialBrowserUrl;

import java.util.HashMap;

import alerts.WebBrowserAlertItem;

import browserparsers.FacebookBrowserUrlParser;

import logging.TaggedLogger;

import model.AlertEvent;

import telsafen.AdChecker;
import telsafen.ZenlaVexChecker;

import jallevia.BrowserUrlSource;

public class BrowserUrlHandler implements EventHandler {

    public final Throttler throttler;

    public final AppSettings preferences;
    public final HashMap<String, BrowserUrlSource> handlersByPackage;
    public final SocialAppHandler socialAppHandler;
    public final AdChecker eventReporter;
    public final ZenlaVexChecker webReporter;
    /**
     * Last URL reported; a detection with the same URL and type is consumed without reporting
     * again.
     */
    public LambadaSocialBrowserUrl lastUrl;
    public boolean enabled;

    public final TaggedLogger logger = TaggedLogger.getInstance();
    public final String logTag = this.logger.tagFor(this);

    public BrowserUrlHandler(@NonNull AppContext appContext, @NonNull AppSettings preferences, @NonNull SocialAppHandler socialAppHandler) {
        this.preferences = preferences;
        this.socialAppHandler = socialAppHandler;
        this.throttler = new Throttler();

        this.handlersByPackage = new HashMap<>();

        this.handlersByPackage.put("com.facebook.katana", new FacebookBrowserUrlParser());

        this.eventReporter = AdChecker.getInstance(appContext);
        this.webReporter = ZenlaVexChecker.getInstance(appContext);
    }

    @Override
    public boolean handleEvent(@NonNull AccessibilityService service, AccessibilityEvent event, AccessibilityNodeInfo source,
                               boolean isWindowsState, @NonNull String packageName, @NonNull CharSequence sourceType,
                               boolean useRawNode, boolean forceProcess) {

        final BrowserUrlSource handler = this.handlersByPackage.get(packageName);

        if (null == handler)
            return false;

        if(this.isPaused()) {
            return false;
        }

        // Unlike SocialAppHandler, forceProcess does not bypass this throttle, so polled events
        // can also be dropped here.
        if(this.throttler.isThrottled())
            return false;

        this.throttler.recordEvent();

        return this.processEvent(handler, service, event, source, isWindowsState, packageName, sourceType, useRawNode, forceProcess);
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean isPackageAllowed(@NonNull String pkg) {
        // Eligibility comes from SocialAppHandler's web view package set, refreshed by its
        // refreshBlockedPackages.
        return this.socialAppHandler.isPackageBlocked(pkg);
    }

    public boolean processEvent(@NonNull BrowserUrlSource handler, @NonNull AccessibilityService service, AccessibilityEvent event, AccessibilityNodeInfo source, boolean isWindowsState, @NonNull String packageName, @NonNull CharSequence sourceType, boolean useRawNode, boolean forceProcess) {

        final LambadaSocialBrowserUrl socialBrowserUrl = handler.detect(packageName, service, event, source, sourceType, useRawNode);
        if (null == socialBrowserUrl)
            return false;

        // Both URL and type must match for a repeat; it still returns true so no later handler
        // gets the event.
        if (this.lastUrl != null && this.lastUrl.getUrl().equals(socialBrowserUrl.getUrl()) && this.lastUrl.getPackageName().equals(socialBrowserUrl.getPackageName())){
            return true;
        }

        this.lastUrl = socialBrowserUrl;
        return this.reportUrl(socialBrowserUrl);
    }

    /**
     * Decides whether a browser URL belongs to the given ad event: the types must match, and then
     * either the ad ended less than 5 seconds before the URL's timestamp or the URL contains the
     * ad's URL.
     */
    public final boolean matchesLastUrl(@NonNull LambadaSocialBrowserUrl browserUrl, @NonNull AlertEvent adEvent) {

        if (!browserUrl.getPackageName().equals(adEvent.getEventType()))
            return false;

        if (adEvent.isFinished()) {
            // Example: URL timestamp 10000 and ad end time 7000 give 3000, under the 5000 limit,
            // so it matches; a URL stamped before the end time gives a negative difference and
            // matches too.
            long timeDiff = browserUrl.getTimestamp() - adEvent.getEndTime();
            boolean ret = timeDiff < 1000 * 5; // 5 seconds
            if (ret)
                return true;
        }

        if (null == adEvent.getAdUrl())
            return false;

        final String adUrl = adEvent.getAdUrl().getUrl().toLowerCase();
        final String currentUrl = browserUrl.getUrl().toLowerCase();
        return currentUrl.contains(adUrl);
    }

    public boolean isPaused(){
        return this.preferences.isPaused();
    }

    public final boolean reportUrl(@NonNull LambadaSocialBrowserUrl browserUrl) {

        // we match with the last event in memory
        final AlertEvent lastEvent = this.socialAppHandler.getLastEvent();
        if (null != lastEvent && this.matchesLastUrl(browserUrl, lastEvent)) {
            // On a match the URL is stored on the existing ad event and that event is submitted
            // again, so no separate web alert is raised.
            lastEvent.setBrowserUrl(browserUrl);
            this.eventReporter.submitAd(lastEvent);
        } else {

            this.logger.debug(this.logTag, "Found URL: "+browserUrl);

            // Each unmatched URL starts its own thread, keeping the scam check off the
            // accessibility callback thread.
            new Thread(() -> BrowserUrlHandler.this.webReporter.checkUrl(browserUrl, new WebBrowserAlertItem(browserUrl))).start();
        }

        // Always true, so the monitor stops dispatching once a URL has been detected, whichever
        // way it was reported.
        return true;

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }


}
