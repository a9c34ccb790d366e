/*
 * Holds the string keys that identify partner modules.
 */
package com.lantavia.evrovio.util

object PartnerModulesUtils {
  const val SECUREPASS = "securepass"
  const val DWM = "dwm"
  const val ACCOUNT_PRIVACY = "acc_privacy"
  const val SECURITY = "security"
}
