/*
 * Tells which process the code runs in: its name (from the system, or from the running-process
 * list before API 28), its id, and whether it is the app's main process (named as the package).
 */
package boot;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import androidx.annotation.NonNull;

import java.util.List;

public final class ProcessInfo {

    public static String getProcessName(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    public static String getProcessId() {
        return String.valueOf(Process.myPid());
    }

    public static boolean isMainProcess(@NonNull Context context) {
        String name = getProcessName(context);
        // An unknown name counts as the main process, so start-up is not refused for lack of it.
        return name == null || name.equals(context.getPackageName());
    }
}
