/*
 * The console's session, run by Console under Robolectric (it is no test of its own: surefire
 * does not pick it up). It plays the device and the Dart side: the Application comes up, then
 * MainActivity, whose engine's BinaryMessenger the lines below talk to. One line in, each answer
 * one line out:
 *
 *   call <channel> <method> [json]   ->  success <channel> <method> <json>
 *                                        error <channel> <method> {"code":..,"message":..,"details":..}
 *                                        notImplemented <channel> <method>
 *                                        pending <channel> <method>   (no answer within console.wait
 *                                        seconds; the answer is printed when it comes)
 *   listen <event channel> [json]    ->  listening <channel> (then each event as it comes:
 *                                        event <channel> <json> | eventError <channel> {..} | endOfStream <channel>)
 *                                        | noStream <channel>
 *   cancel <event channel> [json]    ->  cancelled <channel> | notListening <channel>
 *   channels                         ->  channels {"methods":[..],"events":[..]}
 *   broadcast <action> [json extras] ->  (sent to the app's receivers; what they start is printed)
 *   signin <email> <password>        ->  signin {"status":"ok","token":..} | signin {"status":"error",..}
 *                                        (the vendor's web sign-in page, which the Dart UI opens: the
 *                                        cloud stand-in's POST /signin; "$token" in a later call's
 *                                        json stands for the last token it gave)
 *   autofill <package> <hint[=value]>...  ->  a fill (or save) request to the autofill service (see Autofill)
 *   result ok|canceled               ->  result <request code> ok|canceled (the person comes back from the
 *                                        next screen the app started for a result)
 *   quit (or end of input)           ->  waits for pending answers, then ends
 *
 * Calls from the native side to Dart print "dart <channel> <method> <json>" and are answered
 * notImplemented (there is no Dart). JSON arguments reach the handlers as Flutter's
 * StandardMessageCodec hands them: Map, List, String, Integer/Long, Double, Boolean, null. Blank
 * lines and lines starting with '#' are skipped; a line the console can't read prints "? <reason>".
 * The main looper idles between lines, while a call waits and after each answer, its clock following
 * the wall clock, so posted and delayed work runs.
 */
package console;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.evdavel.oabd.oabd.MainActivity;
import com.evdavel.oabd.oabd.MainApplication;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = OnlineApplication.class, shadows = ShadowVpnServiceBuilder.class)
public class ConsoleSession {

    /** Seconds a call waits for its answer before the console reads on. */
    private static final long WAIT_MILLIS = Long.getLong("console.wait", 10L) * 1000L;
    private static final String END = new String("end of input");

