/*
 * Extension helpers over a date string and a possibly null EvroVioConfig. The invalid check is the
 * base rule: a null config, a missing server environment, an empty URL, or a URL that isWebUrl
 * rejects all count as invalid, and the valid check only negates it. Date parsing uses the
 * device's default locale.
 */
package evrovio.config

import app.settings.Environment
import app.util.isWebUrl
import com.lantavia.evrovio.sdk.core.EvroVioConfig
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Parses a date string with the given format into epoch milliseconds.
 */
fun String.parseDate(format: String): Long? =
    SimpleDateFormat(format, Locale.getDefault())
        .parse(this)
        ?.time

/**
 * The configuration exposes a nullable reference to ServerEnvironment,
 * as a result checks on this behalf are always needed.
 */
fun EvroVioConfig?.isValidServerEnvironment(): Boolean = this.isInvalidServerEnvironment().not()

fun EvroVioConfig?.isInvalidServerEnvironment(): Boolean {
    val invalidConfig = this == null
    val serverEnvironment = this?.serverEnvironment

    if (invalidConfig || serverEnvironment == null) {
        return true
    }
    if (serverEnvironment.url.isEmpty() || !serverEnvironment.url.isWebUrl()) {
        return true
    }
    return false
}

/**
 * A null config gives false here.
 */
fun EvroVioConfig?.isStagingOrBeta(): Boolean =
    this?.isStaging == true || this?.serverEnvironment?.environment == Environment.BETA
