/*
 * Boolean resource ids of the app's switches.
 */
package res

import com.evdavel.oabd.oabd.R

object AppBools {
    @JvmField val fentaRelNotificationEnabled = R.bool.fentaRelNotificationEnabled
}
