/*
 * Turns notifications that are posted and removed on the device into events sent through dispatch.
 * A ServiceListener registered in onServiceCreate hands each notification to the
 * NotificationProcessor work queue while it is active. The queue's worker calls
 * processNotification, which first drops repeats and duplicate reposts. It then sends
 * notifications from the system package to handleOverlay and runs the foreground, download, URL
 * and keyword checks on all others. notifiedTimes and recentKeys keep recent post times across
 * calls. onServiceCreate must run before any item is processed, because it fills batteryPatterns
 * and keywordExtractor; onDestroy unregisters the listener and stops the queue.
 */
package app.monitor;

import android.app.Notification;
import android.util.Patterns;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import app.AppContext;
import boot.AppSettings;
import boot.BaseWorkQueue;
import boot.NameValidator;
import boot.SettingsHolder;
import boot.StringPatterns;
import app.lambada.core.IconUtils;
import app.lambada.core.ThreatLists;
import reporting.ErrorReporter2;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import app.history.HistoryRecorder;
import logging.TaggedLogger;
import app.notification.NotificationInfo;
import app.notification.NotificationListeners;
import app.notification.SensorListener;
import security.SpecialAccessPackages;
import time.SyncedTimestamp;

/**
 * Processes and analyzes system notifications.
 *
 * <p>NotificationChecker receives notifications through a listener registered with
 * {@link NotificationListeners}, buffers them on a work queue and reports:
 * <ul>
 *     <li>URLs found in notification text</li>
 *     <li>Watched keywords in notification text</li>
 *     <li>Download complete notifications with the file extension</li>
 *     <li>Foreground service notifications</li>
 *     <li>System overlay notifications and other system notifications</li>
 *     <li>Notifications removed shortly after being posted</li>
 * </ul>
 */
public class NotificationChecker extends AbstractNotificationListener {

    /**
     * Singleton, set only by getInstance, which creates it on the first call.
     */
    public static NotificationChecker instance;

    public final TaggedLogger logger;
    public final ErrorReporter2 errorReporter;
    /**
     * Created in the constructor, so it exists before any listener is registered; its worker hands
     * each item back to processNotification through NotificationProcessor.handleItem.
     */
    public final NotificationProcessor notificationQueue;
    public final AppSettings settings;

    /**
     * Null until onServiceCreate and set back to null by onDestroy; its active flag decides
     * whether callbacks reach the queue.
     */
    public ServiceListener listener;
    /**
     * Assigned in onServiceCreate and read by reportKeywords and isDownloadComplete, so those
     * checks need service creation to have happened first.
     */
    public SpecialAccessPackages keywordExtractor;

    // Times of posted notifications, keyed by notification hash, for detecting quick removals
    public final ConcurrentHashMap<Integer, Long> notifiedTimes = new ConcurrentHashMap<>();

    // Recent notifications for duplicate filtering
    public final ConcurrentHashMap<String, Long> recentKeys = new ConcurrentHashMap<>();

    /**
     * Exact package names whose notifications go to handleOverlay instead of the regular checks;
     * the platform package is the only entry.
     */
    public final List<String> systemPackages = Arrays.asList("android");

    // The title of notifications from these packages is not searched for URLs
    public final List<String> quietPackages = Collections.singletonList("com.instagram.android");

    /**
     * Maps a package to its application label. reportLinks drops a notification from that package
     * when its title equals the label, so a title that is only the app name is never scanned for
     * URLs.
     */
    public final HashMap<String,String> appLabels = new LinkedHashMap<String,String>() {{
        put("com.instagram.android",       "Instagram");
    }};

    // Service notification patterns
    public static final List<Pattern> overlayPatterns = Collections.singletonList(
            Pattern.compile("(.*) is displaying over other apps"));
    /**
     * Built in onServiceCreate from this app's own label. handleOverlay iterates it on the queue
     * thread, so it must be set before any system notification is handled.
     */
    public List<Pattern> batteryPatterns;

