/*
 * Handles events from frame-like container classes and leaves node discovery to the base parser,
 * with a node cache of size 50. Nodes are wrapped as MessengerNode instances. Events whose class
 * name is not in the listed set are rejected with null rather than an empty set, so callers must
 * check for null.
 */
package accessibility.parser;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.accessibility2.MessageNode;
import app.accessibility2.NodeCache;
import app.accessibility2.MessengerNode;
import app.AppContext;
import cyvaro.ZenlaVexConfig;
import logging.TaggedLogger;

import parsing.BaseMessageParser;

public class FrameNodeParser extends BaseMessageParser {

    public static final HashSet<String> frameClassNames = new HashSet<>(Arrays.asList(
            "android.view.ViewGroup",
            "android.widget.FrameLayout",
            "androidx.recyclerview.widget.RecyclerView"
    ));

    public FrameNodeParser() {
        this(TaggedLogger.getInstance(), AppContext.requireInstance(), ZenlaVexConfig.getInstance(AppContext.requireInstance()));
    }

    public FrameNodeParser(@NonNull TaggedLogger logger, @NonNull AppContext appContext, @NonNull ZenlaVexConfig zenlaVexConfig) {
        super(logger, appContext, zenlaVexConfig, new NodeCache(50));
    }

    @Override
    public Set<MessageNode> findNodes(@NonNull String packageName, @NonNull AccessibilityService service, AccessibilityEvent event, AccessibilityNodeInfo root, @NonNull CharSequence eventClassName, boolean ignoreHashing) {
        // The class name is converted to a String because the set holds Strings, and a different
        // CharSequence type would not match by equals.
        if (!frameClassNames.contains(eventClassName.toString())) {
            return null;
        }
        return super.findNodes(packageName, service, event, root, eventClassName, ignoreHashing);
    }

    @Override
    public MessengerNode wrapNode(@NonNull AccessibilityNodeInfo nodeInfo) {
        // Wraps the node as a MessengerNode with the node settings currently held by config.
        return new MessengerNode(context, nodeInfo, config.getNodeSettings());
    }
}
