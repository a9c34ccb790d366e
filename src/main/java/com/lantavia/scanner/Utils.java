/*
 * Device helpers of the scanner: mounted storage paths, storage permission, an app's APK path,
 * network and battery state for uploads, and clearing the result files of earlier scans.
 */
package com.lantavia.scanner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class Utils {

    /** Folder, under the app's files, where scan result files are written. */
    private static final String RESULTS_DIR = "scan_results";

    public static void clearResultFiles(Context context) {
        File[] files = new File(context.getFilesDir(), RESULTS_DIR).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    public static Collection<String> getAllMountedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        if (Scanner.isInitialized()) {
            StorageManager storageManager = Scanner.getInstance().getContext().getSystemService(StorageManager.class);
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                File directory = volume.getDirectory();
                if (Environment.MEDIA_MOUNTED.equals(volume.getState()) && directory != null) {
                    paths.add(directory.getAbsolutePath());
                }
            }
        } else {
            paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        return paths;
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The APK path of an installed package, or null when it is not installed. */
    public static String getApkPathFromPackageName(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isNetworkNotMetered(Context context) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        return connectivityManager != null && !connectivityManager.isActiveNetworkMetered();
    }

    /** Charging, or the battery full. */
    public static boolean isBatteryCharged(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
