/*
 * The console's device lines for the app lock: the other apps on the device, the app in
 * front, and the windows the app draws over it (the lock screen). ConsoleSession hands it each
 * line first:
 *
 *   install <package> [label]   ->  installed <package>   (a launcher app; the package-added broadcast goes out;
 *                                   its APK is a file holding the package name, so its MD5 is that of the name)
 *   foreground <package>        ->  foreground <package>  (the usage event the usage-stats poller reads)
 *   screen                      ->  screen [[texts of one window the app added], ..]
 *   tap <text>...               ->  tapped <text> for each button with that text, in order | ? no button <text>
 *                                   (no button but a posted notification with that id: its content intent is sent)
 *   time +<minutes>             ->  time <instant>  (the clock moved on; alarms now due fire)
 *   a11y <package> <text>...    ->  a11y <package>  (a window of text nodes, "quoted" for spaces, handed to the
 *                                   accessibility service as a window change and a content change)
 *   push <json data>            ->  pushed  (an FCM data message handed to the app's messaging service)
 *   allow vpn                   ->  allowed vpn  (the person accepts the system VPN consent: VpnService.prepare answers null)
 *   dns <domain> [package]      ->  dns <domain> ALLOWED|BLOCKED|FIREWALLED|NO_TUNNEL  (a DNS query from the app,
 *                                   by its uid, handed to the tunnel stand-in, intra.Intra.query)
 *                                   | dns <domain> BYPASSED  (the app is one the VPN leaves out: its query goes around it)
 *
 * and for the anti-theft:
 *
 *   location <lat> <lon>        ->  location <lat> <lon>  (the user allowed location; GPS on, the device is there)
 *   grant overlay|admin...      ->  granted <what>  (the user allowed drawing over apps / accepted the app's device admin)
 *
 * and for the scam alert:
 *
 *   grant sms|notifications     ->  granted <what>  (SMS permissions / notification access: the system connects the
 *                                   app's notification listener)
 *   notify <package> <title> <text>
 *                               ->  notified <package>  (another app posts a notification, "quoted" title for spaces;
 *                                   the system hands it to the app's notification listener)
 *   call-in <number>            ->  screened <number> {"disallow":..,"reject":..,"silence":..,"skipCallLog":..,"skipNotification":..}
 *                                   | screened <number> none  (a ringing incoming call handed to the app's call screening
 *                                   service; its answer)
 *   command <email> <name> [json params]
 *                               ->  command <name> <command_id> <status the app completed it with | queued>
 *                                   (the owner's portal queued it on the cloud stand-in, POST /portal/command; its push
 *                                   comes in through the app's messaging service; waits up to console.wait seconds)
 *                                   | ? command: <reason>
 */
package console;

import android.app.AlarmManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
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
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.bd.android.connect.push.PushService;
import com.google.firebase.messaging.RemoteMessage;
import com.lantavia.lambada.sensors.NotificationsSensor$NotificationService;
import com.lantavia.lambada.shared.phone.ScreeningService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCallScreeningService;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

public final class Device {

    /** The time "time" lines moved on, in ms. */
    private static long skipped;

    private Device() {
    }

