/*
 * String resource ids of the account login settings.
 */
package resources

object StringRes {
    @JvmField val loginServer = R.string.loginServer
}
