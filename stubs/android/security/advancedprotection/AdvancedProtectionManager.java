// Stand-in for Android 16's android.security.advancedprotection.AdvancedProtectionManager (SDK 36, absent
// from android-all 35): the Advanced Protection state, read from the secure setting
// "advanced_protection_mode", with callbacks when it changes.
package android.security.advancedprotection;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.Executor;

public final class AdvancedProtectionManager {
    private static final String SETTING = "advanced_protection_mode";

    private final ContentResolver resolver;

    public AdvancedProtectionManager(Context context) {
        resolver = context.getContentResolver();
    }

    public boolean isAdvancedProtectionEnabled() {
        return Settings.Secure.getInt(resolver, SETTING, 0) == 1;
    }

    public void registerAdvancedProtectionCallback(Executor executor, Callback callback) {
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                boolean enabled = isAdvancedProtectionEnabled();
                executor.execute(() -> callback.onAdvancedProtectionChanged(enabled));
            }
        };
        resolver.registerContentObserver(Settings.Secure.getUriFor(SETTING), false, observer);
    }

    public interface Callback {
        void onAdvancedProtectionChanged(boolean enabled);
    }
}
