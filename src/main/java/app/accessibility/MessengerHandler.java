/*
 * Scans chat messages in supported messaging apps for links and queues the ones worth reporting. A
 * per-package parser turns an event or node into MessageNode objects, and checkMessages filters
 * them by length, links, the parser's node cache and an input field check before enqueuing. The
 * SocialMessageChecker work queue then drops links already seen or on the trusted list and submits
 * a chat protection alert for what is left. One shared instance holds the allowed package set,
 * which refreshAllowedPackages replaces under a static lock.
 */
package app.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.util.Patterns;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.AppContext;

import app.accessibility2.MessageNode;
import app.accessibility2.NodeCache;
import app.accessibility2.PackageKey;

import alerts.BelbeDexAlertItem;

import boot.BaseWorkQueue;

import cyvaro.ZenlaVexConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

import accessibility.parser.DiscordNodeParser;
import accessibility.parser.FrameNodeParser;
import accessibility.parser.InstagramNodeParser;
import accessibility.parser.MessageNodeParser;
import accessibility.parser.RecyclerChildParser;

import parsing.BaseMessageParser;

import logging.TaggedLogger;

import display.DisplayInfo;
import display.ScreenSize;

public class MessengerHandler implements EventHandler {

    public static final Object lock = new Object();
    /**
     * Created on the first getInstance call, which also fixes the parser map and the config used.
     */
    public static MessengerHandler instance;
    public final HashMap<String, BaseMessageParser> detectors; // map packageName with respective message parser
    public final SocialMessageChecker socialChecker;
    public final DisplayInfo layoutConfig;
    public final Set<String> allowedPackages;
    public final TaggedLogger logger;
    public final String logTag;
    public boolean enabled;

    /**
     * Background queue step: it gets messages already accepted by checkMessages and keeps a
     * bounded memory of hashes of (package, url, direction) so the same link is not reported
     * twice.
     */
    public static class SocialMessageChecker extends BaseWorkQueue<MessageNode> {

        public final String logTag;
        /**
         * FIFO of hashes in insertion order, used to evict the oldest entry from seenHashes.
         */
        public final LinkedList<Integer> recentHashes;
        public final HashSet<Integer> seenHashes;
        public final TaggedLogger logger;

        public SocialMessageChecker(@NonNull AppContext appConfig, @NonNull TaggedLogger logger) {
            super(appConfig, "SocialMessageChecker", false);
            this.recentHashes = new LinkedList<>();
            this.seenHashes = new HashSet<>();
            this.logger = logger;
            this.logTag = this.logger.tagFor(this);
        }

        @Override
        public void processItem(AppContext config, MessageNode messageNode) {
            final Set<String> urls = messageNode.getUrls();

            // Messages without links produce no alert.
            if (urls.isEmpty())
                return;

            // drop duplicate and trusted urls before reporting the message
            final Set<String> toRemove = new HashSet<>();

            for (String url : urls) {

                if (this.isDuplicate(messageNode, url)) {
                    toRemove.add(url);
                    continue;
                }

                if (containsTrustedDomain(url)){
                    toRemove.add(url);
                }
            }

            // An alert is submitted only if at least one link survives both filters.
            urls.removeAll(toRemove);

            if (urls.isEmpty())
                return;

            new BelbeDexAlertItem(messageNode).submit();
        }

        public final Integer computeHash(@NonNull MessageNode message, @NonNull String url){
            final String cleanUrl = url.replaceFirst("^(http|https)://", "");
            // Integer arithmetic wraps on overflow, and different triples can share a hash, in
            // which case the later one is treated as a duplicate.
            return message.getPackageName().hashCode() * 31
                    + cleanUrl.hashCode() + 31
                    + message.getDirection();
        }

        public final boolean containsTrustedDomain(@NonNull String text) {
            final Matcher matcher = Patterns.WEB_URL.matcher(text);
            if (!matcher.find())
                return false;
            // The third capture group of the first WEB_URL match is taken as the host; no match or
            // no group means not trusted.
            final String host = matcher.group(3);
            if (null == host)
                return false;
            // Strip leading "www."
            final String cleanHost = host.startsWith("www.") ? host.substring(4) : host;
            return MessengerHandler.getTrustedDomains().contains(cleanHost);
        }

        // Remembers the last 100 (message, url) hashes
        public final synchronized boolean isDuplicate(@NonNull MessageNode message, @NonNull String url) {

            // Eviction happens before adding and only once the list holds more than 100, so it
            // reaches 101 entries and then drops one per call.
            if (this.recentHashes.size() > 100)
                this.seenHashes.remove(this.recentHashes.pop());

            final Integer hash = this.computeHash(message, url);
            // A hash seen before returns true without moving it, so it still expires in its
            // original order.
            if (!this.seenHashes.add(hash))
                return true;

            this.recentHashes.add(hash);
            return false;
        }
    }

    public MessengerHandler(@NonNull TaggedLogger logger, @NonNull AppContext appConfig, @NonNull HashMap<String, BaseMessageParser> messageDetectors, @NonNull ZenlaVexConfig controlConfig, @NonNull DisplayInfo displayInfo) {
        Objects.requireNonNull(appConfig);
        this.logger = logger;
        this.logTag = this.logger.tagFor(this);

        // Filled from the social app packages and read through isPackageAllowed, which the monitor
        // checks before handleEvent.
        this.allowedPackages = controlConfig.getSocialAppsPackages();
        this.layoutConfig = displayInfo;
        this.socialChecker = new SocialMessageChecker(appConfig, logger);
        this.detectors = messageDetectors;
    }

