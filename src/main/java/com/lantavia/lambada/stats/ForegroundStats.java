/*
 * Sets up the store of the per-package foreground statistics (MivoRioDatabase) for the detection.
 */
package com.lantavia.lambada.stats;

import androidx.annotation.NonNull;

import app.AppContext;
import mivorio.MivoRioDatabase;

public final class ForegroundStats {
    private ForegroundStats() {
    }

    public static void initialize(@NonNull AppContext context) {
        MivoRioDatabase.getInstance(context);
    }
}
