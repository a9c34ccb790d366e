/*
 * A chat message read from Instagram's window.
 */
package app.accessibility2;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.AppContext;
import cyvaro.ZenlaVexConfig;

public class InstagramNode extends MessageNode {
    public InstagramNode(@NonNull AppContext context, @NonNull AccessibilityNodeInfo nodeInfo, @NonNull ZenlaVexConfig nodeSettings) {
        super(context, nodeInfo, nodeSettings);
    }
}
