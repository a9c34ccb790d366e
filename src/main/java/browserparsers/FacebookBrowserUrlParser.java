/*
 * BrowserUrlHandler's parser for Facebook's in-app browser: the first web address shown in the
 * window (its title bar shows the page's address), as a social browser URL of the package.
 */
package browserparsers;

import android.accessibilityservice.AccessibilityService;
import android.util.Patterns;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialBrowserUrl;

import java.util.regex.Matcher;

import jallevia.BrowserUrlSource;

public class FacebookBrowserUrlParser extends BrowserUrlSource {
    @Override
    public LambadaSocialBrowserUrl detect(@NonNull String packageName, @NonNull AccessibilityService service, AccessibilityEvent event,
                                          AccessibilityNodeInfo source, @NonNull CharSequence sourceType, boolean useRawNode) {
        String url = findUrl(source, 0);
        return url == null ? null : new LambadaSocialBrowserUrl(url, packageName, System.currentTimeMillis());
    }

    public static String findUrl(AccessibilityNodeInfo node, int depth) {
        if (node == null || depth > 20) return null;
        CharSequence text = node.getText();
        if (text != null) {
            Matcher matcher = Patterns.WEB_URL.matcher(text);
            if (matcher.find()) return matcher.group();
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            String url = findUrl(node.getChild(i), depth + 1);
            if (url != null) return url;
        }
        return null;
    }
}
