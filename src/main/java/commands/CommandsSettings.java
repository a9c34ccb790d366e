/*
 * Remembers, per task name, the last status reported to the cloud, in shared preferences.
 */
package commands;

import android.content.Context;
import android.content.SharedPreferences;

public class CommandsSettings {
    private static final String PREFS = "commands_settings";
    private final SharedPreferences prefs;

    private CommandsSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static CommandsSettings fromContext(Context context) {
        return new CommandsSettings(context.getApplicationContext());
    }

    public String getTaskStatus(String taskName) {
        return prefs.getString(taskName, null);
    }

    public void setTaskStatus(String taskName, String status) {
        prefs.edit().putString(taskName, status).apply();
    }
}
