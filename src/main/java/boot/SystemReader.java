/*
 * Thin platform layer that SystemInfo reads through. It opens files as UTF-8 readers and queries
 * the battery manager, StatFs, the data directory and Build's ABI list. It passes every exception
 * on to the caller.
 */
package boot;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.annotation.NonNull;

import app.AppContext;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import android.os.BatteryManager;

public class SystemReader {
    public int readIntProperty(@NonNull AppContext context) {
        return context.getBatteryManager().getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    @NonNull
    public String getDataDirectoryPath() {
        return Environment.getDataDirectory().getAbsolutePath();
    }

    public String[] getSupportedAbis() {
        // Returns the platform array itself; SystemInfo.getAbis hands out only copies.
        return Build.SUPPORTED_ABIS;
    }

    public long readStorageBytes(@NonNull String path) {
        return new StatFs(path).getTotalBytes();
    }

    @NonNull
    public BufferedReader openReader(@NonNull String path) throws Exception {
        // The caller owns the reader and must close it, as SystemInfo does with
        // try-with-resources.
        return new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)
        );
    }
}
