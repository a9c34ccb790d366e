/*
 * Payload for one message's text, which is encoded into the msg key on top of the AlertPayload
 * JSON. The three constructors take the uuid, package name, text and URL count from a
 * notification, from an accessibility node, or from explicit arguments.
 */
package alert2;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import app.AppContext;
import app.accessibility2.MessageNode;
import app.notification.NotificationInfo;

import boot.AppSettings;

import reporting.ErrorReporter2;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * See {@link AlertPayload}
 */
public class MessagePayload extends AlertPayload {
    @NonNull
    public final String message;

    public MessagePayload(
            @NonNull final AppContext context,
            @NonNull final String recordId,
            @NonNull final NotificationInfo source,
            @NonNull final LambadaUrl url,
            final boolean isSync
    ) {
        // Notification and node sources always send rcs false and SIM slot 0. urlCount is the size
        // of the source's URL list, for example 3 for three detected links.
        super(context, recordId, source.getUuid(), source.getPackageName(), url, source.getUrls().size(), false, isSync, 0);
        this.message = source.getText();
    }

    public MessagePayload(
            @NonNull final AppContext context,
            @NonNull final String recordId,
            @NonNull final MessageNode source,
            @NonNull final LambadaUrl url,
            final boolean isSync
    ) {
        super(context, recordId, source.getUuid(), source.getPackageName(), url, source.getUrls().size(), false, isSync, 0);
        // The text is read once here, not at JSON build time.
        this.message = source.getText();
    }

    public MessagePayload(
            @NonNull final AppContext context,
            @NonNull final String recordId,
            @NonNull final UUID uuid,
            final String packageName,
            @NonNull final String message,
            @NonNull final LambadaUrl url,
            final int urlCount,
            final boolean rcs,
            final boolean isSync,
            final int simSlotIndex
    ) {
        super(context, recordId, uuid, packageName, url, urlCount, rcs, isSync, simSlotIndex);
        this.message = message;
    }

    @NonNull
    @Override
    public JSONObject buildTextJson() {
        final JSONObject r = super.buildTextJson();
        try {
            // The text is encoded the same way as the phone number in putNumber. On a
            // JSONException, the parent's _id and rcs keys still remain.
            r.put("msg", AppSettings.getInstance().encodeValue(message, appContext));
        } catch (final JSONException e) {
            ErrorReporter2.getInstance().report(e);
        }
        return r;
    }
}
