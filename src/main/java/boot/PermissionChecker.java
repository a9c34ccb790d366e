/*
 * The app's own permissions, for the report's permission section: how many it requests
 * (queryInt), how many of those are granted (queryCount), and whether any is still missing
 * (queryBool). Each reads the app's PackageInfo afresh.
 */
package boot;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import app.AppContext;

public class PermissionChecker {

    public int queryInt(@NonNull AppContext context) throws PackageManager.NameNotFoundException {
        String[] requested = packageInfo(context).requestedPermissions;
        return requested == null ? 0 : requested.length;
    }

    public int queryCount(@NonNull AppContext context) throws PackageManager.NameNotFoundException {
        int[] flags = packageInfo(context).requestedPermissionsFlags;
        int granted = 0;
        if (flags != null) {
            for (int flag : flags) {
                if ((flag & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    granted++;
                }
            }
        }
        return granted;
    }

    public boolean queryBool(@NonNull AppContext context) throws PackageManager.NameNotFoundException {
        return queryCount(context) < queryInt(context);
    }

    private PackageInfo packageInfo(@NonNull AppContext context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
    }
}
