/*
 * The console's device lines for the app lock (issue 12): the other apps on the device, the app in
 * front, and the windows the app draws over it (the lock screen). ConsoleSession hands it each
 * line first:
 *
 *   install <package> [label]   ->  installed <package>   (a launcher app; the package-added broadcast goes out;
 *                                   its APK is a file holding the package name, so its MD5 is that of the name)
 *   foreground <package>        ->  foreground <package>  (the usage event the usage-stats poller reads)
 *   screen                      ->  screen [[texts of one window the app added], ..]
 *   tap <text>...               ->  tapped <text> for each button with that text, in order | ? no button <text>
 *                                   (no button but a posted notification with that id: its content intent is sent)
 *   time +<minutes>             ->  time <instant>  (the clock moved on; alarms now due fire; issue 21)
 */
package console;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

final class Device {

    /** The time "time" lines moved on, in ms. */
    private static long skipped;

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
                info.applicationInfo.sourceDir = apk(f[1]); // the scanner hashes it (issue 17)
                info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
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
                    if (button == null && notification(app, f[k]) != null) {
                        try {
                            notification(app, f[k]).getNotification().contentIntent.send();
                        } catch (android.app.PendingIntent.CanceledException e) {
                            print.accept(new String[] {"?", "cancelled " + f[k]});
                            return true;
                        }
                        print.accept(new String[] {"tapped", f[k]});
                        continue;
                    }
                    if (button == null) {
                        print.accept(new String[] {"?", "no button " + f[k]});
                        return true;
                    }
                    button.performClick();
                    print.accept(new String[] {"tapped", f[k]});
                }
                return true;
            case "time":
                if (f.length < 2 || !f[1].matches("\\+\\d+")) {
                    return false;
                }
                // the app dates its alarms by java.util.Calendar (the wall clock), so the skipped time adds up on that
                skipped += Duration.ofMinutes(Long.parseLong(f[1].substring(1))).toMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Long.parseLong(f[1].substring(1))));
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                    if (a.getTriggerAtMs() <= System.currentTimeMillis() + skipped) {
                        alarms.fireAlarm(a);
                    }
                }
                print.accept(new String[] {"time", java.time.Instant.ofEpochMilli(System.currentTimeMillis() + skipped).toString()});
                return true;
            default:
                return false;
        }
    }

    private static StatusBarNotification notification(Context context, String id) {
        for (StatusBarNotification n : ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (String.valueOf(n.getId()).equals(id) && n.getNotification().contentIntent != null) {
                return n;
            }
        }
        return null;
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

    /** A file standing for the package's APK: its bytes are the package name. */
    private static String apk(String packageName) {
        try {
            java.io.File file = java.io.File.createTempFile(packageName + "-", ".apk");
            file.deleteOnExit();
            java.nio.file.Files.write(file.toPath(), packageName.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return file.getPath();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