    /**
     * Only stores dependencies and creates the queue; listening for notifications begins later, in
     * onServiceCreate.
     */
    public NotificationChecker(
            @NonNull final ErrorReporter2 errorReporter,
            @NonNull final TaggedLogger logger,
            @NonNull final AppContext context,
            @NonNull final AppSettings settings) {

        // The parent class is notified for each supported event type and permission(s)
        //
        super(
            new HashSet<EventType>(Arrays.asList(
                EventType.LMB_NOTIF_URL,
                EventType.LMB_NOTIF_CREDENTIALS_PROMPT,
                EventType.LMB_NOTIF_QUICK_REMOVE,
                EventType.LMB_NOTIF_FOREGROUND,
                EventType.LMB_NOTIF_OVERLAY,
                EventType.LMB_NOTIF_DOWNLOAD_COMPLETE,
                EventType.LMB_GLOBAL_NOTIFICATION)),
            new String[] { "NOTIFICATION_ACCESS" });

        this.errorReporter = errorReporter;
        this.logger = logger;
        this.settings = settings;

        // Initialize the queue that requires the AppContext
        this.notificationQueue = new NotificationProcessor(context);
    }


    // Wrapper method for inner class to access private method
    //
    public static void handleNotification(NotificationChecker checker,
            final NotificationInfo info) {

        // Runs on the queue's worker thread, called from NotificationProcessor.handleItem.
        checker.processNotification(info);
    }


    // Wrapper method for inner class to access private method
    //
    public static void queueNotification(NotificationChecker checker,
            final NotificationInfo info) {

        // Called from the ServiceListener callbacks for both posted and removed notifications,
        // only while the listener is active.
        checker.enqueueNotification(info);
    }


    // Wrapper method for inner class to access private field
    //
    public static TaggedLogger getLogger(NotificationChecker checker) {

        return checker.logger;
    }


    /**
     * Add a notification to the processing queue for analysis.
     *
     * @param info notification information to be analyzed
     */
    private void enqueueNotification(final NotificationInfo info) {

        // Any exception from enqueue goes to errorReporter, so it never propagates into the
        // listener callback that triggered it.
        try {
            notificationQueue.enqueue(info);
        } catch (Exception e) {
            errorReporter.report(e);
        }
    }


    /**
     * Main processing method for notification analysis.
     *
     * <p>Performs the following analysis in sequence:
     * <ol>
     *     <li>Quick removal and duplicate detection</li>
     *     <li>System package handling (overlay and battery notifications)</li>
     *     <li>Foreground service detection</li>
     *     <li>Download complete detection</li>
     *     <li>URL extraction (posted notifications only)</li>
     *     <li>Keyword detection</li>
     * </ol>
     *
     * @param info notification to process
     */
    private void processNotification(final NotificationInfo info) {

        // Because of the short-circuit below, isRepeated always runs and so always records the
        // post time or checks for a quick removal. isDuplicatePost runs only when the notification
        // hash was not already tracked, so recentKeys is left untouched for repeats and for
        // removals of tracked posts.
        final String pkg = info.getPackageName();

        // Skip repeated and duplicate notifications
        //
        if (isRepeated(info) || isDuplicatePost(info))
            return;

        // Process global system notifications (overlay or battery warnings)
        //
        if (isSystemPackage(pkg)) {
            // System package notifications never reach the foreground, download, URL or keyword
            // checks; while inactive they are dropped after being tracked.
            if (isActive())
                handleOverlay(info);
            return;
        }
        
        // Check if package is trusted (to filter out false positives)
        //
        final boolean isTrustedPackage = IconUtils.isTrustedPackage(pkg);

        // Check if the notification belongs to a foreground service
        //
        if (!isTrustedPackage && hasForegroundFlag(info) && isActive())
            reportForeground(info);

        // Check for download complete notifications
        //
        if (isDownloadComplete(info))
            reportDownloadComplete(info);

        // Analyze text of notifications from packages that are not excluded
        //
        if (info.getText() != null && !settings.isExcludedPackage(pkg)) {

            // Check posted notifications for URLs
            //
            if (1 == info.getSlot())
                reportLinks(info);

            // Skip keyword analysis for trusted packages
            //
            if (!isTrustedPackage && isActive()) {
                // Keywords are checked for removed notifications as well as posted ones, because
                // only the URL check tests the slot. An excluded package skips only this text
                // analysis; the foreground and download checks above still run for it.
                reportKeywords(info);
            }
        }
    }


