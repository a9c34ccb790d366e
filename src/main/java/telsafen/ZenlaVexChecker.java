/*
 * Checks URLs found in alerts against a cloud service, then stores the results and notifies
 * observers. Alerts enter through submitAlert onto AlertCheckerQueue. Its process runs checkUrl
 * for each URL, applies SMS clustering data, optionally scans SMS recipients' numbers and notifies
 * observers. checkUrl first consults a persisted set of trusted domains and then UrlResponseCache,
 * and it serializes checks of the same URL with per-URL locks. On a connectivity loss the URL is
 * marked so the whole item is parked in pendingAlerts, and NetworkChangeListener later calls
 * flushPendingAlerts to requeue the parked items.
 */
package telsafen;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Patterns;

import androidx.annotation.NonNull;

import com.lantavia.lambada.shared.velroro.InternetConnectionException;
import com.lantavia.zenlavex.alerts.data.LambadaSMSAlert;
import com.lantavia.zenlavex.alerts.data.LambadaZenlaVex;
import com.lantavia.zenlavex.alerts.data.urls.LambadaNotificationUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaSmsUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialBrowserUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialMessageUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;
import com.lantavia.zenlavex.velroro.PhoneCheckerResponse;
import com.lantavia.zenlavex.velroro.ZenlaVexScanResponse;
import com.lantavia.zenlavex.velroro.SmsClusteringResponse;
import com.lantavia.zenlavex.velroro.UrlCheckerResponse;
import com.lantavia.zenlavex.service.ZenlaVexObserverLogic;

