/*
 * A chat message read from WhatsApp's window.
 */
package app.accessibility2;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.AppContext;
import app.metadata.MetadataOptions;
import chat.history.ChatReport;
import chat.history.WhatsAppFile;
import cyvaro.ZenlaVexConfig;

public class WhatsAppNode extends MessageNode {
    public WhatsAppNode(@NonNull AppContext context, @NonNull AccessibilityNodeInfo nodeInfo, @NonNull ZenlaVexConfig nodeSettings) {
        super(context, nodeInfo, nodeSettings);
    }

    // The chat report this message is scanned for (set by ScanResultManager.autoScan), the
    // attachment metadata to report with it, and its sender when WhatsApp shows one (groups).
    public ChatReport contentKind;
    public final MetadataOptions metadataOptions = new MetadataOptions();
    public WhatsAppFile senderInfo;
    // 0 while the message is shown as delivered.
    public int status = 0;

    public ChatReport getContentKind() {
        return contentKind;
    }

    public void setContentKind(ChatReport contentKind) {
        this.contentKind = contentKind;
    }

    @NonNull
    public MetadataOptions getMetadataOptions() {
        return metadataOptions;
    }

    public WhatsAppFile getSenderInfo() {
        return senderInfo;
    }

    public int getStatus() {
        return status;
    }
}