    /**
     * Extract watched keywords from notification text.
     *
     * @param info notification object
     */
    public final void reportKeywords(final NotificationInfo info) {

        // Search the text
        //
        final String text = info.getText();

        // Null or empty text produces no event. Example: "Enter PIN: 1234" becomes "enter pin:
        // 1234" and splits on runs of non-word characters into {enter, pin, 1234}; text that
        // starts with punctuation also adds an empty string to the set.
        if (text != null && text.length() != 0) {

            // Delimit the words into a set
            //
            final HashSet<String> words = new HashSet<>(
                    Arrays.asList(text.toLowerCase().split("\\W+")));

            // Any non-empty result produces a single credentials-prompt event carrying the whole
            // hit list.
            final List<String> hits = keywordExtractor.getMatchingPackagesFrom(words);

            // Generate event when one or more watched terms are used
            //
            if (hits.size() > 0)
                reportCredentials(info, hits);
        }
    }


    /**
     * Track posted notifications and report those removed shortly after being posted.
     *
     * @param info notification object
     * @return true if the notification was already tracked
     */
    public final boolean isRepeated(final NotificationInfo info) {

        // Drop entries older than five seconds
        //
        final long now = new SyncedTimestamp().getMillis();

        // Entries whose stored time is more than 5000 ms behind now are purged on every call, so a
        // removal arriving later than that is treated as untracked. now comes from the synced
        // clock, while the stored values come from notification timestamps.
        final Iterator<Integer> it = notifiedTimes.keySet().iterator();

        while (it.hasNext()) {
            final Integer key = it.next();
            final Long value = notifiedTimes.get(key);
            if (value != null && now - value > 5000L)
                it.remove();
        }

        // Slot 1 is handled as a post and slot 0 as a removal; any other slot only reports whether
        // the hash is already tracked.
        final int slot = info.getSlot();
        final long time = info.getTimestamp();

        // The key is info.hashCode(), so a removal matches its post only when NotificationInfo
        // gives both the same hash.
        final boolean hit = notifiedTimes.containsKey(info.hashCode());

        // Notification was posted
        //
        if (1 == slot) {

            // Update the map with the most recent value
            //
            notifiedTimes.put(info.hashCode(), time);

        // Notification was removed
        //
        } else if (0 == slot) {

            // Only look for removals when the app is running
            if (hit && isActive()) {

                // Example: a post at 10000 and a removal at 10060 give elapsed 60, which is below
                // 100, so a quick-remove event is sent; a removal at 10150 gives 150 and nothing
                // is reported. The entry stays in the map until the age purge drops it.
                final long elapsed = time - notifiedTimes.get(info.hashCode());

                if (elapsed < 100)
                    reportQuickRemove(info, elapsed);
            }
        }

        // Filter to help avoid duplicates in logs
        return hit;
    }