import alerts.SmsAlertItem;
import app.AppContext;
import app.alerts.exceptions.ExceptedUrlStore;
import app.report.LambadaUrlReport;
import boot.BaseWorkQueue;
import boot.NameValidator;
import clock.TimeProvider;
import cloudapi.CloudClient;
import cyvaro.ZenlaVexConfig;
import decision.DecisionItem;
import json2.SafeJsonObject;
import logging.TaggedLogger;
import phonecheck.PhoneRequest;
import phonecheck.PhoneRequestBase;
import recipients.SmsRecipient;
import reporting.ErrorReporter2;
import resources.R;
import zenlavex.submit.ScanResultManager;
import submission.AlertSender;
import urlreport.NotificationUrlReport;
import urlreport.SmsUrlReport;
import urlreport.SocialBrowserUrlReport;
import urlreport.SocialMessageUrlReport;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class ZenlaVexChecker {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    public static ZenlaVexChecker instance = null;
    public final CloudClient adClient;
    /**
     * One lock per URL string. Entries are created on demand and are trimmed after checks once the
     * map holds more than 100.
     */
    public final ConcurrentHashMap<String, ReentrantLock> lockByUrl = new ConcurrentHashMap<>();
    /**
     * Items that hit a connection failure, newest first, waiting for flushPendingAlerts.
     */
    public final ConcurrentLinkedDeque<DecisionItem> pendingAlerts = new ConcurrentLinkedDeque<>();
    public final ZenlaVexConfig sender;
    public final ErrorReporter2 errorReporter;
    public final AlertCheckerQueue alertWorker;
    public final ExceptedUrlStore networkMonitor;
    public final AppContext context;
    public final TaggedLogger registry;
    public final String registrationId;
    public final UrlResponseCache responseCache;
    public final AlertSender alertSender;
    /**
     * Root domains that a response reported as trusted. They are persisted under DOMAINS_SET and
     * checked before any network request.
     */
    public final CopyOnWriteArraySet<String> whitelistedDomains;

    public ZenlaVexChecker(@NonNull AppContext context, @NonNull CloudClient adClient, @NonNull ZenlaVexConfig sender,
                            @NonNull ExceptedUrlStore networkMonitor, @NonNull ScanResultManager scanResultManager,
                            @NonNull ErrorReporter2 errorReporter, @NonNull TaggedLogger registry) {
        this.context = context;
        this.adClient = adClient;
        this.sender = sender;
        this.networkMonitor = networkMonitor;
        this.errorReporter = errorReporter;
        this.registry = registry;
        this.registrationId = registry.tagFor(this);
        this.responseCache = new UrlResponseCache(context, errorReporter, registry);
        this.whitelistedDomains = new CopyOnWriteArraySet<>();
        // Loads the persisted domains off the constructing thread. isWhitelisted sees them only
        // once this thread has added them.
        new Thread() {
            @Override
            public void run() {
                SharedPreferences preferences = context.getPreferences("scam_alert_whitelisted_domains");
                whitelistedDomains.addAll(preferences.getStringSet("DOMAINS_SET", new HashSet()));
            }
        }.start();
        // The listener is registered last, so a network callback that flushes pending alerts finds
        // alertWorker already set.
        this.alertWorker = new AlertCheckerQueue(context);
        this.alertSender = new AlertSender(context, adClient, scanResultManager, errorReporter, registry);
        NetworkChangeListener.register(context, this);
    }

    /**
     * Synchronized so concurrent first calls share one checker, which gets its own cloud client.
     */
    public static synchronized ZenlaVexChecker getInstance(@NonNull AppContext context) {
        if (instance == null) {
            CloudClient adClient = CloudClient.create(context, context.getString(R.string.scamAlertServer), true);
            instance = new ZenlaVexChecker(
                    context,
                    adClient,
                    ZenlaVexConfig.getInstance(context),
                    ExceptedUrlStore.getInstance(context),
                    ScanResultManager.getInstance(),
                    ErrorReporter2.getInstance(),
                    TaggedLogger.getInstance()
            );
        }
        return instance;
    }

    // Keeps up to about 100 alerts that could not be checked, to retry them once the network is back.
    public final void addRecentAlert(@NonNull DecisionItem item) {
        // The size is checked before adding. With 101 items queued, the oldest (at the tail) is
        // dropped and the new item goes to the head, which leaves 101.
        if (pendingAlerts.size() > 100) {
            pendingAlerts.pollLast();
        }
        // The item is marked as a retry and stamped with the current time before it is queued.
        item.markRetry();
        item.setRetryTime(TimeProvider.now());
        pendingAlerts.offerFirst(item);
    }

    public void flushPendingAlerts() {
        if (pendingAlerts.isEmpty()) {
            return;
        }
        // Requeues every parked item onto the worker; the deque is then emptied in one call.
        for (DecisionItem item : pendingAlerts) {
            alertWorker.enqueue(item);
        }
        pendingAlerts.clear();
    }

    @SuppressLint("DiscouragedApi")
    public boolean checkUrl(@NonNull LambadaUrl url, @NonNull DecisionItem item) {
        // The same pattern extracts the domain here and the root domain below, so a domain stored
        // as trusted matches later lookups.
        Pattern pattern = Patterns.WEB_URL;
        String rawUrl = url.getUrl();
        String domain = NameValidator.extractDomain(pattern, rawUrl);
        if (isWhitelisted(domain)) {
            // Trusted domains get an empty response and count as no threat, with no request sent.
            url.applyResponse(UrlCheckerResponse.empty(), item);
            return false;
        }
        UrlCheckerResponse response;
        ReentrantLock urlLock;
        // Synchronized so two threads cannot each create a different lock for the same URL.
        synchronized (lockByUrl) {
            urlLock = lockByUrl.get(url.getUrl());
            if (urlLock == null) {
                urlLock = new ReentrantLock();
                lockByUrl.put(url.getUrl(), urlLock);
            }
        }
        // Another thread is already checking this URL.
        if (!urlLock.tryLock()) {
            // The caller that loses the race reports no threat and leaves the URL's status
            // unchanged.
            return false;
        }
        try {
            // The cache has already applied an unexpired cached response to url, so the threat
            // flag is read back from that response.
            if (responseCache.tryCachedResponse(url, item)) {
                return url.getResponse() != null && url.getResponse().isThreat();
            }
            try {
                response = fetchUrlResponse(context, url, item);
            } catch (InternetConnectionException e) {
                // Status 2 is what AlertCheckerQueue.process checks to park the item for a retry.
                url.setStatus(2);
                return false;
            }
            // Failed scans are neither cached nor persisted; finally still releases the lock.
            if (response.isFailed()) {
                registry.log(registrationId, "Failed URL scan");
                return response.isThreat();
            }
            // Trusted domains are remembered, so later URLs on them skip the network.
            if (response.isDomainTrusted()) {
                String rootDomain = NameValidator.extractDomain(pattern, url.getUrl());
                if (rootDomain != null) {
                    addWhitelistedDomain(rootDomain);
                }
            }
            // Excepted URLs show an empty result, but the real response is still cached and
            // persisted below.
            if (networkMonitor.isUrlExcepted(url)) {
                url.applyResponse(UrlCheckerResponse.empty(), item);
            } else {
                url.applyResponse(response, item);
            }
            // Stored under the URL string and the URL's timestamp.
            responseCache.storeResponse(url, response);

            // When hasResult is true, persistAndNotify runs first; if it fails, the shouldReport
            // path falls back to persistResult. For example, with both flags true and a missing
            // id, persistAndNotify returns false, and then persistResult also reports the missing
            // id and returns false.
            boolean hasResult = response.hasResult();
            boolean shouldReport = response.shouldReport();
            if (hasResult && !persistAndNotify(url, response, shouldReport, item.shouldIncludeGuid())) {
                hasResult = false;
            }
            if (shouldReport && !hasResult) {
                persistResult(url, response, item.shouldIncludeGuid());
            }
            return response.isThreat();
        } finally {
            // The URL lock is always released. Once more than 100 URLs have locks, this URL's
            // entry is dropped, and a later check of it creates a new lock.
            urlLock.unlock();
            if (lockByUrl.size() > 100) {
                lockByUrl.remove(url.getUrl());
            }
        }
    }

    @NonNull
    public final UrlCheckerResponse fetchUrlResponse(@NonNull AppContext context, @NonNull LambadaUrl url, @NonNull DecisionItem item) throws InternetConnectionException {
        LambadaUrlReport report = buildUrlRequest(url, item);
        if (report == null) {
            return UrlCheckerResponse.empty();
        }
        SafeJsonObject responseBody = adClient.post(ApiEndpoints.urlEndpoint, report, false);
        return UrlCheckerResponse.fromJson(responseBody);
    }

    @NonNull
    public final PhoneCheckerResponse checkPhone(@NonNull AppContext context, @NonNull SmsRecipient recipient, @NonNull DecisionItem item) throws InternetConnectionException {
        PhoneRequestBase request = buildPhoneRequest(recipient, item);
        if (request == null) {
            return new PhoneCheckerResponse();
        }
        SafeJsonObject responseBody = adClient.post(ApiEndpoints.phoneEndpoint, request, false);
        return new PhoneCheckerResponse(responseBody);
    }

    /**
     * Saves the result through alertSender without notifying. It returns false when the response
     * has no id, when the URL kind has no branch here (such as social browser URLs), or when any
     * call throws.
     */
    public final boolean persistResult(LambadaUrl url, UrlCheckerResponse response, boolean includeGuid) {
        try {
            String mongoId = response.getId();
            if (mongoId == null || mongoId.isEmpty()) {
                errorReporter.report(new NoSuchFieldException("_id"));
                return false;
            }
            if (url.isSms()) {
                // The SMS branch reports success whatever persistSms does, as long as it does not
                // throw.
                alertSender.persistSms((LambadaSmsUrl) url, mongoId, includeGuid);
                return true;
            } else if (url.isNotification()) {
                return alertSender.persistNotification((LambadaNotificationUrl) url, mongoId, includeGuid);
            } else if (url.isSocialMessage()) {
                return alertSender.persistSocialMessage((LambadaSocialMessageUrl) url, mongoId, includeGuid);
            }
        } catch (Exception e) {
            errorReporter.report(e);
        }
        return false;
    }

    /**
     * Same dispatch as persistResult, with shouldEmit passed through to the notifying variants.
     */
    public final boolean persistAndNotify(LambadaUrl url, UrlCheckerResponse response, boolean shouldEmit, boolean includeGuid) {
        try {
            String mongoId = response.getId();
            if (mongoId == null || mongoId.isEmpty()) {
                errorReporter.report(new NoSuchFieldException("_id"));
                return false;
            }
            if (url.isSms()) {
                alertSender.persistAndNotifySms((LambadaSmsUrl) url, mongoId, shouldEmit, includeGuid);
                return true;
            } else if (url.isNotification()) {
                return alertSender.persistAndNotifyNotification((LambadaNotificationUrl) url, mongoId, shouldEmit, includeGuid);
            } else if (url.isSocialMessage()) {
                return alertSender.persistAndNotifySocialMessage((LambadaSocialMessageUrl) url, mongoId, shouldEmit, includeGuid);
            }
        } catch (Exception e) {
            errorReporter.report(e);
        }
        return false;
    }

    /**
     * Inner work queue, so process can reach the checker's fields and methods. Items come from
     * submitAlert and flushPendingAlerts.
     */
    public class AlertCheckerQueue extends BaseWorkQueue<DecisionItem> {
        public AlertCheckerQueue(@NonNull AppContext c) {
            super(c, "AlertChecker", false, 10000, 300);
        }

        @Override
        public void process(AppContext context, DecisionItem item) {
            LambadaSMSAlert smsAlert;
            LambadaZenlaVex alert = item.getAlert();
            boolean hadScam = false;
            // hadScam ORs in each checkUrl result. An exception on one URL is reported, and the
            // loop moves on to the next URL.
            for (LambadaUrl url : item.getUrls()) {
                try {
                    hadScam |= ZenlaVexChecker.this.checkUrl(url, item);
                } catch (Exception e) {
                    ZenlaVexChecker.this.errorReporter.report(e);
                }
                // Type 0 alerts are cast to the SMS alert type, so this branch applies only to
                // them.
                if (alert.getType() == 0) {
                    // No connection: keep the alert to retry when the network is available.
                    if (2 == url.getStatus()) {
                        ZenlaVexChecker.this.addRecentAlert(item);
                        // Returns at the first unreachable URL. Later URLs, recipient scanning and
                        // the observer notification are all skipped until the item is retried.
                        return;
                    } else {
                        smsAlert = (LambadaSMSAlert) alert;
                        applyClusteringResponse(smsAlert, url);
                    }
                }
            }
            // Recipient phone scanning runs only when config enables it, and only for SMS items
            // with direction 1.
            if (ZenlaVexChecker.this.sender.isNrScanEnabled() && (item instanceof SmsAlertItem)) {
                SmsAlertItem smsItem = (SmsAlertItem) item;
                if (smsItem.getSms().getDirection() == 1) {
                    for (SmsRecipient recipient : smsItem.getRecipients()) {
                        try {
                            ZenlaVexChecker.this.scanAlertSource(recipient, smsItem);
                        } catch (Exception e2) {
                            ErrorReporter2.getInstance().report(e2);
                        }
                    }
                }
            }
            // Observers get the alert only when a URL check returned a threat. checkUrl
            // returns false for trusted domains and when another thread holds the URL lock.
            if (hadScam) {
                ZenlaVexObserverLogic.notifyZenlaVex(item.getAlert());
            }
        }

        public final void applyClusteringResponse(@NonNull LambadaSMSAlert alert, @NonNull LambadaUrl url) {
            // Keeps the first clustering response found, so later URLs cannot overwrite it. Only
            // URLs with status 0 and a stored response are used.
            if (!alert.hasClusteringResponse()) {
                if (url.getStatus() == 0) {
                    UrlCheckerResponse urlResponse = url.getResponse();
                    if (urlResponse != null) {
                        SmsClusteringResponse clusterResponse = urlResponse.getClusteringResponse();
                        if (clusterResponse != null) {
                            alert.setClusteringResponse(clusterResponse);
                        }
                    }
                }
            }
        }
    }

    public void submitAlert(@NonNull DecisionItem item) {
        alertWorker.enqueue(item);
    }

    public final PhoneRequestBase buildPhoneRequest(@NonNull SmsRecipient recipient, @NonNull DecisionItem item) {
        // Only SMS items carry the message a phone request needs; other items yield null.
        if (item instanceof SmsAlertItem) {
            SmsAlertItem smsItem = (SmsAlertItem) item;
            return new PhoneRequest(context, recipient, smsItem.getSms(), smsItem.shouldIncludeGuid());
        }
        return null;
    }

    public final LambadaUrlReport buildUrlRequest(@NonNull LambadaUrl url, @NonNull DecisionItem item) {
        boolean includeGuid = item.shouldIncludeGuid();
        // The checks run in a fixed order, and each match casts url to the matching subtype, so
        // the is-methods must agree with the concrete class.
        if (url.isSocialMessage()) {
            return new SocialMessageUrlReport(context, (LambadaSocialMessageUrl) url, includeGuid);
        }
        if (url.isSms()) {
            return new SmsUrlReport(context, (LambadaSmsUrl) url, includeGuid, item.getReportExtras());
        }
        if (url.isNotification()) {
            return new NotificationUrlReport(context, (LambadaNotificationUrl) url, includeGuid);
        }
        if (url.isSocialBrowser()) {
            return new SocialBrowserUrlReport(context, (LambadaSocialBrowserUrl) url, includeGuid);
        }
        // Unknown kinds are reported and return null, which fetchUrlResponse turns into an empty
        // response.
        errorReporter.report(new IllegalArgumentException("Unknown source"));
        return null;
    }

    public final void scanAlertSource(@NonNull SmsRecipient recipient, @NonNull DecisionItem item) {
        ZenlaVexScanResponse scanResponse;
        try {
            scanResponse = checkPhone(context, recipient, item);
        } catch (InternetConnectionException e) {
            // Connection errors end the scan quietly, with no retry.
            return;
        }
        scanResponse.isFailed();
    }

    public boolean isWhitelisted(String domain) {
        return whitelistedDomains.contains(domain);
    }

    public void addWhitelistedDomain(@NonNull String domain) {
        // Above 1000 entries the whole set is emptied before adding, so it restarts at one domain.
        // The stored copy is rewritten on every call.
        if (whitelistedDomains.size() > 1000) {
            whitelistedDomains.clear();
        }
        whitelistedDomains.add(domain);
        SharedPreferences.Editor editor = context.getPreferences("scam_alert_whitelisted_domains").edit();
        editor.putStringSet("DOMAINS_SET", whitelistedDomains);
        editor.apply();
    }

    public void clearWhitelist() {
        // Empties both the in-memory set and the stored copy.
        whitelistedDomains.clear();
        SharedPreferences.Editor editor = context.getPreferences("scam_alert_whitelisted_domains").edit();
        editor.remove("DOMAINS_SET");
        editor.apply();
    }
}
