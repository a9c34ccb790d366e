/*
 * Base of the per-app chat message parsers. parseMessages picks the node to read (the node handed
 * with the event, or the active window's root when there is none), and findNodes collects the
 * nodes of the app's package that hold text and wraps each one through wrapNode. Parsers for apps
 * with a known layout override findNodes. Each parser keeps its own node cache, which the messenger
 * handler uses to skip messages it already queued.
 */
package parsing;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import app.AppContext;
import app.accessibility2.MessageNode;
import app.accessibility2.NodeCache;
import cyvaro.ZenlaVexConfig;
import logging.TaggedLogger;

public abstract class BaseMessageParser {

    /**
     * The settings handed to every node a parser wraps.
     */
    public static final class ParserConfig {
        @NonNull
        public final ZenlaVexConfig nodeSettings;

        public ParserConfig(@NonNull ZenlaVexConfig nodeSettings) {
            this.nodeSettings = nodeSettings;
        }

        @NonNull
        public ZenlaVexConfig getNodeSettings() {
            return nodeSettings;
        }
    }

    @NonNull
    public final TaggedLogger logger;
    @NonNull
    public final String logTag;
    @NonNull
    public final AppContext context;
    @NonNull
    public final ParserConfig config;
    @NonNull
    public final NodeCache cache;

    public BaseMessageParser(@NonNull TaggedLogger logger, @NonNull AppContext appContext, @NonNull ZenlaVexConfig zenlaVexConfig, @NonNull NodeCache cache) {
        this.logger = logger;
        this.logTag = logger.tagFor(this);
        this.context = appContext;
        this.config = new ParserConfig(zenlaVexConfig);
        this.cache = cache;
    }

    @NonNull
    public abstract MessageNode wrapNode(@NonNull AccessibilityNodeInfo nodeInfo);

    /**
     * May return null when the parser rejects the event; MessengerHandler treats null like an
     * empty set.
     */
    public Set<MessageNode> parseMessages(@NonNull String packageName, @NonNull AccessibilityService service, AccessibilityEvent event,
                                          AccessibilityNodeInfo source, @NonNull CharSequence sourceType, boolean useRawNode) {
        AccessibilityNodeInfo root = source;
        if (root == null && !useRawNode) {
            root = service.getRootInActiveWindow();
        }
        return findNodes(packageName, service, event, root, sourceType, useRawNode);
    }

    /**
     * Breadth-first walk from root; every node of the package with non-empty text is wrapped.
     */
    public Set<MessageNode> findNodes(@NonNull String packageName, @NonNull AccessibilityService service, AccessibilityEvent event,
                                      AccessibilityNodeInfo root, @NonNull CharSequence eventClassName, boolean ignoreHashing) {
        final Set<MessageNode> result = new HashSet<>();
        if (root == null) {
            return result;
        }
        final LinkedList<AccessibilityNodeInfo> queue = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            final AccessibilityNodeInfo node = queue.poll();
            if (node == null) {
                continue;
            }
            final CharSequence text = node.getText();
            final CharSequence pkg = node.getPackageName();
            if (text != null && text.length() > 0 && pkg != null && packageName.contentEquals(pkg)) {
                result.add(wrapNode(node));
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                queue.add(node.getChild(i));
            }
        }
        return result;
    }

    @NonNull
    public NodeCache getCache() {
        return cache;
    }
}
