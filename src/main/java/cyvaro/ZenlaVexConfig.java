/*
 * Holds the scam alert control stage settings, read at construction from the
 * "scam_alert_control_stage" preferences with built-in defaults, and later replaced by remote JSON
 * through applyRemoteConfig. That method updates the in-memory fields, pushes values into
 * ScanResultManager and other singletons, and queues preference writes that are applied together
 * at the end. The conversation window limits live both in preferences and as a MessageWindowConfig
 * inside ScanResultManager: loadPreferences builds it from stored values, and
 * applyConversationLimits adjusts it from JSON. The package-set getters return copies, so callers
 * cannot change the stored sets.
 */
package cyvaro;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.AppContext;

import app.accessibility.MessengerHandler;
import app.accessibility.SocialAppHandler;

import app.consent.AllowPolicy;
import app.consent.ControlModeProvider;

import cloud.torranor.MessageWindowConfig;

import com.lantavia.zenlavex.service.ZenlaVexObserverLogic;

import scan.SmsScanner;

import settings.ConfigManager;

import errors.ErrorReporter;

import logging.TaggedLogger;

import rcs.RcsAppRegistry;

import zenlavex.submit.ScanResultManager;

import telsafen.ZenlaVexChecker;

import reports.ReportSender;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZenlaVexConfig {
    /**
     * Used as defaults when a preference key is absent; getStringSet can hand these shared sets
     * back unchanged, which is one reason the getters copy them.
     */
    public static final Set<String> defaultSocialApps = new HashSet<>(Arrays.asList("com.whatsapp", "com.facebook.orca", "org.telegram.messenger", "com.discord"));
    public static final Set<String> defaultAdsApps = new HashSet<>(Arrays.asList("com.facebook.katana"));
    public static final Set<String> defaultWebViewApps = new HashSet<>(Arrays.asList("com.facebook.katana"));
    public static ZenlaVexConfig instance = null;
    public final AppContext context;
    /**
     * The ReportSender singleton, which receives the remote accessibility whitelist and on/off
     * switch.
     */
    public final ReportSender statsDatabase;
    /**
     * The ScanResultManager singleton, which receives the submit flags and the message window
     * limits from both loadPreferences and applyRemoteConfig.
     */
    public final ScanResultManager minhashConfig;
    public final TaggedLogger logTagFactory = TaggedLogger.getInstance();
    public final String tag = logTagFactory.tagFor(this);
    public boolean urlMinhashEnabled;
    public long cyvaRoPeriod;
    public Set<String> enabledSocialAppsPackages;
    public Set<String> silentSocialAppsPackages;
    public Set<String> enabledAdsPackages;
    public Set<String> enabledWebViewBrowserPackages;
    /**
     * When changed remotely, it is also passed to ZenlaVexObserverLogic.updateSensorStates.
     */
    public int enabledSensorsMask;
    public boolean nrScanEnabled;
    public boolean msgEmbeddingEnabled;
    public long freeSpaceForDownload;
    public boolean accessibilityCacheClearing;
    public int maxConversationSubmits;
    /**
     * Controls getConversationMode and is mirrored into ScanResultManager through setEmailChecked.
     */
    public boolean plainSubmitEnabled;
    public int maxConversationDailySubmits;

    public ZenlaVexConfig(@NonNull AppContext context) {
        this.context = context;
        statsDatabase = ReportSender.getInstance();

        // applyRemoteConfig writes to this same preference file, so remote values are picked up
        // here on the next construction.
        SharedPreferences preferences = context.getPreferences("scam_alert_control_stage");
        cyvaRoPeriod = preferences.getLong("CONTROL_STAGE_PERIOD", 18000000L);
        enabledSensorsMask = preferences.getInt("ENABLED_SENSORS_MASK", 15);
        enabledSocialAppsPackages = preferences.getStringSet("ENABLED_SOCIAL_APPS_PACKAGES", defaultSocialApps);
        silentSocialAppsPackages = preferences.getStringSet("SILENT_SOCIAL_APPS_PACKAGES", new HashSet<String>());
        enabledAdsPackages = preferences.getStringSet("ENABLED_ADS_PACKAGES", defaultAdsApps);
        enabledWebViewBrowserPackages = preferences.getStringSet("ENABLED_WEB_VIEW_BROWSER_PACKAGES", defaultWebViewApps);
        // minhashConfig must be assigned before loadPreferences runs, because that method writes
        // flags and the risk level into it.
        minhashConfig = ScanResultManager.getInstance();

        loadPreferences(preferences);

        urlMinhashEnabled = preferences.getBoolean("ENABLE_SOCIAL_MEDIA_URL_MSG_MINHASH", true);
        nrScanEnabled = preferences.getBoolean("ENABLE_NR_SCAN", true);
        msgEmbeddingEnabled = preferences.getBoolean("ENABLE_MSG_EMBEDDING", false);
        freeSpaceForDownload = preferences.getLong("FREE_SPACE_FOR_DOWNLOAD", 10737418240L);
        accessibilityCacheClearing = preferences.getBoolean("ENABLE_ACCESSIBILITY_CACHE_CLEARING", false);
        maxConversationSubmits = preferences.getInt("MAX_CONVERSATION_SUBMITS", 5);
        maxConversationDailySubmits = preferences.getInt("MAX_CONVERSATION_DAILY_SUBMITS", 20);

        logTagFactory.debug(tag, "Initiated Scam Alert CS with mask: " + enabledSensorsMask);
    }

    @NonNull
    public static synchronized ZenlaVexConfig getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new ZenlaVexConfig(context);
        }

        return instance;
    }

    /**
     * Starts from the current MessageWindowConfig, replaces each of the five limits whose key is
     * present in the JSON, and queues that value on the shared editor. For example,
     * {"maxNrOfRemMsgs":3} changes only the evicted-message tolerance and carries the other four
     * over from the current config. When no key is present, changed stays false and the existing
     * config is kept.
     */
    public final void applyConversationLimits(@NonNull JSONObject json, @NonNull SharedPreferences.Editor editor) throws JSONException {
        MessageWindowConfig riskLevel = minhashConfig.getRiskLevel();

        int numberOfMessages     = riskLevel.getMinhashWindowMessages();
        int numberOfRemovedMsgs  = riskLevel.getEvictedMessagesTolerance();
        int maxParsedMessages    = riskLevel.getMaxSubmittedMessagesPerConversation();
        long timeToConsiderNewMs = riskLevel.getNewConversationWindowMinutes();
        int snapshotMaxMessages  = riskLevel.getSnapshotMaxMessages();
        boolean changed = false;

        if (json.has("nrOfConvMsgs")) {
            numberOfMessages = json.getInt("nrOfConvMsgs");
            editor.putInt("NUMBER_OF_CONVERSATION_MESSAGES", numberOfMessages);
            changed = true;
        }
        if (json.has("maxNrOfRemMsgs")) {
            numberOfRemovedMsgs = json.getInt("maxNrOfRemMsgs");
            editor.putInt("MAX_NUMBER_OF_REMOVED_MESSAGES", numberOfRemovedMsgs);
            changed = true;
        }
        if (json.has("maxNrOfParsedMsgs")) {
            maxParsedMessages = json.getInt("maxNrOfParsedMsgs");
            editor.putInt("MAX_NUMBER_OF_PARSED_MESSAGES", maxParsedMessages);
            changed = true;
        }
        if (json.has("timeConsiderNewConvMin")) {
            // The value read from "timeConsiderNewConvMin" is stored under the minutes key and
            // passed into copyWithWindows unchanged.
            timeToConsiderNewMs = json.getLong("timeConsiderNewConvMin");
            editor.putLong("TIME_TO_CONSIDER_NEW_CONV_MINUTES", timeToConsiderNewMs);
            changed = true;
        }
        if (json.has("maxConvSnapMsgs")) {
            snapshotMaxMessages = json.getInt("maxConvSnapMsgs");
            editor.putInt("MAX_CONVERSATION_SNAPSHOT_MESSAGES", snapshotMaxMessages);
            changed = true;
        }

        if (changed) {
            // The new config is built in two steps: copyWithWindows sets the four window values,
            // and withSnapshotMaxMessages then sets the snapshot limit.
            minhashConfig.setRiskLevel(riskLevel.copyWithWindows(numberOfMessages, numberOfRemovedMsgs, maxParsedMessages, timeToConsiderNewMs)
                    .withSnapshotMaxMessages(snapshotMaxMessages));
        }
    }

    public long getCyvaRoPeriod() {
        return cyvaRoPeriod;
    }

    @NonNull
    public AllowPolicy getConversationMode() {
        // When plain submit is off, the result is always NEVER, whatever ControlModeProvider would
        // report.
        if (!plainSubmitEnabled) {
            return AllowPolicy.NEVER;
        }
        return ControlModeProvider.getInstance().getAllowPolicy();
    }

    @NonNull
    public Set<String> getAdsPackages() {
        // Returns a fresh copy, so edits by callers never reach the stored set or the shared
        // defaults.
        return new HashSet<>(enabledAdsPackages);
    }

    public int getSensorsMask() {
        return enabledSensorsMask;
    }

    @NonNull
    public HashSet<String> getSocialAppsPackages() {
        return new HashSet<>(enabledSocialAppsPackages);
    }

    @NonNull
    public Set<String> getWebViewPackages() {
        return new HashSet<>(enabledWebViewBrowserPackages);
    }

    public long getFreeSpaceForDownload() {
        return freeSpaceForDownload;
    }

    public int getMaxConversationDailySubmits() {
        return maxConversationDailySubmits;
    }

    public int getMaxConversationSubmits() {
        return maxConversationSubmits;
    }

    public Set<String> getSilentSocialAppsPackages() {
        return new HashSet<>(silentSocialAppsPackages);
    }

    /**
     * Reads plainSubmitEnabled and the four other ScanResultManager flags from preferences, then
     * rebuilds the window limits from MessageWindowConfig.DEFAULT, overriding each value that is
     * stored. For example, if only MAX_NUMBER_OF_PARSED_MESSAGES is stored, the other four limits
     * come from DEFAULT.
     */
    public final void loadPreferences(@NonNull SharedPreferences preferences) {
        plainSubmitEnabled = preferences.getBoolean("ENABLE_CONVERSATION_PLAIN_SUBMIT", false);
        minhashConfig.setEmailChecked(plainSubmitEnabled);
        minhashConfig.setQuickScanEnabled(preferences.getBoolean("ENABLE_WHATSAPP_CONTACTS_CONTROLLER", false));
        minhashConfig.setAutoScanEnabled(preferences.getBoolean("ENABLED_WHATSAPP_MESSAGE_MINHASH", true));
        minhashConfig.setCloudScanEnabled(preferences.getBoolean("ENABLE_SOCIAL_MEDIA_CONV_MINHASH", true));
        minhashConfig.setPremiumActive(preferences.getBoolean("ADD_TO_WHATSAPP_MESSAGE_CONV_MINHASH", true));
        // Stored values override the built-in default message window settings.
        MessageWindowConfig riskLevel = MessageWindowConfig.DEFAULT;
        minhashConfig.setRiskLevel(riskLevel.copyWithWindows(
                preferences.getInt("NUMBER_OF_CONVERSATION_MESSAGES", riskLevel.getMinhashWindowMessages()),
                preferences.getInt("MAX_NUMBER_OF_REMOVED_MESSAGES", riskLevel.getEvictedMessagesTolerance()),
                preferences.getInt("MAX_NUMBER_OF_PARSED_MESSAGES", riskLevel.getMaxSubmittedMessagesPerConversation()),
                preferences.getLong("TIME_TO_CONSIDER_NEW_CONV_MINUTES", riskLevel.getNewConversationWindowMinutes())
        ).withSnapshotMaxMessages(preferences.getInt("MAX_CONVERSATION_SNAPSHOT_MESSAGES", riskLevel.getSnapshotMaxMessages())));
    }

    public boolean isMsgEmbeddingEnabled() {
        return msgEmbeddingEnabled;
    }

    public boolean isNrScanEnabled() {
        return nrScanEnabled;
    }

    public boolean isUrlMinhashEnabled() {
        return urlMinhashEnabled;
    }

    /**
     * Duplicate strings collapse into one entry, and an empty array gives an empty set.
     */
    public final HashSet<String> parseStringSet(@NonNull JSONArray jsonArray) throws JSONException {
        HashSet<String> set = new HashSet<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            set.add(jsonArray.getString(i));
        }
        return set;
    }

    /**
     * Each key is optional and handled on its own: the field or singleton is updated straight
     * away, and the matching preference write is queued on one editor that is applied only after
     * every key has been processed.
     */
    public void applyRemoteConfig(JSONObject json) {
        try {
            SharedPreferences.Editor editor = context.getPreferences("scam_alert_control_stage").edit();

            if (json.has("csPeriod")) {
                cyvaRoPeriod = json.getLong("csPeriod");
                editor.putLong("CONTROL_STAGE_PERIOD", cyvaRoPeriod);
            }

            // The accessibility whitelist and the switch under "enableAcc" go only to
            // ReportSender; nothing is written to this preference file for them.
            if (json.has("accWl")) {
                JSONArray jsonArray = json.getJSONArray("accWl");
                HashSet<String> set = parseStringSet(jsonArray);
                statsDatabase.setAccessibilityWhitelist(context, set);
            }

            if (json.has("enableAcc")) {
                boolean state = json.getBoolean("enableAcc");
                statsDatabase.setAccessibilityEnabled(context, state);
            }

            if (json.has("accCacheClear")) {
                accessibilityCacheClearing = json.getBoolean("accCacheClear");
                editor.putBoolean("ENABLE_ACCESSIBILITY_CACHE_CLEARING", accessibilityCacheClearing);
            }

            if (json.has("socialApps")) {
                JSONArray jsonArray = json.getJSONArray("socialApps");
                enabledSocialAppsPackages = parseStringSet(jsonArray);
                editor.putStringSet("ENABLED_SOCIAL_APPS_PACKAGES", enabledSocialAppsPackages);
                // Called after the field has been replaced, so the handler receives this config
                // already holding the new set.
                MessengerHandler.refreshAllowedPackages(context, this);
            }

            if (json.has("silentSocialApps")) {
                JSONArray jsonArray = json.getJSONArray("silentSocialApps");
                silentSocialAppsPackages = parseStringSet(jsonArray);
                editor.putStringSet("SILENT_SOCIAL_APPS_PACKAGES", silentSocialAppsPackages);
            }

            if (json.has("adScanApps")) {
                JSONArray jsonArray = json.getJSONArray("adScanApps");
                enabledAdsPackages = parseStringSet(jsonArray);
                editor.putStringSet("ENABLED_ADS_PACKAGES", enabledAdsPackages);
                // Ad-scan and web-view changes both go to SocialAppHandler, each through its own
                // refresh method.
                SocialAppHandler.refreshAllowedPackages(context, this);
            }

            if (json.has("wvScanApps")) {
                JSONArray jsonArray = json.getJSONArray("wvScanApps");
                enabledWebViewBrowserPackages = parseStringSet(jsonArray);
                editor.putStringSet("ENABLED_WEB_VIEW_BROWSER_PACKAGES", enabledWebViewBrowserPackages);
                SocialAppHandler.refreshBlockedPackages(context, this);
            }

            if (json.has("wipeUrlWl")) {
                // The key's presence alone triggers the clear; its value is never read.
                ZenlaVexChecker.getInstance(context).clearWhitelist();
            }

            if (json.has("sensors")) {
                enabledSensorsMask = json.getInt("sensors");
                ZenlaVexObserverLogic.getInstance(context).updateSensorStates(enabledSensorsMask);
                editor.putInt("ENABLED_SENSORS_MASK", enabledSensorsMask);
            }

            if (json.has("smsMask")) {
                // has() guarantees the key exists, and optInt returns 2047 when the value cannot
                // be read as an int. The mask is passed to SmsScanner and is not saved here.
                int smsMask = json.optInt("smsMask", 2047);
                SmsScanner.getInstance(context).setSmsMask(smsMask);
            }

            // optJSONArray returns null both when the key is missing and when the value is not an
            // array, so either case is skipped without an exception.
            JSONArray rcsArray = json.optJSONArray("rcsApps");
            if (rcsArray != null) {
                HashSet<String> rcsPackages = parseStringSet(rcsArray);
                RcsAppRegistry.getInstance().updateApps(rcsPackages);
            }

            if (json.has("chatSubmit")) {
                boolean enableWaController = json.getBoolean("chatSubmit");
                editor.putBoolean("ENABLE_WHATSAPP_CONTACTS_CONTROLLER", enableWaController);
                minhashConfig.setQuickScanEnabled(enableWaController);
            }

            if (json.has("convPlainSubmit")) {
                plainSubmitEnabled = json.getBoolean("convPlainSubmit");
                editor.putBoolean("ENABLE_CONVERSATION_PLAIN_SUBMIT", plainSubmitEnabled);
                minhashConfig.setEmailChecked(plainSubmitEnabled);
            }

            if (json.has("maxConvSubmits")) {
                maxConversationSubmits = json.getInt("maxConvSubmits");
                editor.putInt("MAX_CONVERSATION_SUBMITS", maxConversationSubmits);
            }

            if (json.has("maxConvDailySubmits")) {
                maxConversationDailySubmits = json.getInt("maxConvDailySubmits");
                editor.putInt("MAX_CONVERSATION_DAILY_SUBMITS", maxConversationDailySubmits);
            }

            if (json.has("convMinhash")) {
                boolean enableSocialMediaConvMinhash = json.getBoolean("convMinhash");
                editor.putBoolean("ENABLE_SOCIAL_MEDIA_CONV_MINHASH", enableSocialMediaConvMinhash);
                minhashConfig.setCloudScanEnabled(enableSocialMediaConvMinhash);
            }

            if (json.has("wappMsgMinhash")) {
                boolean enableWaMsgMinhash = json.getBoolean("wappMsgMinhash");
                editor.putBoolean("ENABLED_WHATSAPP_MESSAGE_MINHASH", enableWaMsgMinhash);
                minhashConfig.setAutoScanEnabled(enableWaMsgMinhash);
            }
            if (json.has("addConvMinhashToMsg")) {
                boolean enableAddToWaMsgMinhash = json.getBoolean("addConvMinhashToMsg");
                editor.putBoolean("ADD_TO_WHATSAPP_MESSAGE_CONV_MINHASH", enableAddToWaMsgMinhash);
                minhashConfig.setPremiumActive(enableAddToWaMsgMinhash);
            }

            // Shares the editor, so its preference writes are committed by the same apply call
            // below.
            applyConversationLimits(json, editor);

            if (json.has("urlMsgMinhash")) {
                urlMinhashEnabled = json.getBoolean("urlMsgMinhash");
                editor.putBoolean("ENABLE_SOCIAL_MEDIA_URL_MSG_MINHASH", urlMinhashEnabled);
            }

            if (json.has("nrScan")) {
                nrScanEnabled = json.getBoolean("nrScan");
                editor.putBoolean("ENABLE_NR_SCAN", nrScanEnabled);
            }

            if (json.has("msgEmbedding")) {
                msgEmbeddingEnabled = json.getBoolean("msgEmbedding");
                editor.putBoolean("ENABLE_MSG_EMBEDDING", msgEmbeddingEnabled);
            }

            if (json.has("freeSpaceForDownload")) {
                freeSpaceForDownload = json.getLong("freeSpaceForDownload");
                editor.putLong("FREE_SPACE_FOR_DOWNLOAD", freeSpaceForDownload);
            }

            // Reached only if no key threw; apply then commits all the queued writes together.
            editor.apply();

            // Runs after every successful update, even when "msgEmbedding" was absent, passing the
            // current value.
            ConfigManager.getInstance(context).notifyMsgEmbeddingChanged(msgEmbeddingEnabled);

        } catch (Exception e) {
            // A failure on any key stops processing. Fields and singletons updated before that
            // point keep their new values, but the queued preference writes are never applied, so
            // the stored values stay as they were.
            ErrorReporter.getInstance().report(e);
        }
    }

    public boolean isAccessibilityCacheClearing() {
        return accessibilityCacheClearing;
    }
}
