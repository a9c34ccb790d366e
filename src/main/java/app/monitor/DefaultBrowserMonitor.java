package app.monitor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;

import java.util.Arrays;
import java.util.HashSet;

public class DefaultBrowserMonitor extends BaseStateMonitor {
    public static DefaultBrowserMonitor instance;
    /**
     * Empty means no known browser; resolveDefaultBrowser also returns empty when nothing
     * resolves.
     */
    public String lastBrowser = "";

    @NonNull
    public static synchronized DefaultBrowserMonitor getInstance() {
        if (instance == null) {
            instance = new DefaultBrowserMonitor();
        }
        return instance;
    }

    public DefaultBrowserMonitor() {
        super(new HashSet<EventType>(
                Arrays.asList(EventType.LMB_PERM_DEFAULT_BROWSER)),
                "LAMBADA_DEFAULT_BROWSER_KEY");
    }

    @Override
    public void applyState(boolean isServiceStart) {
        if (isServiceStart) {
            // On service start the persisted value is reloaded, so a change made while the service
            // was not running is reported at start.
            lastBrowser = getPrefs().getString("LAMBADA_DEFAULT_BROWSER_KEY", "");
        }
        String originalDefaultBrowser = resolveDefaultBrowser(getContext());
        // While inactive, lastBrowser is left unchanged, so a pending change is still reported
        // once the monitor becomes active.
        if (isActive() && !lastBrowser.equals(originalDefaultBrowser)) {
            dispatch((new AppEvent(EventType.LMB_PERM_DEFAULT_BROWSER, originalDefaultBrowser, isServiceStart))
                    .put(EventField.STRING_OLD_VALUE, lastBrowser));
            lastBrowser = originalDefaultBrowser;
            saveValue(originalDefaultBrowser);
        }
    }

    @NonNull
    public final String resolveDefaultBrowser(AppContext context) {
        if (context == null) {
            return "";
        }
        Intent query = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo resolve = context.getPackageManager().resolveActivity(query, PackageManager.MATCH_DEFAULT_ONLY);
        // A missing resolution or activityInfo yields "", which compares equal to the "no browser"
        // state.
        return (resolve != null && resolve.activityInfo != null) ? resolve.activityInfo.packageName : "";
    }
}
