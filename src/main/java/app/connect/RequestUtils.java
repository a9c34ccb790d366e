/*
 * Helpers that build request URLs and a User-Agent string; CloudRequestDispatcher uses joinUrl for
 * request paths and buildUserAgent for the User-Agent header.
 */
package app.connect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bd.android.shared.BDUtils;

/**
 * Static utilities for building requests.
 */
public class RequestUtils {
    public static final String TAG = "d";

    /**
     * Ensures that the URL has a trailing slash.
     *
     * @param url Base service URL.
     * @return URL that ends with slash.
     */
    public static String ensureTrailingSlash(String url) {
        // Adds a slash only when one is missing, so "a" becomes "a/" while "a/" is unchanged.
        if (!url.endsWith("/")) return url + "/";
        return url;
    }

    /**
     * Builds user agent.
     *
     * @param context Used for getting the package manager.
     * @return Formatted user-agent. Will be null if the context is null; a default version is used if the version can't be obtained.
     */
    public static String buildUserAgent(Context context) {
        // The format is package/version (Android release; model/build id). If the package lookup
        // fails, the string keeps the default version instead of failing.
        if (context == null) return null;
        String packageName = context.getPackageName();
        String version = "1.0_default_version";
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BDUtils.logDebugError(TAG, e.toString());
        }
        String osVersion = "Android " + Build.VERSION.RELEASE;
        return packageName + "/" + version + " (" + osVersion + "; " + Build.MODEL + "/" + Build.ID + ")";
    }

    /**
     * Joins server URL and service URL in a way that included / exactly once.
     *
     * @param server  Server URL.
     * @param service Service URL.
     * @return Joined URL.
     */
    public static String joinUrl(String server, String service) {
        if (service == null || service.isEmpty()) {
            return server;
        }

        String outputUrl = server;
        if (outputUrl.endsWith("/")) {
            outputUrl += service.startsWith("/") ? service.substring(1) : service;
        } else {
            outputUrl += service.startsWith("/") ? service : ("/" + service);
        }

        if (outputUrl.endsWith("/")) {
            outputUrl = outputUrl.substring(0, outputUrl.length() - 1);
        }

        return outputUrl;
    }
}
