/*
 * Message payload that adds the contact's number and JSON next to the encoded message text. It
 * does so only when includeContact is set and a ChatReport is present. For notifications the
 * caller supplies the contact; for accessibility nodes it comes from the node's getContentKind().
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

import org.json.JSONException;
import org.json.JSONObject;

public class ContactPayload extends MessagePayload {
    public final boolean includeContact;
    @Nullable
    public final ChatReport contact;

    public ContactPayload(
            @NonNull final AppContext context,
            @NonNull final String recordId,
            @NonNull final NotificationInfo source,
            @Nullable final ChatReport contact,
            @NonNull final LambadaUrl url,
            final boolean includeContact,
            final boolean isSync
    ) {
        super(context, recordId, source, url, isSync);
        this.contact = contact;
        this.includeContact = includeContact;
    }

    public ContactPayload(
            @NonNull final AppContext context,
            @NonNull final String recordId,
            @NonNull final WhatsAppNode source,
            @NonNull final LambadaUrl url,
            final boolean includeContact,
            final boolean isSync
    ) {
        super(context, recordId, source, url, isSync);
        this.contact = source.getContentKind();
        this.includeContact = includeContact;
    }

    @NonNull
    @Override
    public JSONObject buildTextJson() {
        JSONObject r = super.buildTextJson();
        try {
            // When includeContact is false or contact is null, the result is just the
            // MessagePayload JSON.
            if (includeContact && this.contact != null) {
                // The number is chosen in order: the normalized number for phone contacts, then
                // the chat name for business accounts, then the chat name for groups.
                String number = null;

                if (this.contact.isPhoneNumber()) {
                    number = this.contact.getNormalizedNumber();
                }

                // This differs from WhatsAppPayload.resolveNumber. A business account that is not
                // a phone number gets its chat name here even when a normalized number exists.
                if (number == null && this.contact.isBusinessAccount()) {
                    number = this.contact.getChatName();
                }

                if (number == null && contact.isGroup()) {
                    number = this.contact.getChatName();
                }

                // With no number, the nr and cc keys are skipped, but the contact JSON is still
                // added.
                if (number != null) {
                    r = putNumber(r, number, this.contact.getCountryCode());
                }

                JSONObject contactJson = this.contact.toJson();
                this.contact.putGroupName(contactJson);
                r.put("contact", contactJson);
            }
        } catch (final JSONException e) {
            ErrorReporter2.getInstance().report(e);
        }
        return r;
    }

}
