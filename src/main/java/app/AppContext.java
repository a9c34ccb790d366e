/*
 * Wraps the application context in a single process-wide object that hands out system services,
 * preferences and receiver registrations. getInstance creates that object from any context, and
 * requireInstance fails until it exists, so startup must call getInstance first. Each service
 * getter fetches its manager on the first call and keeps it in a field guarded by its own lock, so
 * threads asking for different services never wait on one shared lock. Preference files always
 * come back wrapped in SafePreferences, and the receiver helpers turn an exported boolean into the
 * matching receiver flag.
 */
package app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.UserManager;
import android.security.advancedprotection.AdvancedProtectionManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;

import boot.AppSettings;

import com.lantavia.lambada.shared.context.DeviceLanguageManager;
import com.lantavia.lambada.shared.exception.LambadaSharedNotInitializedException;

import reporting.ErrorReporter2;
import foreground.ForegroundMonitor;

import java.util.Objects;

/**
 * Application-wide context that lazily caches system services.
 */
public class AppContext extends ContextWrapper {

    /**
     * Set once by getInstance and never cleared here; all reads and writes of it happen while
     * holding the static lock.
     */
    public static AppContext instance = null;
    public static final Object lock = new Object();

    /**
     * Taken from ErrorReporter2 at construction; reportError and getAdvancedProtectionManager send
     * exceptions here.
     */
    public final ErrorReporter2 errorReporter;
    /**
     * Filled on the first getContentResolver call; since the field is public, reading it directly
     * skips that fill and can give null.
     */
    public ContentResolver contentResolver = null;
    public final Object contentResolverLock = new Object();
    public PackageManager packageManager = null;
    public final Object packageManagerLock = new Object();
    public AppOpsManager appOpsManager = null;
    public final Object appOpsLock = new Object();

    public final Object activityManagerLock = new Object();
    public ActivityManager activityManager;
    public final Object spareLock = new Object();
    public DevicePolicyManager devicePolicyManager;
    public final Object devicePolicyManagerLock = new Object();
    public DisplayManager displayManager;
    public final Object displayManagerLock = new Object();
    /**
     * One buffer overwritten by every getDisplayDensity and getScreenSize call, so its contents
     * reflect only the latest of those calls.
     */
    public final DisplayMetrics displayMetrics = new DisplayMetrics();
    public TelephonyManager telephonyManager;
    public final Object telephonyManagerLock = new Object();
    public ConnectivityManager connectivityManager;
    public final Object connectivityManagerLock = new Object();
    public AccessibilityManager accessibilityManager;
    public final Object accessibilityManagerLock = new Object();
    public KeyguardManager keyguardManager;
    public final Object keyguardManagerLock = new Object();
    public UserManager userManager;
    public final Object userManagerLock = new Object();
    public UsageStatsManager usageStatsManager;
    public final Object usageStatsManagerLock = new Object();
    public CameraManager cameraManager;
    public final Object cameraManagerLock = new Object();

    public TelecomManager telecomManager;
    public final Object telecomManagerLock = new Object();
    public RoleManager roleManager;
    public final Object roleManagerLock = new Object();
    public DeviceLanguageManager languageManager;
    public final Object languageManagerLock = new Object();
    public BatteryManager batteryManager;
    public final Object batteryManagerLock = new Object();
    public AdvancedProtectionManager advancedProtectionManager;
    public final Object advancedProtectionManagerLock = new Object();

    /**
     * Creates the instance from base on the first call only; later calls ignore base and return
     * that first instance. A null base throws NullPointerException even when the instance already
     * exists, because the check runs before the instance test.
     */
    public static AppContext getInstance(@NonNull Context base) {
        synchronized (lock) {
            Objects.requireNonNull(base);
            if (instance == null) {
                instance = new AppContext(base);
            }
            return instance;
        }
    }

    /**
     * Never creates the instance; throws LambadaSharedNotInitializedException if getInstance has
     * not run yet.
     */
    @NonNull
    public static AppContext requireInstance() {
        synchronized (lock) {
            if (instance == null) {
                throw new LambadaSharedNotInitializedException();
            }
            return instance;
        }
    }

    /**
     * Wraps base's application context rather than base itself, so an activity passed in is not
     * kept by this object.
     */
    public AppContext(@NonNull Context base) {
        super(base.getApplicationContext());
        errorReporter = ErrorReporter2.getInstance();
    }

