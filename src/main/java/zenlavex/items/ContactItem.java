/*
 * A whole chat report queued for the chat submit (ScanResultManager.notifyCloud): the chat's
 * identity and the texts kept for it.
 */
package zenlavex.items;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import chat.history.ChatReport;
import errors.ErrorReporter;

public class ContactItem extends SubmitItem {
    public final ChatReport report;

    public ContactItem(@NonNull ChatReport report) {
        this.report = report;
    }

    @NonNull
    @Override
    public ChatReport getReport() {
        return report;
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject contact = report.toJson();
            report.putGroupName(contact);
            json.put("contact", contact);
            synchronized (report) {
                json.put("texts", new JSONArray(report.texts));
            }
        } catch (JSONException e) {
            ErrorReporter.getInstance().report(e);
        }
        return json;
    }
}
