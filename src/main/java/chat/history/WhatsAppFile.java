/*
 * The sender details a WhatsApp message node carries (its getSenderInfo), gathered by
 * ScanResultManager.collectSources: the sender's name as shown above the message.
 */
package chat.history;

import androidx.annotation.NonNull;

public class WhatsAppFile {
    public final String sender;

    public WhatsAppFile(@NonNull String sender) {
        this.sender = sender;
    }
}
