/*
 * Makes the process-wide objects the detection code reads without a Context: the AppContext
 * singleton, and the AppSettings that are read through it. Entry points (receivers, services,
 * workers, the public API) call initialize first, so they work whichever of them the system
 * starts first; calls after the first find everything in place and change nothing.
 */
package startup;

import android.content.Context;

import androidx.annotation.NonNull;

import app.AppContext;
import boot.AppSettings;

public final class AppInitializer {

    public static synchronized void initialize(@NonNull Context context) {
        AppContext.getInstance(context);
        AppSettings.getInstance();
    }

    public static void ensureInitialized(@NonNull Context context) {
        initialize(context);
    }
}
