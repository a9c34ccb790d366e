/*
 * Payload keyed on a chat number instead of message text. It extends AlertPayload directly, so it
 * sends no msg key, and it always puts the encoded number and country code. Three factories build
 * it from a stored record, a group node or a chat notification. The last two resolve the number
 * from a ChatReport through resolveNumber, return null when none is found, and use a fixed package
 * name with rcs false.
 */
package alert2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import app.AppContext;
import app.accessibility2.WhatsAppNode;
import app.notification.NotificationInfo;

import chat.history.ChatReport;

import reporting.ErrorReporter2;

import sms.SmsMessage;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class WhatsAppPayload extends AlertPayload {
    @Nullable
    public final String countryCode;
    @Nullable
    public final ChatReport contact;
    @NonNull
    public final String number;

    public WhatsAppPayload(
            @NonNull final AppContext context,
            @NonNull final String recordId,
            @NonNull final UUID uuid, final String packageName,
            @NonNull final String number, @Nullable final String countryCode,
            @Nullable final ChatReport contact,
            @NonNull final LambadaUrl url,
            final int urlCount,
            final boolean rcs,
            final boolean isSync
    ) {
        // Uses the constructor without a SIM slot, so the index passed upward is null.
        super(context, recordId, uuid, packageName, url, urlCount, rcs, isSync);
        this.number = number;
        this.countryCode = countryCode;
        this.contact = contact;
    }

    @NonNull
    public static WhatsAppPayload fromRecord(
            @NonNull final AppContext context,
            @NonNull final String recordId,
            @NonNull final SmsMessage source,
            @NonNull final LambadaUrl url,
            final boolean rcs,
            final boolean isSync
    ) {
        // A record already carries its own number, country code and URL count, so no ChatReport is
        // attached and rcs comes from the caller.
        return new WhatsAppPayload(context, recordId,
                source.getUuid(), source.getPackageName(),
                source.getNumber(), source.getCountryCode(),
                null,
                url, source.getUrlCount(),
                rcs, isSync
        );
    }

    @Nullable
    public static WhatsAppPayload fromGroup(
            @NonNull final AppContext context,
            @NonNull final String recordId,
            @NonNull final WhatsAppNode source,
            @NonNull final ChatReport contact,
            @NonNull final LambadaUrl url,
            final boolean isSync) {

        // Returning null instead of building a payload keeps the non-null number field valid.
        final String number = resolveNumber(contact);
        if (number == null) {
            return null;
        }

        return new WhatsAppPayload(context, recordId,
                source.getUuid(), "com.whatsapp",
                number, contact.getCountryCode(),
                contact,
                url, source.getUrls().size(),
                false, isSync
        );
    }

    @Nullable
    public static WhatsAppPayload fromChat(
            @NonNull final AppContext context,
            @NonNull final String recordId,
            @NonNull final NotificationInfo source,
            @NonNull final ChatReport contact,
            @NonNull final LambadaUrl url,
            final boolean isSync
    ) {
        // Same resolution as fromGroup, but the uuid and URL count come from the notification.
        final String number = resolveNumber(contact);

        if (number == null) {
            return null;
        }

        return new WhatsAppPayload(context, recordId,
                source.getUuid(), "com.whatsapp",
                number, contact.getCountryCode(),
                contact,
                url, source.getUrls().size(),
                false,
                isSync
        );
    }

    @Nullable
    public static String resolveNumber(@NonNull final ChatReport contact) {
        // Only phone, business and group contacts can yield a number; any other kind returns null.
        if (contact.isPhoneNumber() || contact.isBusinessAccount() || contact.isGroup()) {
            final String normalizedNumber = contact.getNormalizedNumber();
            // The chat name stands in for a missing normalized number only for business or group
            // contacts. A business contact with no normalized number and chat name Shop resolves
            // to Shop. A plain phone contact without a normalized number resolves to null.
            if (normalizedNumber == null && (contact.isBusinessAccount() || contact.isGroup())) {
                return contact.getChatName();
            }
            return normalizedNumber;
        }

        return null;
    }

    @NonNull
    @Override
    public JSONObject buildTextJson() {
        JSONObject r = super.buildTextJson();
        try {
            // number is never null here, so nr is always present, while cc is left out when the
            // country code is null.
            r = putNumber(r, this.number, this.countryCode);
            if (this.contact != null) {
                // The contact's JSON is passed to putGroupName before being nested under the
                // contact key.
                final JSONObject contactJson = this.contact.toJson();
                this.contact.putGroupName(contactJson);
                r.put("contact", contactJson);
            }
        } catch (final JSONException e) {
            ErrorReporter2.getInstance().report(e);
        }
        return r;
    }

}
