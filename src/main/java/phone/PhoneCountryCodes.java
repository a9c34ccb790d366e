/*
 * The region (ISO country code) a phone number belongs to, read with libphonenumber; a number
 * without an international prefix is read as one of the device's network country.
 */
package phone;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

import app.AppContext;

public final class PhoneCountryCodes {
    private PhoneCountryCodes() {
    }

    /** The number's region, e.g. "US", or null when it cannot be told. */
    public static String getCountryCode(String number) {
        if (number == null) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            String region = util.getRegionCodeForNumber(util.parse(number, deviceRegion()));
            return region == null || "ZZ".equals(region) ? null : region;
        } catch (NumberParseException e) {
            return null;
        }
    }

    private static String deviceRegion() {
        TelephonyManager tm = (TelephonyManager) AppContext.requireInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm != null ? tm.getNetworkCountryIso() : null;
        return iso == null || iso.isEmpty() ? Locale.getDefault().getCountry() : iso.toUpperCase(Locale.ROOT);
    }
}
