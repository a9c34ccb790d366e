/*
 * Remembers, in the app's private preferences, the last task status reported to the cloud for
 * each task name, so the same status is not reported twice.
 */
package commands;

import android.content.Context;
import android.content.SharedPreferences;

public class CommandsSettings {
    private static final String PREFS_NAME = "bd.connect.commands";
    private static final String KEY_TASK_STATUS_PREFIX = "task_status_";

    private final SharedPreferences prefs;

    private CommandsSettings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static CommandsSettings fromContext(Context ctx) {
        return new CommandsSettings(ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    public String getTaskStatus(String taskName) {
        return prefs.getString(KEY_TASK_STATUS_PREFIX + taskName, null);
    }

    public void setTaskStatus(String taskName, String status) {
        prefs.edit().putString(KEY_TASK_STATUS_PREFIX + taskName, status).apply();
    }
}
