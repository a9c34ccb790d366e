/*
 * The console's device lines for the app lock (issue 12): the other apps on the device, the app in
 * front, and the windows the app draws over it (the lock screen). ConsoleSession hands it each
 * line first:
 *
 *   install <package> [label]   ->  installed <package>   (a launcher app; the package-added broadcast goes out)
 *   foreground <package>        ->  foreground <package>  (the usage event the usage-stats poller reads)
 *   screen                      ->  screen [[texts of one window the app added], ..]
 *   tap <text>...               ->  tapped <text> for each button with that text, in order | ? no button <text>
 */
package console;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

final class Device {

    private Device() {
    }

    /** True when [line] is one of the device lines (then done, its answer printed). */
    static boolean handle(String line, Consumer<String[]> print) {
        String[] f = line.split("\\s+");
        Application app = RuntimeEnvironment.getApplication();
        switch (f[0]) {
            case "install":
                if (f.length < 2) {
                    return false;
                }
                PackageInfo info = new PackageInfo();
                info.packageName = f[1];
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = f[1];
                info.applicationInfo.nonLocalizedLabel = f.length > 2 ? line.split("\\s+", 3)[2] : f[1];
                shadowOf(app.getPackageManager()).installPackage(info);
                ComponentName main = new ComponentName(f[1], f[1] + ".MainActivity");
                shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
                IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
                app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + f[1])));
                print.accept(new String[] {"installed", f[1]});
                return true;
            case "foreground":
                if (f.length < 2) {
                    return false;
                }
                UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
                shadowOf(usage).addEvent(f[1], System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
                print.accept(new String[] {"foreground", f[1]});
                return true;
            case "screen":
                List<Object> windows = new ArrayList<>();
                for (View v : windows(app)) {
                    List<Object> texts = new ArrayList<>();
                    texts(v, texts);
                    windows.add(texts);
                }
                print.accept(new String[] {"screen", ConsoleSession.json(windows)});
                return true;
            case "tap":
                for (int k = 1; k < f.length; k++) {
                    Button button = null;
                    for (View v : windows(app)) {
                        button = button != null ? button : button(v, f[k]);
                    }
                    if (button == null) {
                        print.accept(new String[] {"?", "no button " + f[k]});
                        return true;
                    }
                    button.performClick();
                    print.accept(new String[] {"tapped", f[k]});
                }
                return true;
            default:
                return false;
        }
    }

    private static List<View> windows(Context context) {
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private static void texts(View v, List<Object> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                texts(((ViewGroup) v).getChildAt(k), out);
            }
        }
    }

    private static Button button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                Button b = button(((ViewGroup) v).getChildAt(k), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
