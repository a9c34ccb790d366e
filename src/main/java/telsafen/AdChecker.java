/*
 * Debounces ads that are reported for checking. Each ad taken off the work queue becomes the
 * pending ad, and a five-second timeout for it is posted on a dedicated handler thread. When that
 * timeout fires for the still-pending ad, or a different ad replaces it, the pending ad is posted
 * to the cloud ad endpoint. Observers get an ad alert unless the response is failed or clean. The
 * queue path (process) and the handler path (onTimeout) both read and change pendingAd and
 * pendingTimeout, so both hold lock while doing so.
 */
package telsafen;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.lantavia.lambada.shared.velroro.InternetConnectionException;
import com.lantavia.zenlavex.alerts.data.LambadaAdAlert;
import com.lantavia.zenlavex.velroro.AdCheckerResponse;
import com.lantavia.zenlavex.service.ZenlaVexObserverLogic;

import adcheck.AdRequest;
import app.AppContext;
import boot.BaseWorkQueue;
import cloudapi.CloudClient;
import json2.SafeJsonObject;
import logging.TaggedLogger;
import model.AlertEvent;
import reporting.ErrorReporter2;
import resources.R;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AdChecker extends BaseWorkQueue<AlertEvent> {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    public static AdChecker instance = null;
    public final CloudClient adClient;
    public final Handler handler;
    public final Lock lock;
    public final String registrationId;
    public final ErrorReporter2 errorReporter;
    public final TaggedLogger registry;

    /**
     * Ad waiting to be checked; every run of performCheck leaves it null.
     */
    public AlertEvent pendingAd;
    /**
     * Timeout currently posted on handler for pendingAd, or null. It is kept so it can be removed
     * when a newer ad arrives.
     */
    public Runnable pendingTimeout;

    public AdChecker(@NonNull AppContext context, @NonNull CloudClient cloudClient,
                     @NonNull Handler handler, @NonNull ErrorReporter2 errorReporter,
                     @NonNull TaggedLogger registry) {
        super(context, "AdChecker", false, 100, 300);
        this.adClient = cloudClient;
        this.handler = handler;
        this.lock = new ReentrantLock();
        this.errorReporter = errorReporter;
        this.registry = registry;
        this.registrationId = registry.tagFor(this);
    }

    /**
     * Synchronized so concurrent first calls build only one checker. The first call also starts
     * the handler thread that delivers all timeouts, and nothing here ever quits it.
     */
    public static synchronized AdChecker getInstance(@NonNull AppContext context) {
        if (instance == null) {
            HandlerThread adCheckerThread = new HandlerThread("LAMBADA_AD_CHECK_HANDLER_THREAD");
            adCheckerThread.start();
            Handler adCheckerHandler = new Handler(adCheckerThread.getLooper());
            CloudClient adClient = CloudClient.create(context, context.getString(R.string.scamAlertServer), true);
            instance = new AdChecker(
                    context,
                    adClient,
                    adCheckerHandler,
                    ErrorReporter2.getInstance(),
                    TaggedLogger.getInstance()
            );
        }
        return instance;
    }

    /**
     * Returns whatever the base queue's enqueue reports; the ad reaches process later through the
     * base queue.
     */
    public boolean enqueueAdCheck(@NonNull AlertEvent ad) {
        return super.enqueue(ad);
    }

    @Override
    public void process(@NonNull AppContext context, @NonNull AlertEvent work) {
        // Taken because onTimeout runs on the handler thread and reads and clears the same pending
        // state.
        lock.lock();
        try {
            replaceCurrentAd(work);
        } finally {
            lock.unlock();
        }
    }

    // A different ad gets the previous one checked right away; the new one waits for its timeout.
    public final void replaceCurrentAd(@NonNull AlertEvent newAd) {
        // Removed first so the old ad's timer cannot fire after that ad has been replaced and
        // checked here.
        cancelPendingTimeout();
        // isSameAs decides what counts as a repeat. The same ad arriving again only restarts its
        // wait: three reports 2 s apart are checked once, about 5 s after the last one.
        if (pendingAd != null && !newAd.isSameAs(pendingAd)) {
            // Runs the network request on the calling thread while lock is held, before pendingAd
            // is overwritten.
            performCheck();
        }
        pendingAd = newAd;
        scheduleTimeout(newAd);
    }

    public final void scheduleTimeout(@NonNull AlertEvent adToTimeout) {
        // Keeps at most one timeout posted at a time.
        cancelPendingTimeout();
        pendingTimeout = new AdCheckTimeout(this, adToTimeout);
        // Delay in milliseconds before the pending ad is checked.
        handler.postDelayed(pendingTimeout, 5000L);
    }

    public final void cancelPendingTimeout() {
        if (pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
    }

    /**
     * Called from AdCheckTimeout.run on the handler thread.
     */
    public void onTimeout(@NonNull Runnable timeoutCallback, @NonNull AlertEvent currentAd) {
        lock.lock();
        try {
            // Stale timeouts do nothing: if the ad was already checked (pendingAd is null) or was
            // replaced, no request is sent.
            if (currentAd.equals(pendingAd)) {
                performCheck();
                // Clears the field only if this callback is still the posted one, so a newer
                // timeout scheduled in between stays cancellable.
                if (timeoutCallback.equals(pendingTimeout)) {
                    pendingTimeout = null;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Both shown callers hold lock. Whether the request fails, comes back clean or produces an
     * alert, pendingAd ends up null.
     */
    public void performCheck() {
        AlertEvent currentAd = pendingAd;
        if (currentAd == null) {
            // Reached when nothing is pending; the exception only marks the case for the reporter,
            // and no request is sent.
            errorReporter.report(new NullPointerException());
            return;
        }
        AdCheckerResponse response;
        try {
            response = fetchResponse(context, currentAd);
        } catch (InternetConnectionException e) {
            pendingAd = null;
            return;
        }
        if (response == null || response.isFailed()) {
            pendingAd = null;
            return;
        }
        if (response.isClean()) {
            pendingAd = null;
            return;
        }
        LambadaAdAlert alert = new LambadaAdAlert(pendingAd);
        alert.setResponse(response);
        // Only responses that are neither failed nor clean reach observers.
        ZenlaVexObserverLogic.notifyAdAlert(alert);
        pendingAd = null;
    }

    /**
     * Builds the request body from the ad and posts it to the ad endpoint. performCheck treats a
     * null parsed result as a failure.
     */
    public AdCheckerResponse fetchResponse(@NonNull AppContext context, @NonNull AlertEvent ad) throws InternetConnectionException {
        AdRequest request = createRequest(ad);
        SafeJsonObject responseBody = adClient.post(ApiEndpoints.adEndpoint, request, true);
        return AdCheckerResponse.fromJson(responseBody);
    }

    public AdRequest createRequest(@NonNull AlertEvent ad) {
        return new AdRequest(ad);
    }

    public void submitAd(@NonNull AlertEvent ad) {
        enqueueAdCheck(ad);
    }

    /**
     * Timeout task that carries the ad it was scheduled for, so onTimeout can tell whether that ad
     * is still the pending one.
     */
    public static class AdCheckTimeout implements Runnable {
        public final AdChecker owner;
        public final AlertEvent ad;

        public AdCheckTimeout(@NonNull AdChecker owner, @NonNull AlertEvent adToTimeout) {
            this.owner = owner;
            this.ad = adToTimeout;
        }

        @Override
        public void run() {
            owner.onTimeout(this, ad);
        }
    }
}
