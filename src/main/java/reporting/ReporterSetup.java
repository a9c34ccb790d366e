/*
 * Hands the exceptions reported through ErrorReporter2 to the app's crash reporter, once per
 * process; a null reporter sets up nothing.
 */
package reporting;

import android.content.Context;

import com.bd.android.shared.crash.ICrashReporter;

public class ReporterSetup {

    private static boolean done = false;

    public static synchronized void setup(Context context, ICrashReporter reporter) {
        if (done || reporter == null) {
            return;
        }
        ErrorReporter2.getInstance().addListener(reporter::report);
        done = true;
    }
}
