/*
 * A chat message read from Telegram's window.
 */
package app.accessibility2;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.AppContext;
import cyvaro.ZenlaVexConfig;

public class TelegramNode extends MessageNode {
    public TelegramNode(@NonNull AppContext context, @NonNull AccessibilityNodeInfo nodeInfo, @NonNull ZenlaVexConfig nodeSettings) {
        super(context, nodeInfo, nodeSettings);
    }
}
