/*
 * The detection's own preferences (the last opened APK path of each package) and its APK reader:
 * parse hashes an APK file (MD5 of the file and of its classes.dex, SHA-1 fingerprints of the
 * signing certificates) into the FalxApkInfo the cloud query sends. register opens the
 * preferences for the running detection; unregister lets them go.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.annotation.NonNull;

import com.lantavia.antimalware.falx.BDAVSDK;
import com.lantavia.antimalware.falx.FalxApkInfo;
import com.lantavia.lambada.scanner.FalxParseNullResultException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.AppContext;

public class PrefsStore {
    private static final String PREFS_NAME = "LAMBADA_PREFS_STORE";
    private static final String KEY_LAST_OPENED_PATH = "last_opened_path_";

    private static PrefsStore instance;

    private SharedPreferences prefs;

    public static synchronized PrefsStore getInstance() {
        if (instance == null) {
            instance = new PrefsStore();
        }
        return instance;
    }

    public synchronized void register(@NonNull Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    public synchronized void unregister(@NonNull Context context) {
        prefs = null;
    }

    private synchronized SharedPreferences prefs() {
        if (prefs == null) {
            register(AppContext.requireInstance());
        }
        return prefs;
    }

    /** The path of the APK last opened for the package, or null. */
    public String getLastOpenedPath(@NonNull String packageName) {
        return prefs().getString(KEY_LAST_OPENED_PATH + packageName, null);
    }

    /** The version of the APK reader, sent along with each prescan. */
    public String getFileVersion() {
        return BDAVSDK.getVersion();
    }

    /** The component an icon alias stands for, as package/class. */
    public String getIconTargetKey(@NonNull String packageName, @NonNull ActivityInfo activityInfo) {
        String target = activityInfo.targetActivity != null ? activityInfo.targetActivity : activityInfo.name;
        return target == null ? null : packageName + "/" + target;
    }

    public FalxApkInfo parse(@NonNull String path, @NonNull String packageName)
            throws IOException, FalxParseNullResultException {
        File file = new File(path);
        String md5;
        try (InputStream in = new FileInputStream(file)) {
            md5 = digest("MD5", in);
        }
        String dexMd5 = null;
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry dex = zip.getEntry("classes.dex");
            if (dex != null) {
                try (InputStream in = zip.getInputStream(dex)) {
                    dexMd5 = digest("MD5", in);
                }
            }
        } catch (IOException notAZip) {
            // not an APK archive: no dex to hash
        }
        if (md5 == null) {
            throw new FalxParseNullResultException(packageName, null);
        }
        return new FalxApkInfo(packageName, path, md5, certificates(path, packageName), dexMd5);
    }

    private static String[] certificates(String path, String packageName) {
        PackageManager pm = AppContext.requireInstance().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || info.signingInfo == null) {
            try {
                info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            } catch (PackageManager.NameNotFoundException e) {
                return new String[0];
            }
        }
        if (info.signingInfo == null || info.signingInfo.getApkContentsSigners() == null) {
            return new String[0];
        }
        Signature[] signers = info.signingInfo.getApkContentsSigners();
        String[] out = new String[signers.length];
        for (int i = 0; i < signers.length; i++) {
            try {
                out[i] = hex(MessageDigest.getInstance("SHA-1").digest(signers[i].toByteArray()));
            } catch (NoSuchAlgorithmException e) {
                out[i] = null;
            }
        }
        return out;
    }

    private static String digest(String algorithm, InputStream in) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                md.update(buffer, 0, n);
            }
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
