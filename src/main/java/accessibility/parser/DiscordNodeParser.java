/*
 * Finds message text nodes in one messaging app's accessibility tree and wraps them as message
 * nodes for the shared base parser. findNodes first looks for container nodes. For each container
 * it picks either the container itself or its first text view, skipping nodes whose view id is in
 * the ignored set. Only when this yields nothing does it fall back to matching text views
 * directly. The filters are built per instance, and the node cache passed to the base class has
 * size 100.
 */
package accessibility.parser;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.accessibility2.DiscordNode;
import app.accessibility2.MessageNode;
import app.accessibility2.NodeCache;
import app.AppContext;
import cyvaro.ZenlaVexConfig;
import logging.TaggedLogger;

import accessibility.filters.ClassNameExcludeFilter;
import accessibility.filters.ClassNameMatcher;
import accessibility.filters.NodeMatcher;
import accessibility.filters.NotImportantFilter;
import accessibility.filters.TextPresenceFilter;
import accessibility.search.NodeSearch;

import parsing.BaseMessageParser;

public class DiscordNodeParser extends BaseMessageParser {

    public final String idPrefix = "com.discord:id/";
    /**
     * Nodes whose view id equals any of these are skipped as candidates. A node without a view id
     * is never skipped.
     */
    public final Set<String> ignoredIds = new HashSet<>(Arrays.asList(
            idPrefix + "author_name",
            idPrefix + "title",
            idPrefix + "timestamp",
            idPrefix + "provider"
    ));

    public static final ClassNameMatcher textViewFilter = new ClassNameMatcher("android.widget.TextView");
    public static final ClassNameExcludeFilter layoutFilter = new ClassNameExcludeFilter("android.view.ViewGroup", "android.widget.RelativeLayout");
    public static final TextPresenceFilter anyFilter = new TextPresenceFilter(true);

    public final NodeMatcher[] containerFilters;
    public final NodeMatcher[] leafFilters;

    {
        // The container search uses the layout and text presence filters. The leaf search uses the
        // text view filter, the text presence filter and a not-important filter created separately
        // for each parser.
        containerFilters = new NodeMatcher[]{layoutFilter, anyFilter};

        NotImportantFilter notImportantFilter = new NotImportantFilter();
        leafFilters = new NodeMatcher[]{textViewFilter, anyFilter, notImportantFilter};
    }

    public DiscordNodeParser() {
        this(TaggedLogger.getInstance(), AppContext.requireInstance(), ZenlaVexConfig.getInstance(AppContext.requireInstance()));
    }

    public DiscordNodeParser(@NonNull TaggedLogger logger, @NonNull AppContext appContext, @NonNull ZenlaVexConfig zenlaVexConfig) {
        super(logger, appContext, zenlaVexConfig, new NodeCache(100));
    }

    @Override
    public MessageNode wrapNode(@NonNull AccessibilityNodeInfo nodeInfo) {
        return new DiscordNode(context, nodeInfo, config.getNodeSettings());
    }

    @Override
    public Set<MessageNode> findNodes(@NonNull String packageName, @NonNull AccessibilityService service, AccessibilityEvent event, AccessibilityNodeInfo root, @NonNull CharSequence eventClassName, boolean ignoreHashing) {
        Set<MessageNode> nodes = new HashSet<>();

        if (root != null) {
            List<AccessibilityNodeInfo> candidates = findContainerNodes(packageName, root);

            if (candidates.isEmpty()) {
                // no container candidates, fall back to leaf nodes

                candidates = findLeafNodes(packageName, root);
            }

            for (AccessibilityNodeInfo info : candidates) {
                MessageNode node = wrapNode(info);
                nodes.add(node);
            }
        }

        return nodes;
    }

    public List<AccessibilityNodeInfo> findLeafNodes(@NonNull String packageName, @NonNull AccessibilityNodeInfo root) {
        return NodeSearch.findAll(root, packageName, leafFilters);
    }

    /**
     * Each container yields at most one candidate: the container itself if it has no children, the
     * container itself if it has no text view descendant, or otherwise its first text view
     * descendant.
     */
    public List<AccessibilityNodeInfo> findContainerNodes(@NonNull String packageName, @NonNull AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> containerNodes = NodeSearch.findAll(root, packageName, containerFilters);
        List<AccessibilityNodeInfo> candidates = new ArrayList<>();

        for (AccessibilityNodeInfo containerNode : containerNodes) {
            if (containerNode.getChildCount() == 0) {
                if (isIgnored(containerNode)) {
                    continue;
                }

                candidates.add(containerNode);
                continue;
            }

            List<AccessibilityNodeInfo> textNodes = NodeSearch.findDescendants(true, containerNode, packageName, textViewFilter);

            if (textNodes.isEmpty()) {
                if (isIgnored(containerNode)) {
                    continue;
                }

                // no text view inside, use the container itself

                candidates.add(containerNode);
                continue;
            }

            AccessibilityNodeInfo textNode = textNodes.get(0);

            // Only the first text view is checked. If its id is ignored, for example an author
            // name, the whole container is dropped instead of trying later text views.
            if (isIgnored(textNode)) {
                continue;
            }

            candidates.add(textNode);
        }

        return candidates;
    }

    public final boolean isIgnored(@NonNull AccessibilityNodeInfo info) {
        String id = info.getViewIdResourceName();

        // The lookup is by exact id, including the app's id prefix.
        return id != null && ignoredIds.contains(id);
    }
}
