/*
 * Reports an active subscription only when the stored end date, read as epoch milliseconds, lies
 * strictly after the current time.
 */
package repository

import app.securestorage.SecureStorage
import credentials.FlagProvider
import java.util.Date

class SubscriptionRepositoryImpl(
    private val secureStorage: SecureStorage,
) : FlagProvider {
    override suspend fun isLocked(): Boolean {
        val endDate = secureStorage.readTimestamp(SUBSCRIPTION_END_DATE)

        val now = Date().toInstant()
        val expire = Date(endDate).toInstant()

        // An end date equal to now counts as expired.
        return expire.isAfter(now)
    }

    companion object {
        private const val SUBSCRIPTION_END_DATE = "subscription_end_date"
    }
}