    /**
     * Extract URLs from notification fields and report them.
     *
     * @param info notification object
     */
    public final void reportLinks(final NotificationInfo info) {

        // Get the package name for special rules
        final String pkg = info.getPackageName();

        // Skip the case where the title and application label are identical
        //
        final String title = info.getTitle();

        // The title is compared with the exact stored label; packages not in appLabels always
        // continue.
        if (appLabels.containsKey(pkg) && appLabels.get(pkg).equals(title))
            return;

        // Search the text
        //
        final SettingsHolder settingsHolder = SettingsHolder.getInstance();

        // Each field is searched with the platform's web URL and IP address patterns. Collecting
        // the results into one set merges a URL that appears in several fields.
        final Set<String> urls = NameValidator.extractMatches(
                Patterns.WEB_URL, Patterns.IP_ADDRESS, settingsHolder, info.getText());

        // Also search the sub text, ticker text and big text
        //
        urls.addAll(NameValidator.extractMatches(Patterns.WEB_URL, Patterns.IP_ADDRESS,
                settingsHolder, info.getSubText()));
        urls.addAll(NameValidator.extractMatches(Patterns.WEB_URL, Patterns.IP_ADDRESS,
                settingsHolder, info.getTickerText()));
        urls.addAll(NameValidator.extractMatches(Patterns.WEB_URL, Patterns.IP_ADDRESS,
                settingsHolder, info.getBigText()));

        // Skip the title field for quiet packages
        //
        if (!quietPackages.contains(pkg))
            urls.addAll(NameValidator.extractMatches(Patterns.WEB_URL, Patterns.IP_ADDRESS,
                settingsHolder, title));

        // Generate event when URLs were found
        //
        if (urls.size() > 0 && isActive()) {

            // Create a JSONArray from list of matches before reporting them
            //
            final JSONArray list = new JSONArray();

            // Extraction runs even while inactive; only the event is gated. The matches are sent
            // as a JSON array in set iteration order.
            for (final String token : urls) {
                list.put(token);
            }

            reportUrls(info, list);
        }
    }


    /**
     * Report a download complete notification.
     *
     * @param info notification object
     */
    public final void reportDownloadComplete(NotificationInfo info) {

        // Create base event object with package
        //
        final AppEvent event = new AppEvent(
                EventType.LMB_NOTIF_DOWNLOAD_COMPLETE, info.getPackageName());

        // Skip if no title is found
        //
        final String title = info.getTitle();

        // The event is dispatched even without a title, and then carries only the package.
        if (null != title) {

            // Set the complete title field
            //
            event.put(EventField.STRING_TITLE, title);

            // Extract file extension from title
            //
            final String[] splits = title.split("\\.");

            // split drops trailing empty strings, so a title made only of dots gives an empty
            // array, which this check guards against. Example: "report.pdf" gives [report, pdf]
            // and tests "pdf"; "report" gives [report] and tests the whole title.
            if (splits.length > 0) {

                final String extension = splits[splits.length - 1];

                // The lookup is exact and case-sensitive; the extension field is added only for
                // listed values, while the title is sent in every case.
                if (ThreatLists.DOWNLOAD_FILE_EXTENSIONS.contains(extension)) {

                    event.put(EventField.STRING_FILE_EXTENSION, extension);
                }
            }
        }

        // Dispatch the completed event
        //
        dispatch(event);
    }


    /**
     * Report a foreground notification event.
     *
     * @param info notification object
     */
    public final void reportForeground(NotificationInfo info) {

        // The slot tells the receiver whether this was a post or a removal; the flags are sent
        // unchanged.
        final int action = info.getSlot();

        // Copy elements from incoming payload
        //
        final AppEvent event = new AppEvent(
                EventType.LMB_NOTIF_FOREGROUND, info.getPackageName())
            .put(EventField.INTEGER_ACTION, action)
            .put(EventField.INTEGER_FLAGS, info.getFlags());

        // Dispatch the completed event
        dispatch(event);
    }


