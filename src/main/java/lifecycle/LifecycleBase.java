/*
 * Base of the parts that are started and stopped with the app's state (sensors, monitors): it holds
 * the platform permissions the part needs, and shouldSkip / isBlocked tell whether one of them is
 * not granted, in which case the part must not run. onCreate and onDestroy are the start and stop
 * hooks a part overrides; by default they do nothing.
 */
package lifecycle;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.AppContext;

public abstract class LifecycleBase {

    @NonNull
    public final String[] permissions;

    public LifecycleBase(@Nullable String[] permissions) {
        this.permissions = permissions != null ? permissions : new String[0];
    }

    /** True when a permission this part needs is not granted. */
    public boolean shouldSkip(@NonNull AppContext context) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public boolean isBlocked(@NonNull AppContext context) {
        return shouldSkip(context);
    }

    public void onCreate(@NonNull AppContext context) {
    }

    public void onDestroy(@NonNull AppContext context) {
    }
}
