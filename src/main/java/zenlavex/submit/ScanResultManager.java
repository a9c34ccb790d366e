/*
 * Keeps one ChatReport per chat name and decides, from the chat's kind and the enabled scan modes,
 * whether its messages get submitted. getOrCreateResult is the entry point. A new chat gets a
 * report through createResult, while an existing one is refreshed and, if still a fresh
 * conversation, run through handleScanResult. Both paths use needsAttention as the gate,
 * applyResult to fill the report, notifyCloud to enqueue the report on ContactSubmitTask and
 * autoScan to enqueue individual messages. The feature flags and riskLevel are plain fields read
 * and written under the instance lock.
 */
package zenlavex.submit;

import androidx.annotation.NonNull;

import app.AppContext;
import app.accessibility2.WhatsAppNode;
import app.consent.ControlModeProvider;
import app.metadata.MetadataOptions;
import chat.draft.MessageDraft;
import chat.history.ChatReport;
import chat.history.WhatsAppFile;
import cloud.torranor.MessageWindowConfig;
import logging.TaggedLogger;
import time.SyncedTimestamp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ScanResultManager {

    public static ScanResultManager instance;

    /**
     * Keyed by chat name. This class only adds entries and never removes them.
     */
    public final ConcurrentHashMap<String, ChatReport> resultsById = new ConcurrentHashMap<>();
    public final ContactSubmitTask listener;
    public final TaggedLogger logger;
    public final ControlModeProvider scanner;
    public final String logTag;
    /**
     * The report for the chat last passed to getOrCreateResult.
     */
    public ChatReport currentResult = null;
    public boolean quickScanEnabled = false;
    public boolean cloudScanEnabled = false;
    public boolean autoScanEnabled = false;
    public boolean premiumActive = false;
    public boolean emailChecked = false;
    /**
     * Handed to each report through setSettings, and supplies the new-conversation window that
     * isStale uses.
     */
    public MessageWindowConfig riskLevel = MessageWindowConfig.DEFAULT;

    public ScanResultManager(@NonNull ContactSubmitTask listener, @NonNull TaggedLogger logger, @NonNull ControlModeProvider scanner) {
        this.listener = listener;
        this.logger = logger;
        this.scanner = scanner;
        this.logTag = logger.getTag(ScanResultManager.class);
    }

    public static synchronized ScanResultManager getInstance() {
        if (instance == null) {
            instance = new ScanResultManager(
                    new ContactSubmitTask(AppContext.requireInstance()),
                    TaggedLogger.getInstance(),
                    ControlModeProvider.getInstance()
            );
        }
        return instance;
    }

    /**
     * Returns true only when the report needs attention, at least one of cloud, auto or premium is
     * on, addAll accepted at least one item and the hash limit is not reached. With every mode off
     * the report is reset, and when the hash limit is hit its texts are cleared.
     */
    public final boolean applyResult(@NonNull ChatReport result, @NonNull List<WhatsAppNode> rawList) {
        collectSources(rawList);

        if (!needsAttention(result)) {
            return false;
        }

        if (!isCloudScanEnabled() && !isAutoScanEnabled() && !isPremiumActive()) {
            result.resetAll();
            return false;
        }

        result.setSettings(riskLevel);
        submitPendingItems(result, rawList);

        // The boolean passed to addAll is true when cloud scan or premium is on. A zero count
        // means nothing was added.
        if (result.addAll(rawList, isCloudScanEnabled() || isPremiumActive()) == 0) {
            return false;
        }

        if (result.isHashLimitReached()) {
            result.clearTexts();
            return false;
        }

        return true;
    }

    /**
     * A fresh conversation qualifies when it is with a phone number or a business account, or is a
     * group started by a non-contact that holds no contact. For example, a new group with
     * byNonContact true and containsContact false qualifies, but the same group with
     * containsContact true does not.
     */
    public static boolean needsAttention(@NonNull ChatReport result) {
        return result.isNewConversation() &&
                (result.isPhoneNumber() ||
                        result.isBusinessAccount() ||
                        (result.isGroup() && result.getByNonContact() && !result.isContainsContact()));
    }

    /**
     * Gathers the non-null sender info from each node and skips nodes that have none.
     */
    public static List<WhatsAppFile> collectSources(@NonNull List<WhatsAppNode> items) {
        ArrayList<WhatsAppFile> details = new ArrayList<>();
        for (WhatsAppNode item : items) {
            WhatsAppFile info = item.getSenderInfo();
            if (info != null) {
                details.add(info);
            }
        }
        return details;
    }

    /**
     * Cloud notification depends on applyResult returning true, but autoScan runs either way,
     * subject to its own checks.
     */
    public synchronized void handleScanResult(ChatReport result, @NonNull List<WhatsAppNode> rawItems) {
        if (result == null) return;

        if (applyResult(result, rawItems)) {
            notifyCloud(result);
        }
        autoScan(result, rawItems);
    }

    public final void setNotifyFlags(@NonNull WhatsAppNode item) {
        MetadataOptions opts = item.getMetadataOptions().createOptions();
        opts.setFiles(true);
        opts.setAudios(true);
        item.getMetadataOptions().apply(opts);
    }

    @NonNull
    public final ChatReport createResult(@NonNull MessageDraft draft, @NonNull List<WhatsAppNode> items) {
        // cloudScanEnabled is captured at creation, so later changes to the flag do not reach this
        // report through the constructor.
        ChatReport result = new ChatReport(
                draft.getChatName(),
                draft.getPhoneNumber(),
                draft.isGroup(),
                draft.hasContactInfo(),
                draft.isNewConversation(),
                cloudScanEnabled
        );

        // Contact flags come from the draft only when it carries contact info. Otherwise the
        // report keeps its defaults.
        if (draft.hasContactInfo()) {
            result.setByNonContact(draft.isByNonContact());
            result.setContainsContact(draft.isContainsContact());
        }

        // Stored first, so the report is in resultsById whatever the later steps decide.
        resultsById.put(draft.getChatName(), result);

        if (needsAttention(result)) {
            // The boolean from applyResult is not checked here, because notifyCloud and autoScan
            // apply their own gates.
            applyResult(result, items);
            notifyCloud(result);
            autoScan(result, items);
        }
        return result;
    }

    public final boolean needsRescan(@NonNull ChatReport result) {
        // A report needs a rescan when its window has passed, or when both its hash and text
        // limits are reached.
        return isStale(result) || (result.isHashLimitReached() && result.isTextLimitReached());
    }

    public final synchronized boolean isStale(@NonNull ChatReport result) {
        SyncedTimestamp timestamp = new SyncedTimestamp();
        // Compares age in milliseconds against a window in minutes. A 10-minute window gives
        // 600000 ms, and the long literal keeps the product in long arithmetic.
        return (timestamp.now() - result.getCreatedAt()) > riskLevel.getNewConversationWindowMinutes() * 60000L;
    }

    public synchronized ChatReport getResult(@NonNull String chatName) {
        return this.resultsById.get(chatName);
    }

    @NonNull
    public synchronized MessageWindowConfig getRiskLevel() {
        return riskLevel;
    }

    public synchronized ChatReport getCurrentResult() {
        return currentResult;
    }


    public synchronized boolean isCloudScanEnabled() {
        return cloudScanEnabled;
    }

    public synchronized boolean isQuickScanEnabled() {
        return quickScanEnabled;
    }

    public synchronized boolean isAutoScanEnabled() {
        return autoScanEnabled;
    }

    public final boolean isValidItem(WhatsAppNode item) {
        // Only nodes with text and status 0 are scanned.
        return item != null && item.getText() != null && item.getStatus() == 0;
    }

    public synchronized boolean hasCurrentResultWithName(@NonNull CharSequence chatName) {
        if (this.currentResult == null) {
            return false;
        }

        return this.currentResult.getChatName().contentEquals(chatName);
    }

    /**
     * Synchronized so that the lookup, the creation and the currentResult update happen as one
     * step. The nested synchronized calls reenter the same lock.
     */
    public synchronized ChatReport getOrCreateResult(@NonNull MessageDraft draft, @NonNull List<WhatsAppNode> rawItems) {
        currentResult = resultsById.get(draft.getChatName());

        if (currentResult == null) {
            currentResult = createResult(draft, rawItems);
        } else {
            if (draft.hasContactInfo()) {
                currentResult.setByNonContact(draft.isByNonContact());
                // containsContact is only ever raised here, never cleared, so once a chat has
                // shown a contact it stays marked.
                if (draft.isContainsContact()) {
                    currentResult.setContainsContact(true);
                }
            }

            refreshResult(this.currentResult, rawItems);
        }

        return currentResult;
    }

    /**
     * Items are added only when email has been checked and scanner.isManaged() returns false.
     */
    public void submitPendingItems(@NonNull ChatReport result, @NonNull List<WhatsAppNode> rawItems) {
        if (!emailChecked) {
            return;
        }

        if (scanner.isManaged()) {
            return;
        }

        result.addItems(rawItems);
    }

    public synchronized boolean isPremiumActive() {
        return premiumActive;
    }

    public synchronized void setPremiumActive(boolean active) {
        premiumActive = active;
    }

    public synchronized void setRiskLevel(@NonNull MessageWindowConfig settings) {
        this.riskLevel = settings;
    }

    public synchronized void setEmailChecked(boolean emailChecked) {
        this.emailChecked = emailChecked;
    }

    public synchronized void setQuickScanEnabled(boolean quickScanEnabled) {
        this.quickScanEnabled = quickScanEnabled;
    }

    public synchronized void setCloudScanEnabled(boolean cloudScanEnabled) {
        this.cloudScanEnabled = cloudScanEnabled;
    }

    public synchronized void setAutoScanEnabled(boolean autoScanEnabled) {
        this.autoScanEnabled = autoScanEnabled;
    }

    public final void notifyCloud(@NonNull ChatReport report) {
        if (!isCloudScanEnabled() || !needsAttention(report)) {
            return;
        }

        this.listener.submitContact(report);
    }

    public final void autoScan(@NonNull ChatReport result, @NonNull List<WhatsAppNode> items) {
        // Nothing is enqueued when auto scan is off, the chat does not need attention or there are
        // no items.
        if (!isAutoScanEnabled() || !needsAttention(result) || items.isEmpty()) {
            return;
        }

        // When the text limit is reached, before or during the loop, the remembered keys are
        // cleared and the loop stops. Items already enqueued stay queued.
        if (result.isTextLimitReached()) {
            result.clearKeys();
            return;
        }

        result.setSettings(riskLevel);

        for (WhatsAppNode item : items) {
            // A node is remembered before it is enqueued, and isDuplicate skips any node the
            // report already holds.
            if (isValidItem(item) && !result.isDuplicate(item)) {
                result.rememberKey(item);
                if (result.isTextLimitReached()) {
                    result.clearKeys();
                    return;
                }
                // The content kind must be set before submitScan, which drops nodes without one.
                item.setContentKind(result);
                setNotifyFlags(item);
                listener.submitScan(item, isPremiumActive());
            }
        }
    }

    /**
     * An existing report that is no longer a new conversation is reset and left alone. A stale or
     * fully limited report is reset and marked as no longer new, so later refreshes take the first
     * branch. Any other report is processed again.
     */
    public final void refreshResult(@NonNull ChatReport result, @NonNull List<WhatsAppNode> rawItems) {
        if (!result.isNewConversation()) {
            result.resetAll();
            return;
        }

        if (this.needsRescan(result)) {
            result.resetAll();
            result.setNewConversation(false);
        } else {
            handleScanResult(result, rawItems);
        }
    }
}