    /** True when [line] is one of the device lines (then done, its answer printed). */
    public static boolean handle(String line, Consumer<String[]> print) {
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
                // its APK: a file of its own, which the scans hash
                info.applicationInfo.sourceDir = apk(app, f[1]);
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
            case "sms":
                // as the modem hands it in: SMS_RECEIVED with one SMS-DELIVER PDU (UCS-2 text)
                if (f.length < 3) {
                    return false;
                }
                Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
                sms.putExtra("pdus", new Object[] {deliverPdu(f[1], line.split("\\s+", 3)[2])});
                sms.putExtra("format", "3gpp");
                app.sendBroadcast(sms);
                print.accept(new String[] {"sms", f[1]});
                return true;
            case "notify":
                String rest = f.length < 4 ? "" : line.split("\\s+", 3)[2];
                java.util.regex.Matcher title = java.util.regex.Pattern.compile("\"([^\"]*)\"\\s+|(\\S+)\\s+").matcher(rest);
                if (!title.lookingAt()) {
                    return false;
                }
                android.app.Notification posted = new android.app.Notification.Builder(app, "default")
                        .setContentTitle(title.group(1) != null ? title.group(1) : title.group(2))
                        .setContentText(rest.substring(title.end())).build();
                listener().onNotificationPosted(new StatusBarNotification(f[1], f[1], ++notified, null, 0, 0, posted,
                        android.os.Process.myUserHandle(), null, System.currentTimeMillis()));
                print.accept(new String[] {"notified", f[1]});
                return true;
            case "call-in":
                if (f.length < 2) {
                    return false;
                }
                if (screening == null) {
                    screening = Robolectric.buildService(ScreeningService.class).create().get();
                }
                android.telecom.Call.Details ringing = CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", f[1], null))
                        .setCallDirection(android.telecom.Call.Details.DIRECTION_INCOMING).setState(android.telecom.Call.STATE_RINGING).build();
                screening.onScreenCall(ringing);
                shadowOf(Looper.getMainLooper()).idle();
                ShadowCallScreeningService shadowScreening = Shadow.extract(screening);
                print.accept(new String[] {"screened", f[1], shadowScreening.getLastRespondToCallInput().filter(r -> r.getCallDetails() == ringing).map(r -> String.format(
                        "{\"disallow\":%b,\"reject\":%b,\"silence\":%b,\"skipCallLog\":%b,\"skipNotification\":%b}",
                        r.getCallResponse().getDisallowCall(), r.getCallResponse().getRejectCall(), r.getCallResponse().getSilenceCall(),
                        r.getCallResponse().getSkipCallLog(), r.getCallResponse().getSkipNotification())).orElse("none")});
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
                shadowOf(Looper.getMainLooper()).idle();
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
            case "push":
                if (f.length < 2) {
                    return false;
                }
                try {
                    JSONObject data = new JSONObject(line.split("\\s+", 2)[1]);
                    Bundle bundle = new Bundle();
                    for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        bundle.putString(key, String.valueOf(data.get(key)));
                    }
                    Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
                } catch (JSONException e) {
                    print.accept(new String[] {"?", "bad json: " + e.getMessage()});
                    return true;
                }
                print.accept(new String[] {"pushed"});
                return true;
            case "time":
                if (f.length < 2 || !f[1].matches("\\+\\d+")) {
                    return false;
                }
                // work that earlier lines started on the app's worker threads (an event saved, its sync enqueued) gets a
                // second of real time first, the clock following it (the usage-stats poller's passes), as it would on a
                // device before the time passes
                for (int i = 0; i < 50; i++) {
                    ConsoleSession.followClock();
                    java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L);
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
            case "location":
                if (f.length < 3 || !f[1].matches("-?[\\d.]+") || !f[2].matches("-?[\\d.]+")) {
                    return false;
                }
                shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                LocationManager locations = app.getSystemService(LocationManager.class);
                shadowOf(locations).setLocationEnabled(true);
                shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                Location here = new Location(LocationManager.GPS_PROVIDER);
                here.setLatitude(Double.parseDouble(f[1]));
                here.setLongitude(Double.parseDouble(f[2]));
                here.setAccuracy(10f);
                here.setTime(System.currentTimeMillis());
                shadowOf(locations).simulateLocation(here);
                print.accept(new String[] {"location", f[1], f[2]});
                return true;
            case "grant":
                for (int k = 1; k < f.length; k++) {
                    if (f[k].equals("overlay")) {
                        ShadowSettings.setCanDrawOverlays(true);
                    } else if (f[k].equals("sms")) {
                        shadowOf(app).grantPermissions(android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.READ_SMS);
                    } else if (f[k].equals("notifications")) {
                        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                                new ComponentName(app, NotificationsSensor$NotificationService.class).flattenToString());
                        listener().onListenerConnected();
                    } else if (f[k].equals("admin")) {
                        List<ResolveInfo> admins = app.getPackageManager().queryBroadcastReceivers(
                                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()), 0);
                        if (admins.isEmpty()) {
                            print.accept(new String[] {"?", "no device admin"});
                            return true;
                        }
                        ComponentName admin = new ComponentName(app, admins.get(0).activityInfo.name);
                        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
                        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
                    } else {
                        return false;
                    }
                    print.accept(new String[] {"granted", f[k]});
                }
                return true;
            case "command":
                if (f.length < 3) {
                    return false;
                }
                command(app, f[1], f[2], f.length > 3 ? line.split("\\s+", 4)[3] : null, print);
                return true;
            case "a11y":
                if (f.length < 2) {
                    return false;
                }
                accessibilityEvents(app, f[1], line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
                print.accept(new String[] {"a11y", f[1]});
                return true;
            case "allow":
                if (f.length < 2 || !f[1].equals("vpn")) {
                    return false;
                }
                ShadowVpnService.setPrepareResult(null);
                print.accept(new String[] {"allowed", "vpn"});
                return true;
            case "dns":
                if (f.length < 2) {
                    return false;
                }
                int uid = -1;
                if (f.length > 2) {
                    try {
                        uid = app.getPackageManager().getApplicationInfo(f[2], 0).uid;
                    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                        print.accept(new String[] {"?", "no package " + f[2]});
                        return true;
                    }
                }
                try {
                    // the tunnel's listeners may post to the main looper: it idles while the answer comes
                    // a VPN just started brings its tunnel up a few seconds later here (classes loaded and instrumented
                    // on first use): the query waits for it as long as a call waits for its answer
                    long up = System.currentTimeMillis() + 1000L * Integer.getInteger("console.wait", 10);
                    while (intra.Intra.running() == null && System.currentTimeMillis() < up) {
                        ConsoleSession.followClock();
                        Thread.sleep(5);
                    }
                    // the VPN up (again, after a restart) leaves the app out or not
                    if (f.length > 2 && ShadowVpnServiceBuilder.leavesOut(f[2])) {
                        print.accept(new String[] {"dns", f[1], "BYPASSED"});
                        return true;
                    }
                    java.util.concurrent.Future<String> answer = intra.Intra.query(f[1], uid);
                    long deadline = System.currentTimeMillis() + 30_000;
                    while (!answer.isDone() && System.currentTimeMillis() < deadline) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(5);
                    }
                    print.accept(new String[] {"dns", f[1], answer.get(0, java.util.concurrent.TimeUnit.SECONDS)});
                } catch (Exception e) {
                    print.accept(new String[] {"?", "dns " + f[1] + ": " + e});
                }
                return true;
            default:
                return false;
        }
    }

    /** The owner's portal queues a remote command; its push reaches the app's messaging service. */
    private static void command(Application app, String email, String name, String params, Consumer<String[]> print) {
        try {
            JSONObject answer = portal(new JSONObject().put("email", email).put("command", name)
                    .put("params", params == null ? new JSONObject() : new JSONObject(params)));
            if (answer.has("message")) {
                print.accept(new String[] {"?", "command: " + answer.optString("message")});
                return;
            }
            String id = new JSONObject(answer.getString("app_fields")).getJSONObject("event_params").getString("command_id");
            Bundle data = new Bundle();
            data.putString("content", answer.toString());
            Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(data));
            long deadline = System.currentTimeMillis() + 1000L * Long.getLong("console.wait", 10L);
            Object status;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(200);
                status = portal(new JSONObject().put("email", email).put("command_id", id)).opt("status");
            } while ("queued".equals(status) && System.currentTimeMillis() < deadline);
            status = status instanceof JSONObject ? ((JSONObject) status).opt("status") : status;
            print.accept(new String[] {"command", name, id, String.valueOf(status)});
        } catch (IOException | JSONException | InterruptedException e) {
            print.accept(new String[] {"?", "command: " + e});
        }
    }

    /** POST /portal/command on the cloud stand-in: its answer (an error's has "message"). */
    private static JSONObject portal(JSONObject body) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://127.0.0.1:" + cloud.standin.CloudServer.DEFAULT_PORT + "/portal/command").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        int status = c.getResponseCode();
        return new JSONObject(new String((status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(),
                StandardCharsets.UTF_8));
    }

    /** The app's notification listener, as the system binds it; ids of the notifications other apps posted. */
    private static NotificationsSensor$NotificationService notifications;
    private static int notified;
    /** The app's call screening service, as the system binds it. */
    private static ScreeningService screening;

    private static NotificationsSensor$NotificationService listener() {
        if (notifications == null) {
            notifications = Robolectric.buildService(NotificationsSensor$NotificationService.class).create().get();
        }
        return notifications;
    }

    /** The app's accessibility service, turned on in the settings and connected on first use. */
    private static BdAccessibilityService accessibility;

    private static void accessibilityEvents(Application app, String pkg, String texts) {
        if (accessibility == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    new ComponentName(app, BdAccessibilityService.class).flattenToString());
            accessibility = Robolectric.buildService(BdAccessibilityService.class).create().get();
            try {
                java.lang.reflect.Method connected = BdAccessibilityService.class.getDeclaredMethod("onServiceConnected");
                connected.setAccessible(true);
                connected.invoke(accessibility);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        root.setClassName("android.widget.FrameLayout");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(texts);
        while (m.find()) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setPackageName(pkg);
            node.setClassName("android.widget.TextView");
            node.setText(m.group(1) != null ? m.group(1) : m.group(2));
            shadowOf(root).addChild(node);
        }
        shadowOf(accessibility).setRootInActiveWindow(root);
        for (int type : new int[] {AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED}) {
            AccessibilityEvent event = new AccessibilityEvent(type);
            event.setPackageName(pkg);
            event.setClassName("android.widget.FrameLayout");
            ShadowAccessibilityRecord record = Shadow.extract(event);
            record.setSourceNode(root);
            accessibility.onAccessibilityEvent(event);
        }
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, UCS-2 text, time now) from [from] (digits, optional +). */
    public static byte[] deliverPdu(String from, String text) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        String digits = from.replaceAll("[^0-9]", "");
        out.write(0x00);
        out.write(0x04);
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        out.write(0x00);
        out.write(0x08);
        java.time.ZonedDateTime t = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC);
        for (int v : new int[] {t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), 0}) {
            out.write((v % 10) << 4 | (v / 10));
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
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

    /** A file standing for the installed package's APK (its name as content), under the app's cache. */
    private static String apk(Application app, String packageName) {
        java.io.File file = new java.io.File(app.getCacheDir(), "apks/" + packageName + ".apk");
        file.getParentFile().mkdirs();
        try {
            java.nio.file.Files.write(file.toPath(), packageName.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return file.getPath();
    }
}
