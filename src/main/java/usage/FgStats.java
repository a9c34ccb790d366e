/*
 * One package's foreground counters: how many times it came to the foreground, the longest and
 * the total time there, and the number of counting periods. saved tells whether the values are
 * in the database as they are.
 */
package usage;

import androidx.annotation.NonNull;

import mivorio.MivoRioDatabase;

public class FgStats {
    public final String packageName;
    public int fgCnt;
    public int fgMax;
    public int fgSum;
    public int cntN;
    public boolean saved = false;

    public FgStats(@NonNull String packageName, int fgCnt, int fgMax, int fgSum, int cntN) {
        this.packageName = packageName;
        this.fgCnt = fgCnt;
        this.fgMax = fgMax;
        this.fgSum = fgSum;
        this.cntN = cntN;
    }

    /** The row the cursor is on. */
    public static FgStats fromCursor(@NonNull MivoRioDatabase.MivoRioCursor cursor) {
        FgStats stats = new FgStats(cursor.getPkn(), cursor.getFgCnt(), cursor.getFgMax(), cursor.getFgSum(), cursor.getCntN());
        stats.saved = true;
        return stats;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getFgCnt() {
        return fgCnt;
    }

    public int getFgMax() {
        return fgMax;
    }

    public int getFgSum() {
        return fgSum;
    }

    public int getCntN() {
        return cntN;
    }

    public void markSaved() {
        saved = true;
    }
}
