/*
 * Decides whether a dialed number is an emergency number by asking the platform about both the raw
 * string and a normalized form. isEmergency drives the check: normalizeNumber strips a leading
 * "#31#" or "*31#", sends special codes to PhoneLookup, keeps "+"-prefixed global numbers, and
 * otherwise tries E.164 formatting with the cached network country and then the SIM country, which
 * updateCountryCodes refreshes. isEmergencyNumber2 then asks TelephonyManager on API 29+ or
 * PhoneNumberUtils below that. The country fields and lastUpdate are state shared by every caller
 * of this singleton.
 */
package app.emergency

import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.telephony.PhoneNumberUtils
import com.lantavia.lambada.shared.phone.utils.FailEmergencyCheckException
import app.AppContext
import app.boot.PhoneLookup
import phone.PhoneCountryCodes
import java.util.Locale

internal object EmergencyNumberChecker {
    private val phoneLookup = PhoneLookup()
    /**
     * Upper-cased ISO codes; a later blank reading keeps the previous value rather than clearing
     * it.
     */
    private var simCountry: String? = null
    private var networkCountry: String? = null
    /**
     * elapsedRealtime of the last refresh that found both countries; 0 means none has yet.
     */
    private var lastUpdate: Long = 0


    fun formatToE164(countryIso: String?, phoneNumber: String): String? {
        // Null when the country is unknown or PhoneNumberUtils cannot format the number for that
        // country.
        return countryIso?.let { PhoneNumberUtils.formatNumberToE164(phoneNumber, it) }
    }

    // One character per telephony feature ("1" present, "0" missing), or "E" on failure
    fun featureSignature(context: AppContext): String {
        val sb = StringBuilder()
        try {
            val pm = context.packageManager
            // Features are probed in this fixed order, so the signature has 1 character below API
            // 33 and 6 on API 33+, e.g. "100110".
            val base = mutableListOf(PackageManager.FEATURE_TELEPHONY)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                base.add(PackageManager.FEATURE_TELECOM)
                base.add(PackageManager.FEATURE_TELEPHONY_CALLING)
                base.add(PackageManager.FEATURE_TELEPHONY_MESSAGING)
                base.add(PackageManager.FEATURE_TELEPHONY_DATA)
                base.add(PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION)
            }

            base.forEach { f ->
                sb.append(if (pm.hasSystemFeature(f)) "1" else "0")
            }
        } catch (_: Exception) {
            // Digits already appended stay, so a failure on the third feature gives e.g. "10E".
            sb.append("E")
        }
        return sb.toString()
    }

    @Throws(FailEmergencyCheckException::class)
    fun isEmergency(phoneNumber: String?): Boolean {
        // Returns before touching the context, so null or empty input never throws.
        if (phoneNumber.isNullOrEmpty()) return false

        val context = getContext() ?: throw FailEmergencyCheckException()
        // Falls back to the raw input when normalization yields null; this call sits outside the
        // try, so its exceptions are not wrapped.
        val normalizedNumber = normalizeNumber(phoneNumber) ?: phoneNumber

        try {
            // On API 33+ a device without calling support is reported as non-emergency instead of
            // being queried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CALLING)) {
                return false
            }

            // The raw number is checked first and the normalized one only if that fails.
            return isEmergencyNumber2(phoneNumber, context) || isEmergencyNumber2(normalizedNumber, context)
        } catch (e: Exception) {
            val sig = featureSignature(context)
            // Keeps the original message, or the exception class name when there is none, then
            // appends the signature, e.g. "IllegalStateException | code=1".
            throw FailEmergencyCheckException("${e.message ?: e::class.java.simpleName} | code=$sig")
        }
    }


    fun isSpecialCode(phoneNumber: String?): Boolean {
        return PhoneCountryCodes.isSpecialCode(phoneNumber)
    }

    @Suppress("DEPRECATION")
    fun isEmergencyNumber2(normalizedNumber: String, context: AppContext): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.getTelephonyManager().isEmergencyNumber(normalizedNumber)
        }

        return PhoneNumberUtils.isEmergencyNumber(normalizedNumber)
    }

    /**
     * Holds the object's lock while the cached country codes may be refreshed and read.
     */
    @Synchronized
    fun normalizeNumber(phoneNumber: String?): String? {
        if (phoneNumber != null) {
            // "*31#0211" becomes "0211"; each prefix is removed at most once, "#31#" before
            // "*31#".
            var internalPhoneNumber = phoneNumber.removePrefix("#31#")
            internalPhoneNumber = internalPhoneNumber.removePrefix("*31#")
            // Numbers containing '#' or '*' are returned without normalization
            if (!internalPhoneNumber.contains("#") && !internalPhoneNumber.contains("*")) {
                if (isSpecialCode(internalPhoneNumber)) {
                    val lowerCase = internalPhoneNumber.lowercase(Locale.ROOT)
                    return phoneLookup.lookup(lowerCase)
                } else if (PhoneNumberUtils.isGlobalPhoneNumber(internalPhoneNumber) && internalPhoneNumber.startsWith("+")) {
                    return PhoneNumberUtils.normalizeNumber(internalPhoneNumber)
                } else {
                    updateCountryCodes()
                    // Network country is tried before SIM country; if neither can format the
                    // number, plain normalization is returned.
                    formatToE164(networkCountry, internalPhoneNumber)?.let { return it }
                    formatToE164(simCountry, internalPhoneNumber)?.let { return it }

                    return PhoneNumberUtils.normalizeNumber(internalPhoneNumber)
                }
            } else {
                return internalPhoneNumber
            }
        } else {
            return null
        }
    }

    /**
     * Same special-code handling as normalizeNumber, but with no prefix stripping and no
     * country-based formatting.
     */
    fun normalizeForLookup(phoneNumber: String?): String? {
        if (phoneNumber != null) {
            if (isSpecialCode(phoneNumber)) {

                val lowerCase = phoneNumber.lowercase(Locale.ROOT)
                return phoneLookup.lookup(lowerCase)
            } else {

                return PhoneNumberUtils.normalizeNumber(phoneNumber)
            }
        } else {
            return null
        }
    }

    // Refreshes the cached country codes; once both are known, at most every 5 minutes
    fun updateCountryCodes() {
        val now = SystemClock.elapsedRealtime()
        // Example: lastUpdate 200000 and now 400000 give a gap of 200000 ms, under 300000, so
        // nothing is re-read.
        if (now - lastUpdate < 300000L && lastUpdate != 0L) {
            return
        }

        // Without an app context the cached values stay as they are.
        val context = getContext() ?: return
        val tm = context.getTelephonyManager()

        simCountry = tm.simCountryIso?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: simCountry
        networkCountry = tm.networkCountryIso?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: networkCountry
        // Leaving lastUpdate unchanged here makes the next call query TelephonyManager again.
        if (simCountry.isNullOrEmpty() || networkCountry.isNullOrEmpty()) return

        lastUpdate = now
    }


    fun getContext(): AppContext? {
        return try {
            // Any exception from requireInstance becomes null, so each caller decides how to fail.
            AppContext.requireInstance()
        } catch (_: Exception) {
            null
        }
    }
}