    /**
     * Registers without any export flag, which is why the lint warning is suppressed; the flagged
     * helpers below choose one explicitly.
     */
    @Deprecated
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return super.registerReceiver(receiver, filter);
    }

    /**
     * Always registers as not exported.
     */
    public Intent registerReceiverCompat(BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiverWithFlags(receiver, filter, false);
    }

    /**
     * Always passes exported false, so the receiver gets RECEIVER_NOT_EXPORTED along with the
     * permission and handler.
     */
    public Intent registerReceiverWithDifferentPermission(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return registerReceiverWithPermissionFlags(receiver, filter, broadcastPermission, scheduler, false);
    }

    public Intent registerReceiverWithPermissionFlags(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, boolean exported) {
        // True maps to RECEIVER_EXPORTED and false to RECEIVER_NOT_EXPORTED; that value and the
        // other arguments are handed to m2.a_2.n unchanged.
        int flags = exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED;
        return androidx.core.content.ContextCompat.registerReceiver(this, receiver, filter, broadcastPermission, scheduler, flags);
    }

    public Intent registerReceiverWithFlags(BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        // Same mapping as above, handed to m2.a_2.m without a permission or handler.
        int flags = exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED;
        return androidx.core.content.ContextCompat.registerReceiver(this, receiver, filter, flags);
    }

    public void reportError(Exception e) {
        errorReporter.report(e);
    }


    /**
     * The covariant return means any file opened through this context, even by code that only sees
     * a Context, comes back wrapped so failures are reported instead of thrown. A new wrapper is
     * built on every call.
     */
    @Override
    @NonNull
    public SafePreferences getSharedPreferences(@NonNull String name, int mode) {
        return new SafePreferences(name, super.getSharedPreferences(name, mode));
    }


    /**
     * Opens name with MODE_PRIVATE.
     */
    @NonNull
    public SafePreferences getPreferences(@NonNull String name) {
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The typed service getters share one pattern: the first call fetches under the service's own
     * lock and caches the result, and later calls return the cached object. If getSystemService
     * returns null the field stays null, so the fetch runs again on the next call.
     */
    @NonNull
    public AccessibilityManager getAccessibilityManager() {
        synchronized (accessibilityManagerLock) {
            if (accessibilityManager == null) {
                accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
            }
            return accessibilityManager;
        }
    }

    @NonNull
    public ActivityManager getActivityManager() {
        synchronized (activityManagerLock) {
            if (activityManager == null) {
                activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            }
            return activityManager;
        }
    }

    /**
     * Throws UnsupportedOperationException below API 36 on every call, before the cache is
     * checked. An exception from getSystemService is reported and leaves the field null, so this
     * can return null and will try again next time.
     */
    @TargetApi(36)
    public AdvancedProtectionManager getAdvancedProtectionManager() {
        synchronized (advancedProtectionManagerLock) {
            if (Build.VERSION.SDK_INT < 36) {
                throw new UnsupportedOperationException("AdvancedProtectionManager");
            }
            if (advancedProtectionManager == null) {
                try {
                    advancedProtectionManager = getSystemService(AdvancedProtectionManager.class);
                } catch (Exception e) {
                    reportError(e);
                }
            }
            return advancedProtectionManager;
        }
    }


    @NonNull
    public AppOpsManager getAppOpsManager() {
        synchronized (appOpsLock) {
            if (appOpsManager == null) {
                appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            }
            return appOpsManager;
        }
    }

    /**
     * Returns this instead of the wrapped application context, so code that asks it for its
     * application context still gets the caching getters and SafePreferences wrapping.
     */
    @Override
    @NonNull
    public AppContext getApplicationContext() {
        return this;
    }

    @NonNull
    public BatteryManager getBatteryManager() {
        synchronized (batteryManagerLock) {
            if (batteryManager == null) {
                batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
            }
            return batteryManager;
        }
    }

    @NonNull
    public CameraManager getCameraManager() {
        synchronized (cameraManagerLock) {
            if (cameraManager == null) {
                cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            }
            return cameraManager;
        }
    }

    /**
     * Caches the base resolver so later calls return the same object without asking the wrapped
     * context again.
     */
    @NonNull
    @Override
    public ContentResolver getContentResolver() {
        synchronized (contentResolverLock) {
            if (contentResolver == null) {
                contentResolver = super.getContentResolver();
            }
            return contentResolver;
        }
    }

    /**
     * getPackageInfo goes through this getter, so its lookups use the cached manager.
     */
    @NonNull
    @Override
    public PackageManager getPackageManager() {
        synchronized (packageManagerLock) {
            if (packageManager == null) {
                packageManager = super.getPackageManager();
            }
            return packageManager;
        }
    }

    /**
     * Every typed getter in this class makes its first fetch through this method.
     */
    @Override
    public Object getSystemService(String name) {
        return super.getSystemService(name);
    }

    @NonNull
    public ConnectivityManager getConnectivityManager() {
        synchronized (connectivityManagerLock) {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            return connectivityManager;
        }
    }

    /**
     * Reads the real metrics of the default display into the shared buffer and returns its
     * densityDpi; when getDisplay gives null the result is 0.
     */
    public int getDisplayDensity() {
        Display display = getDisplayManager().getDisplay(Display.DEFAULT_DISPLAY);
        if (display != null) {
            display.getRealMetrics(displayMetrics);
            return displayMetrics.densityDpi;
        }
        return 0;
    }

    /**
     * Returns getDisplayLanguage2 from the language manager, while getCountry below returns
     * getLanguage2.
     */
    @NonNull
    public String getLanguage() {
        return getLanguageManager().getDisplayLanguage2();
    }

    @NonNull
    public String getCountry() {
        return getLanguageManager().getLanguage2();
    }

    /**
     * Unlike the system-service getters, this builds a DeviceLanguageManager itself, passing this
     * context, at most once per instance.
     */
    @NonNull
    public DeviceLanguageManager getLanguageManager() {
        synchronized (languageManagerLock) {
            if (languageManager == null) {
                languageManager = new DeviceLanguageManager(this);
            }
            return languageManager;
        }
    }

    @NonNull
    public DevicePolicyManager getDevicePolicyManager() {
        synchronized (devicePolicyManagerLock) {
            if (devicePolicyManager == null) {
                devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            }
            return devicePolicyManager;
        }
    }

    @NonNull
    public DisplayManager getDisplayManager() {
        synchronized (displayManagerLock) {
            if (displayManager == null) {
                displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            }
            return displayManager;
        }
    }

    /**
     * Returns real width and height in pixels of the default display, e.g. a Pair of 1080 and 2400
     * for such a screen. When the display is missing it returns null, whereas getDisplayDensity
     * returns 0 in that case.
     */
    public Pair<Integer, Integer> getScreenSize() {
        Display display = getDisplayManager().getDisplay(Display.DEFAULT_DISPLAY);
        if (display != null) {
            display.getRealMetrics(displayMetrics);
            return new Pair<>(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }
        return null;
    }

    /**
     * Returns the ForegroundMonitor singleton on each call; nothing is cached here.
     */
    @NonNull
    public ForegroundMonitor getEngine() {
        return ForegroundMonitor.getInstance();
    }

    @NonNull
    public KeyguardManager getKeyguardManager() {
        synchronized (keyguardManagerLock) {
            if (keyguardManager == null) {
                keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            }
            return keyguardManager;
        }
    }

    @NonNull
    public AppSettings getSettings() {
        return AppSettings.getInstance();
    }

    /**
     * Flags 0 asks for the basic package fields only.
     */
    public PackageInfo getPackageInfo(@NonNull String packageName) {
        return getPackageInfo(packageName, 0);
    }

    /**
     * A package that is not found gives null instead of an exception; any other exception reaches
     * the caller.
     */
    public PackageInfo getPackageInfo(@NonNull String packageName, int flags) {
        try {
            return getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Throws UnsupportedOperationException below API 29 on every call, before the cache is
     * checked.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    @NonNull
    public RoleManager getRoleManager() {
        synchronized (roleManagerLock) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                throw new UnsupportedOperationException("RoleManager");
            }
            if (roleManager == null) {
                roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
            }
            return roleManager;
        }
    }

    @NonNull
    public TelecomManager getTelecomManager() {
        synchronized (telecomManagerLock) {
            if (telecomManager == null) {
                telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            }
            return telecomManager;
        }
    }

    @NonNull
    public TelephonyManager getTelephonyManager() {
        synchronized (telephonyManagerLock) {
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            }
            return telephonyManager;
        }
    }

    /**
     * Like the two-argument form, registers with the permission and handler but no export flag.
     */
    @Override
    @Deprecated
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    /**
     * Flag-taking overloads pass straight to the base, so the caller decides export behaviour.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return super.registerReceiver(receiver, filter, flags);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
    }

    @NonNull
    public UsageStatsManager getUsageStatsManager() {
        synchronized (usageStatsManagerLock) {
            if (usageStatsManager == null) {
                usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            }
            return usageStatsManager;
        }
    }

    @NonNull
    public UserManager getUserManager() {
        synchronized (userManagerLock) {
            if (userManager == null) {
                userManager = (UserManager) getSystemService(Context.USER_SERVICE);
            }
            return userManager;
        }
    }
}
