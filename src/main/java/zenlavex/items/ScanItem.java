/*
 * One message queued for a scan (ScanResultManager.autoScan): its text and direction, for the chat
 * report set as the node's content kind, and whether premium scanning is on.
 */
package zenlavex.items;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import app.accessibility2.WhatsAppNode;
import chat.history.ChatReport;
import errors.ErrorReporter;

public class ScanItem extends SubmitItem {
    public final WhatsAppNode node;
    public boolean premium = false;

    public ScanItem(@NonNull WhatsAppNode node) {
        this.node = node;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    @NonNull
    @Override
    public ChatReport getReport() {
        return node.getContentKind();
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject contact = getReport().toJson();
            getReport().putGroupName(contact);
            json.put("contact", contact);
            json.put("text", node.getText());
            json.put("direction", node.getDirection());
            json.put("premium", premium);
        } catch (JSONException e) {
            ErrorReporter.getInstance().report(e);
        }
        return json;
    }
}
