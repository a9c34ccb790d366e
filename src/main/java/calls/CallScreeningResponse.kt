/*
 * Collects the five screening flags for an incoming call and turns them into a platform
 * CallScreeningService.CallResponse. The flags come either from constructor arguments or from a
 * PhoneNumberBase status. After construction only silenceCall can still change, through
 * setSilenceCall, before buildResponse copies every flag into a builder.
 */
package calls

import android.telecom.CallScreeningService
import app.phone.ContactPhoneNumber
import app.phone.PhoneNumberBase
import app.phone.PhoneNumberInfo

class CallScreeningResponse @JvmOverloads constructor(
    disallowCall: Boolean = false,
    rejectCall: Boolean = false,
    skipCallLog: Boolean = false,
    skipNotification: Boolean = false,
    silenceCall: Boolean = false,
) {
    var disallowCall: Boolean = disallowCall
        private set
    var rejectCall: Boolean = rejectCall
        private set
    var skipCallLog: Boolean = skipCallLog
        private set
    var skipNotification: Boolean = skipNotification
        private set
    private var silenceCall: Boolean = silenceCall

    /**
     * A ContactPhoneNumber disallows and rejects the call, while a PhoneNumberInfo leaves both of
     * those flags false. Any other subtype matches neither branch and keeps every flag false.
     */
    constructor(status: PhoneNumberBase) : this() {
        when (status) {
            is ContactPhoneNumber -> {
                disallowCall = true
                rejectCall = true
                skipCallLog = status.isVerified
                skipNotification = status.isPrimary
                silenceCall = status.isPrimary
            }
            is PhoneNumberInfo -> {
                skipCallLog = status.isVerified
                skipNotification = false
                silenceCall = status.isPrimary
            }
        }
    }

    fun setSilenceCall(silence: Boolean) {
        this.silenceCall = silence
    }

    /**
     * Builds a new response on every call, so a later setSilenceCall only affects responses built
     * afterwards.
     */
    fun buildResponse(): CallScreeningService.CallResponse {
        val builder = CallScreeningService.CallResponse.Builder()
        builder.setDisallowCall(disallowCall)
        builder.setRejectCall(rejectCall)
        builder.setSkipCallLog(skipCallLog)
        builder.setSkipNotification(skipNotification)
        builder.setSilenceCall(silenceCall)
        return builder.build()
    }
}
