/*
 * The ISO country codes the telephony stack reports: of the network the device is on (for one
 * subscription when its id is given) and of the SIM. Null when unknown or without an app context.
 */
package telephony;

import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;

import app.AppContext;

public final class CountryProvider {
    private CountryProvider() {
    }

    @Nullable
    public static String getNetworkCountryIso(@Nullable Integer subId) {
        TelephonyManager tm = telephony();
        if (tm == null) return null;
        if (subId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tm = tm.createForSubscriptionId(subId);
        }
        return emptyToNull(tm.getNetworkCountryIso());
    }

    @Nullable
    public static String getSimCountryIso() {
        TelephonyManager tm = telephony();
        return tm == null ? null : emptyToNull(tm.getSimCountryIso());
    }

    @Nullable
    private static TelephonyManager telephony() {
        try {
            return AppContext.requireInstance().getTelephonyManager();
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private static String emptyToNull(@Nullable String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
