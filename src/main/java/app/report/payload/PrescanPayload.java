/*
 * Reports a prescan result as JSON: the base class's fields plus the prescan status id, the stored
 * file version, and a nested object under "a" that holds values from the APK info, the package
 * name, a top-level directory and the system-app flag. The file version and system-app flag are
 * read in the constructor, the rest when toJson runs.
 */
package app.report.payload;

import accessibility.base.NodeFilterBase;

import androidx.annotation.NonNull;

import reporting.ErrorReporter2;
import prefs.PrefsStore;
import scan.ScanStatus;

import boot.AppSettings;

import com.lantavia.antimalware.falx.FalxApkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This payload is used to report the results of a prescan.
 * It contains basic data about an application.
 */
public class PrescanPayload extends NodeFilterBase {
    public final String packageName;
    public final FalxApkInfo apkInfo;
    public final String fileVersion;
    public final boolean systemApp;

    public PrescanPayload(@NonNull String packageName,
                          @NonNull FalxApkInfo apkInfo,
                          @NonNull PrefsStore prefsStore) {
        // Uses the shared AppSettings when the caller supplies none.
        this(packageName, apkInfo, prefsStore, AppSettings.getInstance());
    }

    public PrescanPayload(@NonNull String packageName,
                          @NonNull FalxApkInfo apkInfo,
                          @NonNull PrefsStore prefsStore,
                          @NonNull AppSettings settings) {
        this.packageName = packageName;
        this.apkInfo = apkInfo;
        this.fileVersion = prefsStore.getFileVersion();
        this.systemApp = settings.isSystemApp(packageName);
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        final JSONObject parent = super.toJson();

        try {
            parent.put("s", ScanStatus.PRESCAN.getId());
            parent.put("fv", this.fileVersion);

            final JSONObject package_data = new JSONObject();
            package_data.put("m", this.apkInfo.c);
            package_data.put("e", this.apkInfo.e);
            package_data.put("p", this.packageName);

            // When d is null, putting a null value leaves "c" out of the package object rather
            // than writing an empty array.
            final JSONArray certs = (this.apkInfo.d != null) ? (new JSONArray(this.apkInfo.d)) : null;
            package_data.put("c", certs);
            package_data.put("path", getTopLevelDirectory(this.apkInfo.a));
            package_data.put("sys_app", this.systemApp);

            parent.put("a", package_data);
        } catch (JSONException exc) {
            ErrorReporter2.getInstance().report(exc);
        }

        return parent;
    }

    /**
     * Returns the first segment of an absolute path after trimming, e.g. " /data/app/x.apk" splits
     * into "", "data", "app", "x.apk" and yields "data". Null input, relative paths and "/" (which
     * splits into no tokens) give null, and "//x" gives an empty string.
     */
    public String getTopLevelDirectory(String path) {
        if (path == null) {
            return null;
        }

        path = path.trim();
        if (!path.startsWith("/")) {
            return null;
        }
        String[] pathTokens = path.split("/");
        if (pathTokens.length < 2) {
            return null;
        }
        return pathTokens[1];
    }
}
