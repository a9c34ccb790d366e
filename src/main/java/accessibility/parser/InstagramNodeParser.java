/*
 * Collects message text nodes from one messaging app by searching the tree for a fixed set of
 * message view ids. It keeps only nodes whose bounds end left of the screen's right edge.
 * findNodes first rejects events whose root is invalid or whose class name is not a frame layout.
 * It then runs findMessageNodes, which wraps each hit through wrapNode. A set is always returned,
 * empty when the event is skipped.
 */
package accessibility.parser;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.accessibility2.NodeCache;
import app.accessibility2.InstagramNode;
import app.accessibility2.MessageNode;
import app.AppContext;
import cyvaro.ZenlaVexConfig;
import logging.TaggedLogger;
import display.DisplayInfo;
import display.ScreenSize;

import accessibility.filters.ViewIdSetExcludeFilter;
import accessibility.search.NodeSearch;

import parsing.BaseMessageParser;

public class InstagramNodeParser extends BaseMessageParser {

    public final static Set<String> messageViewIds = new HashSet<>(
            Arrays.asList(
                    "com.instagram.android:id/direct_text_message_text_view",
                    "com.instagram.android:id/message_text")
    );
    public final static ViewIdSetExcludeFilter messageFilter = new ViewIdSetExcludeFilter(messageViewIds);

    public InstagramNodeParser() {
        this(TaggedLogger.getInstance(), AppContext.requireInstance(), ZenlaVexConfig.getInstance(AppContext.requireInstance()));
    }

    public InstagramNodeParser(@NonNull TaggedLogger logger, @NonNull AppContext appContext, @NonNull ZenlaVexConfig zenlaVexConfig) {
        super(logger, appContext, zenlaVexConfig, new NodeCache());
    }

    private boolean shouldSkip(@NonNull String packageName, @NonNull AccessibilityService service,
                               AccessibilityEvent event, AccessibilityNodeInfo root, @NonNull CharSequence eventClassName) {
        // The class name must equal the frame layout name exactly. Any other event class skips the
        // search.
        return NodeSearch.isInvalidRoot(root) || !eventClassName.equals("android.widget.FrameLayout");
    }

    @Override
    public MessageNode wrapNode(@NonNull AccessibilityNodeInfo nodeInfo) {
        return new InstagramNode(context, nodeInfo, config.getNodeSettings());
    }

    public final HashSet<MessageNode> findMessageNodes(AccessibilityNodeInfo root) {
        HashSet<MessageNode> result = new HashSet<>();

        if (root == null) {
            return result;
        }

        // The search always uses the app's own fixed package name, whatever packageName was passed
        // to findNodes.
        List<AccessibilityNodeInfo> nodes = NodeSearch.findAll(root, "com.instagram.android", messageFilter);
        for (AccessibilityNodeInfo node : nodes) {
            if (node == null || !isVisibleOnScreen(node)) {
                continue;
            }

            MessageNode messageNode = wrapNode(node);
            result.add(messageNode);
        }

        return result;
    }

    /**
     * Only the right edge is tested. On a 1080-wide screen, a node whose right bound is 1079
     * counts as visible, while one at 1080 or beyond does not. The left, top and bottom bounds are
     * ignored.
     */
    public final boolean isVisibleOnScreen(@NonNull AccessibilityNodeInfo node) {
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        ScreenSize size = DisplayInfo.getInstance().getScreenSize();
        return rect.right < size.width;
    }

    @Override
    public HashSet<MessageNode> findNodes(@NonNull String packageName, @NonNull AccessibilityService service, AccessibilityEvent event, AccessibilityNodeInfo root, @NonNull CharSequence eventClassName, boolean retryPass) {
        // This parser returns an empty set when it skips, whereas the frame and recycler parsers
        // return null.
        if (shouldSkip(packageName, service, event, root, eventClassName)) {
            return new HashSet<>();
        }

        return findMessageNodes(root);
    }
}