    /**
     * Report credential-related notification information.
     *
     * @param info notification object
     * @param hits matching keywords found in notification text
     */
    public final void reportCredentials(@NonNull final NotificationInfo info, @NonNull final List<String> hits) {

        // Extract elements from incoming payload
        //
        final int action = info.getSlot();

        // Get attributes for the title and text fields
        //
        final String title = info.getTitle();
        // Title and text are summarized as word count, length and a NameValidator.crc value, so
        // this event carries neither raw string; a null string gives length 0.
        final int tw = NameValidator.countWords(title);
        final int tl = title != null ? title.length() : 0;
        final long tc = NameValidator.crc(title);

        final String text = info.getText();
        final int hw = NameValidator.countWords(text);
        final int hl = text != null ? text.length() : 0;
        final long hc = NameValidator.crc(text);

        // Do not send empty lists
        //
        final JSONArray list = (hits.size() > 0) ? new JSONArray(hits) : null;

        // processNotification calls this only with a non-empty list, so the null branch above is
        // not reached from that path.
        final AppEvent event = new AppEvent(EventType.LMB_NOTIF_CREDENTIALS_PROMPT, info.getPackageName())
            .put(EventField.INTEGER_ACTION, action)
            .put(EventField.INTEGER_TITLE_WORD_COUNT, tw)
            .put(EventField.INTEGER_TITLE_LENGTH, tl)
            .put(EventField.LONG_TITLE_CRC, tc)
            .put(EventField.INTEGER_TEXT_WORD_COUNT, hw)
            .put(EventField.INTEGER_TEXT_LENGTH, hl)
            .put(EventField.LONG_TEXT_CRC, hc)
            .put(EventField.ARRAY_KEYWORDS, list)
            .put(EventField.INTEGER_FLAGS, info.getFlags());

        // Dispatch the completed event
        //
        dispatch(event);
    }


    /**
     * Report a notification that was removed less than 100 milliseconds after being posted.
     *
     * @param info notification object
     * @param elapsed millisecond interval between posting and removal
     */
    public final void reportQuickRemove(final NotificationInfo info, final long elapsed) {

        // Extract attributes from notification object
        //
        final String title = info.getTitle();
        // Same summary as in reportCredentials; elapsed is the millisecond gap computed in
        // isRepeated.
        final int tw = NameValidator.countWords(title);
        final int tl = title != null ? title.length() : 0;
        final long tc = NameValidator.crc(title);

        final String text = info.getText();
        final int hw = NameValidator.countWords(text);
        final int hl = text != null ? text.length() : 0;
        final long hc = NameValidator.crc(text);

        // Create the object for payload
        //
        final AppEvent event = new AppEvent(EventType.LMB_NOTIF_QUICK_REMOVE, info.getPackageName())
            .put(EventField.LONG_TIME, elapsed)
            .put(EventField.INTEGER_TITLE_WORD_COUNT, tw)
            .put(EventField.INTEGER_TITLE_LENGTH, tl)
            .put(EventField.LONG_TITLE_CRC, tc)
            .put(EventField.INTEGER_TEXT_WORD_COUNT, hw)
            .put(EventField.INTEGER_TEXT_LENGTH, hl)
            .put(EventField.LONG_TEXT_CRC, hc)
            .put(EventField.INTEGER_FLAGS, info.getFlags());

        // Dispatch the completed event
        //
        dispatch(event);
    }


