/*
 * Receives the ad alerts the scam alert engine lets through (ZenlaVexObserverLogic.notifyAdAlert).
 */
package listener;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.LambadaAdAlert;

public interface AdListener {
    void onAdAlert(@NonNull LambadaAdAlert alert);
}
