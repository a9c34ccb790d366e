/*
 * Answers whether the app currently holds each permission it asks for. This covers normal runtime
 * permissions and several special grants checked through secure settings, app ops or roles.
 * isPermissionDenied maps a permission string to the matching check, using fixed pseudo-names for
 * the special grants. isSpecialPermission and specialPermissionCode classify those same names. All
 * methods are static and keep no state.
 */
package permission;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.bd.android.shared.accessibility.BdAccessibilityService;

import app.AppContext;

public class PermissionChecks {

    public static boolean hasAllFilesAccess() {
        // isExternalStorageManager exists only from API 30, so older versions always report no
        // access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }

        return Environment.isExternalStorageManager();
    }

    public static boolean hasNotificationAccess(AppContext appContext) {
        // The secure setting is one string listing the enabled listener components. Access is
        // assumed when that string contains this package name, and a missing setting means no
        // access.
        String enabledListeners = Settings.Secure.getString(appContext.getContentResolver(),
                "enabled_notification_listeners");
        String packageName = appContext.getPackageName();
        return (enabledListeners != null && enabledListeners.contains(packageName));
    }

    public static boolean hasUsageStatsAccess(AppContext appContext) {
        // unsafeCheckOp requires API 29, so earlier versions always report no access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }

        AppOpsManager appOps = appContext.getAppOpsManager();
        int mode = appOps.unsafeCheckOp(
                "android:get_usage_stats", android.os.Process.myUid(), appContext.getPackageName());
        // Only MODE_ALLOWED counts. Default, ignored and errored modes are all treated as not
        // granted.
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    public static boolean hasAccessibilityAccess(AppContext appContext) {
        // The enabled services setting is a colon-separated list of flattened component names.
        // Each entry is parsed and compared with this app's service, and entries that fail to
        // parse are skipped.
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        ComponentName myService = new ComponentName(appContext, BdAccessibilityService.class);
        String setting = Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (setting != null) {
            colonSplitter.setString(setting);
            while (colonSplitter.hasNext()) {
                String service = colonSplitter.next();
                ComponentName name = ComponentName.unflattenFromString(service);
                if (name != null) {
                    int compare = myService.compareTo(name);
                    if (compare == 0)
                        return true;
                }
            }
        }
        return false;
    }

    public static boolean hasCallScreeningRole(AppContext appContext) {
        // RoleManager is available from API 29, so earlier versions report the role as not held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }

        RoleManager roleManager = appContext.getRoleManager();
        return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }

    /**
     * permission must not be null, because a switch on a null string throws NullPointerException.
     * Names not matched below fall through to the normal runtime permission check.
     */
    public static boolean isPermissionDenied(AppContext appContext, String permission) {
        switch (permission) {
            case "ACCESSIBILITY":
                return !hasAccessibilityAccess(appContext);
            case "NOTIFICATION_ACCESS":
                return !hasNotificationAccess(appContext);
            case "PACKAGE_USAGE_STATS":
                return !hasUsageStatsAccess(appContext);
            case "CALL_SCREENING":
                return !hasCallScreeningRole(appContext);

            case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                return !hasAllFilesAccess();
        }

        return appContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * MANAGE_EXTERNAL_STORAGE is handled separately by isPermissionDenied but is not reported as
     * special here.
     */
    public static boolean isSpecialPermission(String permission) {
        switch (permission) {
            case "ACCESSIBILITY":
            case "NOTIFICATION_ACCESS":
            case "PACKAGE_USAGE_STATS":
            case "CALL_SCREENING":
                return true;
        }

        return false;
    }

    /**
     * Returns the fixed codes 0, 2, 3 and 4 for the four special names and -1 for anything else.
     * No name maps to 1.
     */
    public static int specialPermissionCode(String permission) {
        switch (permission) {
            case "NOTIFICATION_ACCESS":
                return 0;
            case "CALL_SCREENING":
                return 3;
            case "ACCESSIBILITY":
                return 2;
            case "PACKAGE_USAGE_STATS":
                return 4;
        }

        return -1;
    }
}
