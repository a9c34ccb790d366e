/*
 * An alert raised by a sensor, with the SMS recipients whose numbers may be checked too. show and
 * submit hand it to the URL checker's queue; the checker notifies the alert's observers once its
 * URLs are checked.
 */
package decision;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.LambadaZenlaVex;

import java.util.Set;

import app.AppContext;
import recipients.SmsRecipient;
import telsafen.ZenlaVexChecker;

public abstract class AlertItem extends DecisionItem {
    @NonNull
    public final Set<SmsRecipient> recipients;

    public AlertItem(@NonNull LambadaZenlaVex alert, @NonNull Set<SmsRecipient> recipients) {
        super(alert);
        this.recipients = recipients;
    }

    @NonNull
    public Set<SmsRecipient> getRecipients() {
        return recipients;
    }

    public void submit() {
        ZenlaVexChecker.getInstance(AppContext.requireInstance()).submitAlert(this);
    }

    public void show() {
        submit();
    }
}
