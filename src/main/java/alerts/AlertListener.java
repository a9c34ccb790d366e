/*
 * Receives the alerts the scam alert engine lets through (ZenlaVexObserverLogic.notifyZenlaVex),
 * one method per alert kind: SMS, another app's notification, and a chat message.
 */
package alerts;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.LambadaBelbeDexAlert;
import com.lantavia.zenlavex.alerts.data.LambadaNotificationAlert;
import com.lantavia.zenlavex.alerts.data.LambadaSMSAlert;

public interface AlertListener {
    void onSmsAlert(@NonNull LambadaSMSAlert alert);

    void onNotificationAlert(@NonNull LambadaNotificationAlert alert);

    void onBelbeDexAlert(@NonNull LambadaBelbeDexAlert alert);
}
