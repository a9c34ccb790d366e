/*
 * Appends timestamped log entries to a file in the app's private files directory, and echoes each
 * one to logcat first. Nothing happens unless BDUtils.DEBUG or verbose logging is on, or when
 * ConnectPrefs has no context. The directory and file are made readable by the app only, and the
 * directory listable by the app only, before the entry is written.
 */
package com.bd.android.shared.velroro;

import android.content.Context;
import android.util.Log;

import time.Clock;

import com.bd.android.shared.BDUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.connect.ConnectPrefs;

public class BdCloudCommLogger {

    private static final String TAG = "BdCloudCommLogger";

    @SuppressWarnings("FieldCanBeLocal")
    private static final String CLOUDCOMM_LOG_FOLDER = "CloudCommLog";
    /**
     * name of the file where cloudcomm logs will be written
     */
    private static final String BDCLOUDCOMMLOGSFILENAME = "BdCloudCommLogs.txt";

    /**
     * Indexed by the android.util.Log priority value, so Log.DEBUG (3) maps to "D" and Log.ASSERT
     * (7) maps to "A". The modulo wraps larger values, so 9 maps to "V".
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final String[] levels = {"", "", "V", "D", "I", "W", "E", "A"};

    private static SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public static synchronized void logToFileInPrivateZone(int level, String tag, String log) {
        if (!BDUtils.DEBUG && !BDUtils.isVerboseLoggingEnabled()) {
            return;
        }
        BDUtils.logToLogcat(level, tag, log);
        Context ctx = ConnectPrefs.getInstance().getContext();
        if (ctx == null) {
            return;
        }
        String cloudcommLogDirPath = ctx.getFilesDir().getPath() + File.separator + CLOUDCOMM_LOG_FOLDER;
        File cloudcommLogDir = new File(cloudcommLogDirPath);
        if (cloudcommLogDir.exists() && !cloudcommLogDir.isDirectory()) { // the path is taken by a file
            BDUtils.logToLogcat(Log.ERROR, TAG, "logToFileInPrivateZone: logging dir is not a dir");
            return;
        }
        // A failed mkdirs is only logged; the FileOutputStream below then throws an IOException,
        // which is caught.
        if (!cloudcommLogDir.exists() && !cloudcommLogDir.mkdirs()) {
            BDUtils.logToLogcat(Log.ERROR, TAG, "logToFileInPrivateZone: could not create dirs");
        }
        // The permission is first cleared for everyone, then setReadable and setExecutable with
        // ownerOnly true grant it to the app only.
        cloudcommLogDir.setReadable(false, false);
        if (cloudcommLogDir.setReadable(true, true)) {
            BDUtils.logToLogcat(Log.DEBUG, TAG, "logToFileInPrivateZone: made cloudcomm log dir readable");
        }
        cloudcommLogDir.setExecutable(false, false);
        if (cloudcommLogDir.setExecutable(true, true)) {
            BDUtils.logToLogcat(Log.DEBUG, TAG, "logToFileInPrivateZone: made log dir listable");
        }

        File bdCloudCommLogs = new File(cloudcommLogDir.getPath() + File.separator + BDCLOUDCOMMLOGSFILENAME);
        // Only an existing file is made readable, so a file created by this call gets the
        // permission on the next call.
        if (bdCloudCommLogs.exists()) {
            bdCloudCommLogs.setReadable(false, false);
            if (bdCloudCommLogs.setReadable(true, true)) {
                BDUtils.logToLogcat(Log.DEBUG, TAG, "logToFileInPrivateZone: made log file readable");
            }
        }
        long ts = Clock.currentTimeMillis();
        // Produces a header such as "03-14 10:00:00.000(ts): D/tag", followed by a newline and the
        // message.
        log = sdf.format(new Date(ts)) + "(" + ts + "): " + levels[level % levels.length] + "/" + tag + "\n" + log;
        FileOutputStream fos = null;
        try {
            // Opened in append mode, so entries accumulate with a separator line after each one.
            fos = new FileOutputStream(bdCloudCommLogs, true);
            fos.write(log.getBytes());
            fos.write("\n\n".getBytes());
            fos.write("*******************************************************".getBytes());
            fos.write("\n\n".getBytes());
        } catch (IOException e) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(e));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    BDUtils.logDebugError(TAG, "IOException: " + Log.getStackTraceString(e));
                }
            }
        }
    }

}