    /**
     * Report extracted URLs from notification text.
     *
     * @param info notification object
     * @param hits JSONArray of URLs found in the notification
     */
    public final void reportUrls(final NotificationInfo info, final JSONArray hits) {

        // Copy elements from incoming payload
        //
        final int action = info.getSlot();

        // Get attributes for the title and text fields
        //
        final String title = info.getTitle();
        final int tw = NameValidator.countWords(title);
        final int tl = title != null ? title.length() : 0;
        final long tc = NameValidator.crc(title);

        final String text = info.getText();
        final int hw = NameValidator.countWords(text);
        final int hl = text != null ? text.length() : 0;
        final long hc = NameValidator.crc(text);

        // Create the object for payload
        //
        final String pkg = info.getPackageName();

        // The default SMS flag is read from DefaultSmsMonitor when the queue processes the item,
        // not when the notification was posted.
        final AppEvent event = new AppEvent(EventType.LMB_NOTIF_URL, pkg)

                // Whether the package is currently the default SMS app
                //
                .put(EventField.BOOLEAN_IS_DEFAULT_SMS_APP, DefaultSmsMonitor.getInstance().isDefaultSms(pkg))
                .put(EventField.INTEGER_ACTION, action)
                .put(EventField.INTEGER_TITLE_WORD_COUNT, tw)
                .put(EventField.INTEGER_TITLE_LENGTH, tl)
                .put(EventField.LONG_TITLE_CRC, tc)
                .put(EventField.INTEGER_TEXT_WORD_COUNT, hw)
                .put(EventField.INTEGER_TEXT_LENGTH, hl)
                .put(EventField.LONG_TEXT_CRC, hc)
                .put(EventField.ARRAY_URLS, hits)
                .put(EventField.INTEGER_FLAGS, info.getFlags());


        // Dispatch the completed event
        //
        dispatch(event);
    }


    /**
     * Handle a notification posted by the system package.
     *
     * <p>Battery notifications about this app are ignored. Overlay notifications are
     * reported with the application label and the possible package names; all other
     * system notifications are reported as global notifications.
     *
     * @param info notification object
     */
    public final void handleOverlay(final NotificationInfo info) {

        // Get the message text and action
        //
        final String message = info.getTitle();
        // Only the title is matched; the action is sent with both the overlay event and the global
        // event.
        final int action = info.getSlot();

        // A null title skips both pattern loops and falls through to the global event, which,
        // unlike the other reports, carries the raw title and text.
        if (message != null) {

            // Check the battery first when both might be true
            //
            // Skip generating an event for battery events
            //
            for (final Pattern pattern : batteryPatterns) {
                // Battery patterns are tested first, and a match returns with no event, so this
                // app's own battery notice is reported neither as an overlay nor as a global
                // event.
                final Matcher matcher = pattern.matcher(message);
                if (matcher.matches())
                    return;
            }

            // Try each overlay pattern
            //
            for (final Pattern pattern : overlayPatterns) {

                // matches() requires the whole title to fit. Example: "Foo is displaying over
                // other apps" captures "Foo", which is normalized and then looked up by
                // InstallMonitor to list the packages that carry that label.
                final Matcher matcher = pattern.matcher(message);

                if (matcher.matches()) {

                    // Extract the application label from the search
                    //
                    String label = matcher.group(1);

                    // Normalize the label for performing comparisons
                    //
                    if (label != null)
                        label = StringPatterns.normalizeText(label);

                    // Look the label up in to an array of possible names
                    //
                    final InstallMonitor monitor = InstallMonitor.getInstance();

                    // The overlay event has no package of its own because the title names only a
                    // label; the candidates travel in the possible-package array instead.
                    final JSONArray packages = monitor.getPackageList(label);

                    // Copy elements from incoming payload
                    //
                    final AppEvent event = new AppEvent(EventType.LMB_NOTIF_OVERLAY, null)
                            .put(EventField.STRING_LABEL, label)
                            .put(EventField.ARRAY_POSSIBLE_PACKAGE_NAMES, packages)
                            .put(EventField.INTEGER_ACTION, action);

                    // Only the first matching overlay pattern reports, and the return also skips
                    // the global event below.
                    dispatch(event);

                    // Notification processed so end now
                    return;
                }
            }
        }

        // Report all other system notifications
        //
        final AppEvent event = new AppEvent(EventType.LMB_GLOBAL_NOTIFICATION, info.getPackageName())
            .put(EventField.INTEGER_ACTION, action)
            .put(EventField.STRING_TITLE, info.getTitle())
            .put(EventField.STRING_TEXT, info.getText())
            .put(EventField.INTEGER_FLAGS, info.getFlags());

        // Dispatch the global notification event
        //
        dispatch(event);
    }


