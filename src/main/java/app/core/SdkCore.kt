/*
 * Called by SharedCloudComm.initialize before the client id and user agent are stored. The store
 * is already set up by initSdk and the cloud client builds its HTTP client on first use, so
 * nothing else has to be prepared here.
 */
package app.core

object SdkCore {
    fun initialize() {
    }
}
