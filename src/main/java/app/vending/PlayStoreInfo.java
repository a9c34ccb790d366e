/*
 * A process-wide singleton that records, at first getInstance, whether package info for
 * com.android.vending is available and its versionCode, or -1 when it is not.
 */
package app.vending;

import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;

import app.AppContext;

public class PlayStoreInfo {
    public static PlayStoreInfo instance;
    public final boolean installedFromStore;
    public final int versionCode;

    public PlayStoreInfo(@NonNull AppContext context) {
        PackageInfo packageInfo = context.getPackageInfo("com.android.vending");
        // Both values are fixed at construction, so later installs or updates of that package go
        // unseen.
        this.installedFromStore = packageInfo != null;
        this.versionCode = packageInfo != null ? packageInfo.versionCode : -1;
    }

    public static synchronized PlayStoreInfo getInstance(@NonNull AppContext context) {
        if (PlayStoreInfo.instance == null) {
            PlayStoreInfo.instance = new PlayStoreInfo(context);
        }

        return PlayStoreInfo.instance;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public boolean isInstalledFromStore() {
        return this.installedFromStore;
    }
}