    /**
     * Check if a notification from a browser package reports a completed download.
     *
     * <p>The normalized text is compared against the known prefixes.</p>
     *
     * @param info notification information
     * @return true if the text starts with a known prefix and the package is a browser
     */
    public final boolean isDownloadComplete(final NotificationInfo info) {

        // Both conditions must hold: the normalized text starts with one of the strings returned
        // by keywordExtractor.getSystemPackages(), and the package is in
        // ThreatLists.BROWSER_PACKAGES. A package that is not a browser returns false whatever the
        // text says.
        final String text = info.getText();
        final String pkg = info.getPackageName();

        if (text == null)
            return false;

        // Normalize text for comparison
        //
        String normalizedText = StringPatterns.normalizeText(text);

        for (String pattern : keywordExtractor.getSystemPackages()) {

            if (normalizedText.startsWith(pattern)) {

                if (ThreatLists.BROWSER_PACKAGES.contains(pkg))
                    return true;
            }
        }

        return false;
    }


    /**
     * Check if notification has the foreground service flag set.
     *
     * @param info notification information
     * @return true if foreground service flag is set
     */
    public final boolean hasForegroundFlag(final NotificationInfo info) {

        // Flags holding FLAG_FOREGROUND_SERVICE together with any other bits give a non-zero AND
        // and return true; flags without that bit give 0.
        return (info.getFlags() & Notification.FLAG_FOREGROUND_SERVICE) != 0;
    }


    /**
     * Check if this is a repeated post of the same notification.
     *
     * <p>Posts of the same package and notification id within five seconds are tracked;
     * a repeated post is a duplicate when it carries the foreground service flag.</p>
     *
     * @param info notification information
     * @return true if this is a duplicate notification
     */
    public boolean isDuplicatePost(@NonNull final NotificationInfo info) {

        // Clean the repeated notification map
        //
        final long now = info.getTimestamp();

        // The purge uses the incoming notification's own timestamp as now; keys older than 5000 ms
        // are dropped before the lookup.
        final Iterator<String> iterator = recentKeys.keySet().iterator();

        while (iterator.hasNext()) {

            final String key = iterator.next();
            final Long value = recentKeys.get(key);

            if (value != null && now - value > 5000L)
                iterator.remove();
        }

        // The key joins package and notification id with a bar, for example package p with id 7
        // gives "p|7", so the same id from different packages stays separate.
        final String pkg = info.getPackageName() + "|" + info.getNotificationId();
        boolean only = false;

        // Example: p|7 posted at 0 and again at 2000 finds the earlier entry. It counts as a
        // duplicate only if the second post has the foreground flag, and the stored time becomes
        // 2000 either way. A post after more than 5000 ms of quiet finds no entry and passes.
        if (1 == info.getSlot()) {

            // Retrieve the time of the previous post
            //
            Long value = recentKeys.get(pkg);

            // Update the map with the key and current time
            //
            recentKeys.put(pkg, info.getTimestamp());

            // Check for prior entry
            //
            if (value != null) {

                only = (info.getFlags() & Notification.FLAG_FOREGROUND_SERVICE) != 0;
            }

        // Forget the notification once it is removed
        //
        } else {
            // Any slot other than 1 clears the key, so the next post with this package and id is
            // treated as new.
            recentKeys.remove(pkg);
        }

        return only;
    }


    // Check if the notification comes from a system package
    //
    public final boolean isSystemPackage(final String pkg) {

        // Exact, case-sensitive match against systemPackages.
        return systemPackages.contains(pkg);
    }


    @Override
    public void onDestroy(AppContext context) {
        logger.debug(tag, "onDestroy");

        if (null != listener) {
            // Deactivating first means a callback that still arrives drops its notification
            // instead of queuing it; the queue itself is stopped only after the listener is gone.
            listener.deactivate();

            NotificationListeners.removeServiceListener(listener);

            listener = null;
        }

        // Stop the queue
        //
        notificationQueue.stop();
    }


