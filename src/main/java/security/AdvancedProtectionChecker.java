/*
 * Whether Android's Advanced Protection mode is on: null when the device can't say (before Android
 * 16, no manager, or no permission to ask).
 */
package security;

import android.os.Build;
import android.security.advancedprotection.AdvancedProtectionManager;

import androidx.annotation.NonNull;

import app.AppContext;

public class AdvancedProtectionChecker {
    public static AdvancedProtectionChecker instance;

    public static synchronized AdvancedProtectionChecker getInstance() {
        if (instance == null) {
            instance = new AdvancedProtectionChecker();
        }
        return instance;
    }

    public Boolean isProtectionEnabled(@NonNull AppContext context) {
        if (Build.VERSION.SDK_INT < 36) {
            return null;
        }
        try {
            AdvancedProtectionManager manager = context.getAdvancedProtectionManager();
            return manager == null ? null : manager.isAdvancedProtectionEnabled();
        } catch (SecurityException e) {
            return null;
        }
    }
}