    /** File descriptor 1 itself: System.out is standard error while the console runs. */
    private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
            StandardCharsets.UTF_8);
    private final AtomicInteger pending = new AtomicInteger();
    /** The real time (System.nanoTime) the main looper's clock last followed (followClock). */
    private static long lastIdle = System.nanoTime();
    /** The services the app started and that still run (Robolectric runs none by itself). */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /** The posted notifications last printed, by id: "title | text". */
    private final Map<Integer, String> notifications = new HashMap<>();
    /** The service connections bound when last looked at (runServices). */
    private List<android.content.ServiceConnection> bound = new ArrayList<>();
    /** Binds whose intent is still to come among the started services. */
    private int binds;
    /** The running MainActivity: an intent started for it (a tapped notification) comes to it as a new intent. */
    private org.robolectric.android.controller.ActivityController<MainActivity> main;
    private int startId;
    /** The last one-time sign-in token (signin), put where a call's json says "$token". */
    private String token = "";

    @Test
    public void run() throws InterruptedException, IOException {
        // The scan service stand-in's cloud: Console's server lives outside Robolectric's
        // sandbox, so an unstarted one here gives the verdicts of the same reputation files.
        cloud.standin.CloudServer verdicts = new cloud.standin.CloudServer(0);
        for (String file : System.getProperty("console.reputation", "").split(java.io.File.pathSeparator)) {
            if (!file.isEmpty()) {
                verdicts.loadReputation(java.nio.file.Path.of(file));
            }
        }
        com.lantavia.scanner.server.BDScanService.cloud = verdicts;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("console: standard input: " + e);
            }
            lines.add(END);
        }, "console-stdin");
        reader.setDaemon(true);

        bindOwnServices();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartMethodCallHandler((channel, call, result) -> {
            print("dart", channel, call.method, json(call.arguments));
            if (result != null) {
                result.notImplemented();
            }
        });
        idle();
        print("ready");
        reader.start();

        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            idle();
            if (line == END || (line != null && line.trim().equals("quit"))) {
                break;
            }
            if (line != null) {
                try {
                    handle(messenger, line.trim());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    print("?", "thrown: " + e);
                }
                idle();
            }
        }
        waitFor(() -> pending.get() == 0);
        // Events that the app's worker threads send after the last line (a push, say) still print.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private void handle(BinaryMessenger messenger, String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (Device.handle(line, this::print) || Autofill.handle(line, this::print, this::waitFor)) {
            return;
        }
        String[] f = line.split("\\s+", 4);
        try {
            switch (f[0]) {
                case "call":
                    if (f.length < 3) {
                        break;
                    }
                    call(messenger, f[1], f[2], f.length > 3 ? parse(f[3].replace("$token", token)) : null);
                    return;
                case "result": {
                    // The person comes back from the next screen the app started for a result (ok or canceled).
                    org.robolectric.shadows.ShadowActivity.IntentForResult r =
                            main == null ? null : shadowOf(main.get()).getNextStartedActivityForResult();
                    if (f.length < 2 || r == null) {
                        break;
                    }
                    shadowOf(main.get()).receiveResult(r.intent, "ok".equals(f[1]) ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, null);
                    print("result", r.requestCode + " " + f[1]);
                    return;
                }
                case "signin":
                    if (f.length < 3) {
                        break;
                    }
                    signIn(f[1], line.split("\\s+", 3)[2]);
                    return;
                case "listen":
                    if (f.length < 2) {
                        break;
                    }
                    listen(messenger, f[1], f.length > 2 ? parse(line.split("\\s+", 3)[2]) : null);
                    return;
                case "cancel":
                    if (f.length < 2) {
                        break;
                    }
                    boolean cancelled = messenger.cancelFromDart(f[1], f.length > 2 ? parse(line.split("\\s+", 3)[2]) : null);
                    print(cancelled ? "cancelled" : "notListening", f[1]);
                    return;
                case "channels":
                    Map<String, Object> names = new HashMap<>();
                    names.put("methods", new ArrayList<>(messenger.getMethodChannelNames()));
                    names.put("events", new ArrayList<>(messenger.getEventChannelNames()));
                    print("channels", json(names));
                    return;
                case "broadcast":
                    if (f.length < 2) {
                        break;
                    }
                    Intent intent = new Intent(f[1]).setPackage(RuntimeEnvironment.getApplication().getPackageName());
                    Object extras = f.length > 2 ? parse(line.split("\\s+", 3)[2]) : null;
                    if (extras instanceof Map) {
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) extras).entrySet()) {
                            Object v = e.getValue();
                            String k = String.valueOf(e.getKey());
                            if (v instanceof Boolean) intent.putExtra(k, (Boolean) v);
                            else if (v instanceof Integer) intent.putExtra(k, (Integer) v);
                            else if (v instanceof Long) intent.putExtra(k, (Long) v);
                            else if (v instanceof Double) intent.putExtra(k, (Double) v);
                            else intent.putExtra(k, v == null ? null : String.valueOf(v));
                        }
                    }
                    RuntimeEnvironment.getApplication().sendBroadcast(intent);
                    return;
                default:
                    break;
            }
            print("?", "usage: call <channel> <method> [json] | listen <channel> [json] | cancel <channel> | channels | broadcast <action> [json] | signin <email> <password> | quit");
        } catch (JSONException e) {
            print("?", "bad json: " + e.getMessage());
        }
    }

    private void call(BinaryMessenger messenger, String channel, String method, Object arguments) {
        AtomicBoolean answered = new AtomicBoolean();
        pending.incrementAndGet();
        messenger.invokeFromDart(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer("success", json(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer("error", json(ConsoleSession.error(errorCode, errorMessage, errorDetails)));
            }

            @Override
            public void notImplemented() {
                answer("notImplemented", null);
            }

            private void answer(String kind, String value) {
                if (answered.compareAndSet(false, true)) {
                    pending.decrementAndGet();
                    if (value == null) {
                        print(kind, channel, method);
                    } else {
                        print(kind, channel, method, value);
                    }
                } else {
                    print("?", "second answer to " + channel + " " + method + ": " + kind);
                }
            }
        });
        if (!waitFor(answered::get)) {
            print("pending", channel, method);
        }
    }

    /** Plays the web sign-in page: POST /signin to the cloud stand-in, its answer printed. */
    private void signIn(String email, String password) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    "https://127.0.0.1:" + cloud.standin.CloudServer.DEFAULT_PORT + "/signin").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            Map<String, Object> body = new HashMap<>();
            body.put("email", email);
            body.put("password", password);
            c.getOutputStream().write(json(body).getBytes(StandardCharsets.UTF_8));
            int status = c.getResponseCode();
            String answer = new String((status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(),
                    StandardCharsets.UTF_8);
            JSONObject o = new JSONObject(answer);
            token = o.optString("token", token);
            print("signin", o.toString());
        } catch (IOException | JSONException e) {
            print("?", "signin: " + e);
        }
    }

    private void listen(BinaryMessenger messenger, String channel, Object arguments) {
        if (!messenger.getEventChannelNames().contains(channel)) {
            print("noStream", channel);
            return;
        }
        print("listening", channel);
        messenger.listenFromDart(channel, arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                print("event", channel, json(event));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                print("eventError", channel, json(ConsoleSession.error(errorCode, errorMessage, errorDetails)));
            }

            @Override
            public void endOfStream() {
                print("endOfStream", channel);
            }
        });
    }

    /** Idles the main looper until done holds or console.wait has passed; whether done held. */
    private boolean waitFor(java.util.function.BooleanSupplier done) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(WAIT_MILLIS);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                return false;
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return done.getAsBoolean();
            }
        }
        idle();
        return true;
    }

    /** Runs what is due on the main looper, its clock moved on by the real time since the last idle. */
    private void idle() {
        followClock();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            print("started", started.toUri(0));
            if (main != null && started.getComponent() != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                main.newIntent(started);
            }
        }
        runServices();
    }

    /**
     * Moves the main looper's clock on by the real time since it last moved, running what falls due,
     * so that the clock, and the app's own threads' delayed work, keep a device's pace (Device's
     * "time" waits through this too).
     */
    static void followClock() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0L, now - lastIdle)));
        lastIdle = now;
    }

    /** Runs the started services' onStartCommand (the service created first when it does not run). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startServices() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        List<Intent> starts = new ArrayList<>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            starts.add(started);
        }
        // Robolectric lists each bind's intent among the started services too: one per connection newly bound
        List<android.content.ServiceConnection> nowBound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        List<android.content.ServiceConnection> seen = new ArrayList<>(bound);
        for (android.content.ServiceConnection c : nowBound) {
            binds += seen.remove(c) ? 0 : 1;
        }
        bound = nowBound;
        for (Intent started : starts) {
            if (binds > 0 && started.getExtras() == null) {
                binds--;
                continue;
            }
            print("startedService", started.toUri(0));
            ServiceController c = services.get(started.getComponent());
            try {
                if (c == null) {
                    // kept before create, whose idle may run a bind's onServiceConnected: the bind then gets this instance
                    c = Robolectric.buildService((Class) Class.forName(started.getComponent().getClassName()), started);
                    services.put(started.getComponent(), c);
                    c.create();
                }
                c.withIntent(started).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                print("?", "no service " + started.getComponent());
            }
        }
    }

    /**
     * Plays the system for services: runs each started service (created once, then onStartCommand),
     * destroys it on stopService or stopSelf, and prints "startedService <intent URI>",
     * "stoppedService <class>", "notification <id> <title | text>" and "notificationRemoved <id>".
     */
    private void runServices() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        startServices();
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            stopService(stopped.getComponent());
        }
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                stopService(name);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification n : ((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            now.put(n.getId(), n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            if (!e.getValue().equals(notifications.get(e.getKey()))) {
                print("notification", String.valueOf(e.getKey()), e.getValue());
            }
        }
        for (Integer id : notifications.keySet()) {
            if (!now.containsKey(id)) {
                print("notificationRemoved", String.valueOf(id));
            }
        }
        notifications.clear();
        notifications.putAll(now);
    }

    /**
     * Plays the system for binds to the app's own services (Robolectric hands a bind no binder):
     * the binder given is the one the running service's onBind answers, the service created first
     * when it does not run yet, so that a service started and bound is one instance.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    /**
     * Services with an in-process binder (a Binder class of their own, which the app casts): Robolectric
     * takes a bind's binder when the bind is made, and the app may bind while it starts, so
     * OnlineApplication has these created first and their own binder handed to every bind.
     */
    static final Map<ComponentName, ServiceController<? extends Service>> localServices = new HashMap<>();

    static void bindLocalServices(android.app.Application app) {
        try {
            for (android.content.pm.ServiceInfo s : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_SERVICES).services) {
                if (java.util.Arrays.stream(Class.forName(s.name).getDeclaredClasses()).noneMatch(android.os.Binder.class::isAssignableFrom)) {
                    continue;
                }
                ComponentName name = new ComponentName(app.getPackageName(), s.name);
                Intent bind = new Intent().setComponent(name);
                ServiceController c = Robolectric.buildService((Class) Class.forName(s.name), bind).create();
                localServices.put(name, c);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, ((Service) c.get()).onBind(bind));
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bindOwnServices() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        services.putAll(localServices);
        android.content.pm.ServiceInfo[] declared;
        try {
            declared = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_SERVICES).services;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return;
        }
        for (android.content.pm.ServiceInfo s : declared == null ? new android.content.pm.ServiceInfo[0] : declared) {
            ComponentName name = new ComponentName(app.getPackageName(), s.name);
            if (localServices.containsKey(name)) {
                continue;
            }
            Intent bind = new Intent().setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, new android.os.Binder() {
                private Service bound;
                private android.os.IBinder binder;

                private android.os.IBinder binder() {
                    startServices(); // a service started and bound gets its start first, as the system orders them
                    ServiceController c = services.get(name);
                    if (c == null) {
                        try {
                            c = Robolectric.buildService((Class) Class.forName(s.name), bind);
                        } catch (ClassNotFoundException e) {
                            throw new IllegalStateException("no service " + name, e);
                        }
                        services.put(name, c);
                        c.create();
                    }
                    if (c.get() != bound) {
                        bound = (Service) c.get();
                        binder = bound.onBind(bind);
                    }
                    return binder;
                }

                @Override
                public android.os.IInterface queryLocalInterface(String descriptor) {
                    return binder() == null ? null : binder().queryLocalInterface(descriptor);
                }

                @Override
                protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
                    return binder() != null && binder().transact(code, data, reply, flags);
                }
            });
        }
    }

    private void stopService(ComponentName name) {
        ServiceController<? extends Service> c = services.remove(name);
        if (c != null) {
            c.destroy();
            print("stoppedService", name.getClassName());
        }
    }

    private void print(String... parts) {
        synchronized (out) {
            out.println(String.join(" ", parts));
        }
    }

    private static Map<String, Object> error(String code, String message, Object details) {
        Map<String, Object> e = new java.util.LinkedHashMap<>();
        e.put("code", code);
        e.put("message", message);
        e.put("details", details);
        return e;
    }

    // ---- JSON: the arguments in, as StandardMessageCodec would hand them; any answer out ----

    static Object parse(String text) throws JSONException {
        JSONTokener tokener = new JSONTokener(text);
        Object value = tokener.nextValue();
        if (tokener.nextClean() != 0) {
            throw tokener.syntaxError("text after the value");
        }
        return codec(value);
    }

    private static Object codec(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, codec(o.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(codec(a.get(i)));
            }
            return list;
        }
        return value;
    }

    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null || value == JSONObject.NULL) {
            sb.append("null");
        } else if (value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            sb.append(Double.isFinite(d) ? String.valueOf(value) : JSONObject.quote(String.valueOf(value)));
        } else if (value instanceof Number) {
            sb.append(value);
        } else if (value instanceof JSONObject || value instanceof JSONArray) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sep).append(JSONObject.quote(String.valueOf(e.getKey()))).append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (value instanceof Iterable) {
            sb.append('[');
            String sep = "";
            for (Object item : (Iterable<?>) value) {
                sb.append(sep);
                write(sb, item);
                sep = ",";
            }
            sb.append(']');
        } else if (value.getClass().isArray()) {
            sb.append('[');
            for (int i = 0; i < Array.getLength(value); i++) {
                sb.append(i == 0 ? "" : ",");
                write(sb, Array.get(value, i));
            }
            sb.append(']');
        } else if (value instanceof Enum) {
            sb.append(JSONObject.quote(((Enum<?>) value).name()));
        } else {
            sb.append(JSONObject.quote(value.toString()));
        }
    }
}
