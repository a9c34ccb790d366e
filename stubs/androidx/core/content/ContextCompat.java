// Stand-in for androidx.core's ContextCompat (AAR, not on the class path): hands each call on to the framework.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import java.util.concurrent.Executor;

public class ContextCompat {
    public static final int RECEIVER_VISIBLE_TO_INSTANT_APPS = Context.RECEIVER_VISIBLE_TO_INSTANT_APPS;
    public static final int RECEIVER_EXPORTED = Context.RECEIVER_EXPORTED;
    public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static Executor getMainExecutor(Context context) {
        return context.getMainExecutor();
    }

    public static <T> T getSystemService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return registerReceiver(context, receiver, filter, null, null, flags);
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        // Before API 33 the framework takes only the instant-apps flag.
        if (Build.VERSION.SDK_INT < 33) {
            flags &= RECEIVER_VISIBLE_TO_INSTANT_APPS;
        }
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
    }
}
