/*
 * State of SMS scanning shared by the reports: the id of this scanning session (a new one each time
 * the process starts scanning, sent with every URL report so the cloud can group them) and the
 * mask of SMS kinds the cloud's control stage asks to scan (all 11 kinds, 2047, by default).
 */
package scan;

import android.content.Context;

import androidx.annotation.NonNull;

import java.security.SecureRandom;

public class SmsScanner {
    public static final int DEFAULT_SMS_MASK = 2047;
    public static SmsScanner instance;

    public final int sessionId = new SecureRandom().nextInt(Integer.MAX_VALUE);
    public volatile int smsMask = DEFAULT_SMS_MASK;

    public static synchronized SmsScanner getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new SmsScanner();
        }
        return instance;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSmsMask(int smsMask) {
        this.smsMask = smsMask;
    }

    public int getSmsMask() {
        return smsMask;
    }
}
