/*
 * String resource ids of the DNS protection settings.
 */
package resources

object ResourceIds {
    @JvmField val urlSgPrim = R.string.urlSgPrim
}
