/*
 * Turns removed notifications into LMB_NOTIF_ALERTING events when the package and channel match a
 * configured pair, and records which fixed keywords occur in the text. The package-to-channel map
 * is parsed once in the constructor, so later config changes do not reach an existing instance.
 * onServiceCreate and onServiceDestroy add and remove this object as a service listener, while the
 * connection callbacks drive isInitialized. Matching events go to the base dispatch.
 */
package app.monitor;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import app.notification.NotificationInfo;
import app.notification.NotificationListeners;
import app.notification.SensorListener;
import control.ControlStageConfig;
import logging.TaggedLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class NotificationAlertListener extends AbstractNotificationListener
        implements SensorListener {

    /**
     * Set on the first getInstance call; getInstance is synchronized, so concurrent first calls
     * still create only one instance through it.
     */
    public static NotificationAlertListener instance = null;
    //keywords are set inside the code
    public final Set<String> keywords = new HashSet<String>();

    public boolean connected = false;

    /**
     * Maps a package name to the single channel id whose notifications produce events; there is
     * one channel per package.
     */
    public final HashMap<String, String> keywordMap;

    public final TaggedLogger logger;

    public static synchronized NotificationAlertListener getInstance() {
        if (instance == null) {
            final AppContext appContext = AppContext.requireInstance();
            instance = new NotificationAlertListener(
                    TaggedLogger.getInstance(),
                    ControlStageConfig.getInstance(appContext));
        }

        return instance;
    }

    public NotificationAlertListener(@NonNull TaggedLogger logger,
                                     @NonNull ControlStageConfig config) {
        super(new HashSet<EventType>(Collections.singleton(EventType.LMB_NOTIF_ALERTING)),
                new String[] { "NOTIFICATION_ACCESS" });

        this.logger = logger;
        this.keywordMap = parseKeywordMap(config.getAlertingNotificationChannels());

        keywords.add("code");
        keywords.add("verification");
        keywords.add("registration");
        keywords.add("registered");
        keywords.add("logged");
        keywords.add("out");
    }

    /**
     * Returns null unless package and channel are both present and the channel equals the one
     * mapped for the package; an unmapped package never matches because equals(null) is false.
     * ARRAY_KEYWORDS is null for null or empty text, and an empty array when no keyword occurs.
     * Example: "Your CODE is 123" gives ["code"].
     */
    public AppEvent buildEvent(@NonNull NotificationInfo info) {
        final String packageName = info.getPackageName();
        final String channelId = info.getChannelId();
        if (packageName == null || channelId == null) {
            return null;
        }

        final String expectedChannelId = keywordMap.get(packageName);
        if (!channelId.equals(expectedChannelId)) {
            return null;
        }

        final String text = info.getText();
        JSONArray keywordMatches = null;
        if (text != null && !text.isEmpty()) {
            keywordMatches = new JSONArray();
            // toLowerCase uses the default locale.
            final String textLowercase = text.toLowerCase();
            for (final String keyword : keywords) {
                if (textLowercase.contains(keyword)) {
                    keywordMatches.put(keyword);
                }
            }
        }

        final AppEvent event = new AppEvent(EventType.LMB_NOTIF_ALERTING, info.getPackageName())
                .put(EventField.STRING_CHANNEL_ID, channelId)
                .put(EventField.ARRAY_KEYWORDS, keywordMatches);

        return event;
    }

    /**
     * Each entry must be "package channel" separated by one space; entries that split into
     * anything but two fields are skipped. Example: "pkg chan" maps pkg to chan, but "pkg  chan"
     * (two spaces) splits into three fields and is dropped. For a repeated package, the entry seen
     * last in iteration wins.
     */
    public final HashMap<String, String> parseKeywordMap(Set<String> alertingChannels) {
        final HashMap<String, String> result = new HashMap<String, String>();
        for (final String channel : alertingChannels) {
            final String[] fields = channel.split(" ");
            if (fields.length == 2) {
                result.put(fields[0], fields[1]);
            }
        }

        return result;
    }

    @Override
    public void onNotificationPosted(NotificationInfo info) {
    }

    @Override
    public void onNotificationRemoved(NotificationInfo info) {
        final AppEvent event = buildEvent(info);
        if (event == null) {
            return;
        }

        dispatch(event);
    }

    @Override
    public void onServiceDestroy(AppContext appContext) {
        logger.debug(tag, "onDestroy");
        NotificationListeners.removeServiceListener(this);
    }

    @Override
    public void onDisconnected() {
        logger.debug(tag, "Listener disconnected");
        connected = false;
    }

    @Override
    public void onConnected() {
        logger.debug(tag, "Listener connected");
        connected = true;
    }

    @Override
    public void onServiceCreate(final AppContext appContext) {
        logger.debug(tag, "onServiceCreate");
        NotificationListeners.addServiceListener(this);
    }

    @Override
    public boolean isInitialized() {
        // the sensor is 'initialized' when the listener is connected
        return connected;
    }
}
