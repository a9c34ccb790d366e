/*
 * Treats every direct child of the first RecyclerView found under the root as a candidate message,
 * and wraps each child that has non-empty text through wrapNode. It returns null, not an empty
 * set, in three cases: the event class is not a frame layout or view group, root is null, or no
 * RecyclerView is found. An empty set therefore means a list was found but no child had text.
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
import app.accessibility2.TelegramNode;
import app.AppContext;
import cyvaro.ZenlaVexConfig;
import logging.TaggedLogger;

import accessibility.filters.ClassNameMatcher;
import accessibility.search.NodeSearch;

import parsing.BaseMessageParser;

public class RecyclerChildParser extends BaseMessageParser {

    public static final HashSet<String> frameClassNames = new HashSet<>(Arrays.asList(
            "android.widget.FrameLayout",
            "android.view.ViewGroup"
    ));
    public static final ClassNameMatcher recyclerFilter =
            new ClassNameMatcher("androidx.recyclerview.widget.RecyclerView");

    public RecyclerChildParser() {
        this(TaggedLogger.getInstance(), AppContext.requireInstance(), ZenlaVexConfig.getInstance(AppContext.requireInstance()));
    }

    public RecyclerChildParser(@NonNull TaggedLogger logger, @NonNull AppContext appContext, @NonNull ZenlaVexConfig zenlaVexConfig) {
        super(logger, appContext, zenlaVexConfig, new NodeCache());
    }

    @Override
    public Set<MessageNode> findNodes(@NonNull String packageName, @NonNull AccessibilityService service, AccessibilityEvent event, AccessibilityNodeInfo root, @NonNull CharSequence eventClassName, boolean ignoreHashing) {
        if (!frameClassNames.contains(eventClassName.toString())) {
            return null;
        }
        if (root == null) {
            return null;
        }

        AccessibilityNodeInfo parent =
                NodeSearch.findFirst(root, packageName, recyclerFilter);
        if (parent == null) {
            return null;
        }

        Set<MessageNode> result = new HashSet<>();
        // Only direct children are checked, and each child's own text must be non-empty. Text held
        // only in deeper descendants is not picked up.
        int n = parent.getChildCount();
        for (int i = 0; i < n; i++) {
            // getChild can return null, and such slots are skipped.
            AccessibilityNodeInfo child = parent.getChild(i);
            if (child == null) {
                continue;
            }

            CharSequence text = child.getText();
            if (text == null || text.length() == 0) {
                // no text to scan

                continue;
            }

            result.add(wrapNode(child));
        }

        return result;
    }

    @Override
    public TelegramNode wrapNode(@NonNull AccessibilityNodeInfo nodeInfo) {
        return new TelegramNode(context, nodeInfo, config.getNodeSettings());
    }
}
