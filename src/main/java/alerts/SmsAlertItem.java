/*
 * Wraps an SmsMessage as an AlertItem. The alert data is a LambadaSMSAlert built from the message,
 * and the recipient set has one SmsRecipient per number the message lists.
 */
package alerts;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.LambadaSMSAlert;

import java.util.HashSet;
import java.util.Set;

import decision.AlertItem;
import recipients.SmsRecipient;
import sms.SmsMessage;

@SuppressWarnings({"AssignmentOrReturnOfField", "StoredField"})
public class SmsAlertItem extends AlertItem {

  @NonNull public final SmsMessage sms;

  public SmsAlertItem(@NonNull SmsMessage sms) {
    super(new LambadaSMSAlert(sms), buildRecipients(sms));
    this.sms = sms;
  }

  @NonNull
  public static Set<SmsRecipient> buildRecipients(@NonNull SmsMessage sms) {
    Set<SmsRecipient> recipients = new HashSet<>();
    for (String number : sms.getRecipients()) {
      recipients.add(new SmsRecipient(number, sms));
    }
    return recipients;
  }

  @NonNull
  public SmsMessage getSms() {
    return sms;
  }
}
