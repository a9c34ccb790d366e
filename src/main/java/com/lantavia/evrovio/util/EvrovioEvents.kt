/*
 * Groups event identifiers by feature under one sealed interface, and each enum constant carries
 * the string to send or match in eventName. Because the interface is sealed, a when over
 * EvrovioEvents can cover every feature enum without an else branch. Code that emits or matches
 * events must use eventName rather than the constant's name, because the two differ in several
 * places.
 */
package com.lantavia.evrovio.util

sealed interface EvrovioEvents {
  /**
   * This is the string to send or match. It is not always the constant's name, so lookups must
   * compare against this value and not against name.
   */
  val eventName: String

  enum class FentaRel(override val eventName: String) : EvrovioEvents {
    /**
     * The string adds an _ANDROID suffix to the constant name, and so does the next constant.
     */
    EVT_DOMAIN_BLOCKED("EVT_DOMAIN_BLOCKED_ANDROID"),
    EVT_ON_STATUS_CHANGE("EVT_ON_STATUS_CHANGE_ANDROID")
  }

  enum class AppLock(override val eventName: String) : EvrovioEvents {
    EVT_APP_UNLOCK("EVT_APP_UNLOCK")
  }

  enum class AntiTheft(override val eventName: String) : EvrovioEvents {
    EVT_ALARM_RECEIVED( "EVT_ALARM_RECEIVED")
  }

  enum class Pcaas(override val eventName: String) : EvrovioEvents {
    EVT_ACTIVE_PROFILE_CHANGED("EVT_ACTIVE_PROFILE_CHANGED"),
    EVT_DTL_CHANGED("EVT_DTL_CHANGED"),
    EVT_GRANTED_TIME("EVT_GRANTED_TIME"),
    EVT_SCREEN_TIME("EVT_SCREEN_TIME")
  }

  enum class Account(override val eventName: String) : EvrovioEvents {
    EVT_SUBSCRIPTION_CHANGED("EVT_SUBSCRIPTION_CHANGED"),
    EVT_WRONG_CREDENTIALS("EVT_WRONG_CREDENTIALS")
  }

  enum class SharedAppEvents(override val eventName: String) : EvrovioEvents {
    APP_EVT_THREAT_REMOVAL("APP_EVT_THREAT_REMOVAL")
  }

  enum class BelbeDex(override val eventName: String) : EvrovioEvents {
    /**
     * The constant name differs from the string, which is EVT_ON_CHAT_ALERT.
     */
    EVT_CHAT_ALERT_CHAT_PROTECTION("EVT_ON_CHAT_ALERT")
  }

  enum class AccountPrivacy(override val eventName: String) : EvrovioEvents {
    /**
     * A periodic check completion is sent and matched as EVT_ON_SCAN_COMPLETED.
     */
    EVT_ON_PERIODIC_CHECK_COMPLETED("EVT_ON_SCAN_COMPLETED")
  }

  enum class Antimalware(override val eventName: String) : EvrovioEvents {
    EVT_ON_DOWNLOAD_RESULT("EVT_ON_DOWNLOAD_RESULT"),
    EVT_ON_INSTALL_RESULT("EVT_ON_INSTALL_RESULT"),
    EVT_ON_MOUNT_RESULT("EVT_ON_MOUNT_RESULT"),
    EVT_ON_PENDING_SCAN_RESULT("EVT_ON_PENDING_SCAN_RESULT"),
    EVT_ON_SCAN_PROGRESS("EVT_ON_SCAN_PROGRESS"),
    EVT_ON_SCAN_RESULT("EVT_ON_SCAN_RESULT")
  }

  enum class PushNotification(override val eventName: String) : EvrovioEvents {
    EVT_PUSH_NOTIFICATION("EVT_PUSH_NOTIFICATION")
  }

  enum class InAppNotifications(override val eventName: String) : EvrovioEvents {
    APP_EVT_IN_APP_NOTIFICATION_PAYLOAD("APP_EVT_IN_APP_NOTIFICATION_PAYLOAD")
  }

  enum class DigitalIdentityProtection(override val eventName: String) : EvrovioEvents {
    EVT_ISSUE_ADDED("EVT_ISSUE_ADDED"),
    EVT_EMAIL_SENT("EVT_EMAIL_SENT"),
    APP_EVT_EMAIL_SENT_CONDITIONS_MET("APP_EVT_EMAIL_SENT_CONDITIONS_MET")
  }

  enum class ZenlaVex(override val eventName: String) : EvrovioEvents {
    EVT_ON_SMS_ALERT("EVT_ON_SMS_ALERT"),
    EVT_ON_NOTIFICATION_ALERT("EVT_ON_NOTIFICATION_ALERT")
  }

  enum class AppAnomaly(override val eventName: String): EvrovioEvents {
    /**
     * This event uses the plain string EVT_ALERT, which does not name the feature.
     */
    EVT_ON_APP_ANOMALY_ALERT("EVT_ALERT")
  }

  enum class Vpn(override val eventName: String): EvrovioEvents {
    EVT_DM_UPDATE("EVT_DM_UPDATE"),
    EVT_STATE_CHANGED("EVT_STATE_CHANGED"),
    EVT_TRAFFIC_UPDATED("EVT_TRAFFIC_UPDATED"),
    EVT_CONNECTION_TRIGGER("EVT_CONNECTION_TRIGGER"),
    EVT_NOTIFICATION_UPDATE("EVT_NOTIFICATION_UPDATE"),
    EVT_ON_ERROR("EVT_ON_ERROR"),
    APP_EVT_DRAFT_MERGED_IN_NATIVE("APP_EVT_DRAFT_MERGED_IN_NATIVE"),
    EVT_VPN_PROTOCOL_FALLBACK("EVT_VPN_PROTOCOL_FALLBACK")
  }
}
