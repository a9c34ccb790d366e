/*
 * Turns a chat report the cloud answered on into the ConversationSnapshot the consent flow takes
 * (ZenlaVexObserverLogic.registerSensorListener): the chat's identity, the texts kept for it as
 * received messages, and the cloud's match id.
 */
package chat.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import consent.ConversationIdentity;
import consent.ConversationMessage;
import consent.ConversationSnapshot;
import packages.PackageId;

public class ContactExporter {
    public static final String WHATSAPP_PACKAGE = "com.whatsapp";

    @NonNull
    public static ConversationSnapshot buildPayload(@NonNull ChatReport report, @Nullable String matchId) {
        long now = System.currentTimeMillis();
        List<ConversationMessage> messages = new ArrayList<>();
        synchronized (report) {
            for (String text : report.texts) {
                messages.add(new ConversationMessage(text, ConversationMessage.Direction.RECEIVED, now, null,
                        ConversationMessage.MessageKind.TEXT, null, null, null, false, null));
            }
        }
        ConversationIdentity identity = new ConversationIdentity(new PackageId(WHATSAPP_PACKAGE), report.getChatName(),
                report.phoneNumber, "", 0, report.getContact());
        return new ConversationSnapshot(identity, now, messages, matchId, messages.size());
    }
}
