/*
 * Singleton listener registered for LMB_NOTIF_2FA_POSTED; its lifecycle hooks are the base
 * class's, so it holds no state and dispatches nothing by itself.
 */
package app.monitor;

import androidx.annotation.NonNull;

import app.event.EventType;

import java.util.Arrays;
import java.util.HashSet;

public class TwoFactorNotifier
extends AbstractNotificationListener {

    public static TwoFactorNotifier instance;

    public TwoFactorNotifier() {
        super(new HashSet<>(Arrays.asList(
                EventType.LMB_NOTIF_2FA_POSTED
        )));
    }

    @NonNull
    public static synchronized TwoFactorNotifier getInstance() {
        if (instance == null) {
            instance = new TwoFactorNotifier();
        }
        return instance;
    }
}
