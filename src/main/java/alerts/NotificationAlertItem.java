/*
 * Wraps a NotificationInfo as an AlertItem whose alert data is a LambadaNotificationAlert built
 * from it, with an empty recipient set, and keeps the original notification for callers.
 */
package alerts;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.LambadaNotificationAlert;

import java.util.HashSet;

import app.notification.NotificationInfo;
import decision.AlertItem;

@SuppressWarnings({"AssignmentOrReturnOfField", "StoredField"})
public class NotificationAlertItem extends AlertItem {

  @NonNull public final NotificationInfo notification;

  public NotificationAlertItem(@NonNull NotificationInfo notification) {
    // The recipient set starts empty; notifications have no recipient list.
    super(new LambadaNotificationAlert(notification), new HashSet<>());
    this.notification = notification;
  }
}
