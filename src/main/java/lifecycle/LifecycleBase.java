/*
 * Common base of monitors and sensors: the permissions or special grants (ACCESSIBILITY,
 * NOTIFICATION_ACCESS, PACKAGE_USAGE_STATS, ...) a part needs to run, and its create and destroy
 * hooks. isBlocked answers whether one of them is missing right now.
 */
package lifecycle;

import androidx.annotation.NonNull;

import app.AppContext;
import java.util.ArrayList;
import java.util.List;
import permission.PermissionChecks;

public abstract class LifecycleBase implements ListenerCallback {
    /** What the part needs; null or empty when it needs nothing. */
    public final String[] permissions;

    public LifecycleBase(String[] permissions) {
        this.permissions = permissions;
    }

    public boolean isBlocked(@NonNull AppContext context) {
        if (permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (PermissionChecks.isPermissionDenied(context, permission)) {
                return true;
            }
        }
        return false;
    }

    public boolean shouldSkip(@NonNull AppContext context) {
        return isBlocked(context);
    }

    public void onCreate(AppContext context) {
    }

    public void onDestroy(AppContext context) {
    }

    /** Stops the part (ZenlaVexObserverLogic.releaseResources): its destroy hook. */
    public void unregister(AppContext context) {
        onDestroy(context);
    }

    /** The permissions and grants the part needs (ZenlaVexObserverLogic.collectSensorValues). */
    public List<String> getPackageNames(AppContext context, boolean deniedOnly) {
        List<String> names = new ArrayList<>();
        for (String permission : permissions == null ? new String[0] : permissions) {
            if (!deniedOnly || PermissionChecks.isPermissionDenied(context, permission)) {
                names.add(permission);
            }
        }
        return names;
    }

    /** The same list as an array (ZenlaVexObserverLogic.collectSensorKeywords). */
    public String[] getKeywords() {
        return permissions;
    }
}