    @Override
    synchronized public void onServiceCreate(AppContext context) {
        // batteryPatterns is built from settings.getAppLabel() before the listener is activated,
        // because handleOverlay reads it as soon as items start flowing.
        logger.debug(tag, "onServiceCreate");

        // Create the set from the patterns
        //
        batteryPatterns = Collections.singletonList(Pattern.compile(settings.getAppLabel() + " is using battery"));

        // Initialize the keyword extractor with context support, also before the listener is
        // activated, because the queue's keyword and download checks read it
        //
        keywordExtractor = SpecialAccessPackages.getInstance(context);

        // Create the listener that receives all notifications
        //
        listener = new ServiceListener();

        // Register the listener with the NotificationService
        //
        NotificationListeners.addServiceListener(listener);

        // Set the listener to active
        //
        listener.activate();
    }


    /**
     * Internal queue for buffering notifications.
     *
     * <p>Notifications are added to the queue by the listener and processed from it.</p>
     */
    public class NotificationProcessor extends BaseWorkQueue<NotificationInfo> {

        /**
         * Create queue for processing NotificationInfo objects.
         *
         * @param context the application context
         */
        public NotificationProcessor(@NonNull final AppContext context) {

            super(context, "NotificationChecker",
                    true, 200, 10);
        }


        /**
         * Process a notification from the queue.
         *
         * @param context the app context
         * @param item notification to process
         */
        @Override
        public void handleItem(final AppContext context, final NotificationInfo item) {
            // This is the only path from the queue into processNotification on the enclosing
            // checker.
            NotificationChecker.handleNotification(NotificationChecker.this, item);
        }
    }


    /**
     * Receives notifications published by the system and adds them to the queue while active.
     */
    public class ServiceListener implements SensorListener {

        /**
         * Starts false, so nothing is queued until onServiceCreate calls activate; onDestroy sets
         * it back through deactivate.
         */
        public boolean active = false;

        @Override
        public void onDisconnected() {
            getLogger(NotificationChecker.this).debug(tag, "Notification listener disconnected");
        }

        public void deactivate() {
            active = false;
        }

        @Override
        public void onNotificationRemoved(final NotificationInfo info) {
            // Removals are recorded in history even while inactive, unlike posts, but they are
            // queued only while active.
            final TaggedLogger logger = getLogger(NotificationChecker.this);

            logger.verbose(tag, "onNotificationRemoved");

            // Record notification history
            //
            HistoryRecorder.getInstance().record(info);

            // Only queue notifications when active
            //
            if (active) {
                NotificationChecker.queueNotification(NotificationChecker.this, info);
            }
        }

        @Override
        public void onNotificationPosted(final NotificationInfo info) {
            getLogger(NotificationChecker.this).verbose(tag, "onNotificationPosted");

            // Only queue notifications when active
            //
            if (active) {
                NotificationChecker.queueNotification(NotificationChecker.this, info);
            }
        }

        public void activate() {
            active = true;
        }

        @Override
        public void onConnected() {
            getLogger(NotificationChecker.this).debug(tag, "Notification listener connected");
        }

        @Override
        public boolean isInitialized() {
            // Reports initialized only while active, so a deactivated listener counts as not
            // initialized.
            return active;
        }
    }


    /**
     * Get singleton instance of NotificationChecker.
     *
     * <p>Creates the instance if it doesn't exist. This method is thread-safe.</p>
     *
     * @return singleton instance
     */
    @NonNull
    synchronized public static NotificationChecker getInstance() {

        // Uses AppContext.requireInstance, so the app context must exist before the first call.
        if (instance == null) {
            instance = new NotificationChecker(
                ErrorReporter2.getInstance(),
                TaggedLogger.getInstance(),
                AppContext.requireInstance(),
                AppSettings.getInstance());
        }

        return instance;
    }
}