    public static synchronized MessengerHandler getInstance(@NonNull AppContext appConfig) {
        if (null == instance) {

            HashMap<String, BaseMessageParser> detectors = new HashMap<>();
            // The keys must be exact package names; handleEvent ignores packages without a parser.
            detectors.put("com.whatsapp", new MessageNodeParser());
            detectors.put("com.facebook.orca", new FrameNodeParser());
            detectors.put("org.telegram.messenger", new RecyclerChildParser());
            detectors.put("com.discord", new DiscordNodeParser());
            detectors.put("com.instagram.android", new InstagramNodeParser());

            instance = new MessengerHandler(TaggedLogger.getInstance(), appConfig, detectors,
                    ZenlaVexConfig.getInstance(appConfig), DisplayInfo.getInstance());
        }

        return instance;
    }

    public static void refreshAllowedPackages(@NonNull AppContext appConfig, @NonNull ZenlaVexConfig controlConfig) {
        final MessengerHandler instance = MessengerHandler.getInstance(appConfig);
        // The new contents are read first; the final set is then cleared and refilled under the
        // lock so readers keep the same set object.
        final HashSet<String> allowedPackages = controlConfig.getSocialAppsPackages();

        synchronized (lock) {
            instance.allowedPackages.clear();
            instance.allowedPackages.addAll(allowedPackages);
        }
    }

    @Override
    public boolean handleEvent(@NonNull AccessibilityService service, AccessibilityEvent event, AccessibilityNodeInfo source,
                               boolean isWindowState, @NonNull String packageName, @NonNull CharSequence sourceType,
                               boolean useRawNode, boolean forceProcess) {

        final BaseMessageParser builder = MessengerHandler.this.detectors.get(packageName);

        if (null == builder)
            return false;

        if (isWindowState) {
            // Every window-state change in a supported app submits an item keyed by the package,
            // before and apart from message parsing.
            new BelbeDexAlertItem(new PackageKey(packageName)).submit();
        }

        final Set<MessageNode> messages = builder.parseMessages(packageName, service, event, source, sourceType, useRawNode);

        // Each parser has its own cache, so already-seen nodes are skipped per app.
        return this.checkMessages(service, messages, builder.getCache());
    }

    @Override
    public synchronized void reset() {
        if (null == instance)
            return;
        instance.socialChecker.clear();
    }

    @Override
    public boolean isPackageAllowed(@NonNull String pkg) {
        synchronized (lock) {
            return this.allowedPackages.contains(pkg);
        }
    }

    /**
     * True only for an EditText whose top edge lies lower on screen than the size's topLimit; any
     * other node gives false.
     */
    public final boolean isEditTextBelowLimit(AccessibilityNodeInfo node, ScreenSize size) {

        final CharSequence className = node.getClassName();
        if (className != null && className.equals("android.widget.EditText")) {
            final Rect mBounds = new Rect();
            node.getBoundsInScreen(mBounds);
            return mBounds.top > size.topLimit;
        }

        return false;
    }

    // Breadth-first search of the active window for an input field
    public boolean hasInputField(@NonNull AccessibilityService service, @NonNull MessageNode messageNode) {

        // WhatsApp and Instagram messages skip the search and always count as having an input
        // field.
        if (!this.isSupportedApp(messageNode))
            return true;

        final LinkedList<AccessibilityNodeInfo> nodes = new LinkedList<>();
        // A null root window leaves one null entry, which is polled and skipped, so the result is
        // false.
        nodes.add(service.getRootInActiveWindow());

        final ScreenSize size = this.layoutConfig.getScreenSize();
        do {
            final AccessibilityNodeInfo node = nodes.poll();

            if (node != null) {
                if (this.isEditTextBelowLimit(node, size))
                    return true;

                for (int i = 0; i < node.getChildCount(); i++) {
                    // Every child is queued, null ones included; those are dropped when polled.
                    nodes.add(node.getChild(i));
                }
            }
        } while (nodes.size() > 0);

        return false;
    }

    public final boolean isSupportedApp(@NonNull MessageNode messageNode) {
        return !"com.whatsapp".equals(messageNode.getPackageName()) &&
                !"com.instagram.android".equals(messageNode.getPackageName());
    }

    public final boolean checkMessages(@NonNull AccessibilityService service, Set<MessageNode> messages, @NonNull NodeCache cache) {

        // Null or empty input returns false, so the monitor offers the event to the next handler.
        if (null == messages || messages.size() == 0)
            return false;

        // The window search runs at most once per call, for the first message that passes the
        // text, link and cache checks.
        Boolean hadInputField = null;
        for (MessageNode message : messages) {
            final String txtMessage = message.getText();

            final int MIN_MESSAGE_LENGTH = 4;
            // Example: a message "hi" (2 characters), or any message without URLs, is skipped and
            // never cached.
            if (txtMessage == null || txtMessage.length() < MIN_MESSAGE_LENGTH || message.getUrls().isEmpty())
                continue;

            if (cache.contains(message))
                continue;

            if (null == hadInputField)
                hadInputField = this.hasInputField(service, message);
            // With no input field the call returns false before anything is cached or enqueued,
            // because the check comes before the first enqueue.
            if (!hadInputField)
                return false;

            cache.add(message);
            this.socialChecker.enqueue(message);
        }

        // True even when every message was skipped, which stops dispatch to later handlers.
        return true;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static HashSet getTrustedDomains() {
        return _trustedDomains;
    }

    public static final HashSet<String> _trustedDomains = new HashSet<>(Arrays.asList("m.me"));
}
