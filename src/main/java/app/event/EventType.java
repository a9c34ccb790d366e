/*
 * Gives each event kind a fixed numeric id, with the high byte grouping related kinds, for example
 * 0x01xx for the LMB_GLOBAL_ kinds and 0x07xx for the LMB_PERM_ kinds. intIdToString maps an id
 * back to its constant name through a reverse map that is filled lazily on first use under
 * eventsMapLock. stringIdSetToIdSet turns a set of constant names into constants and ignores names
 * that match none. EventDispatcher uses getIntId both to query stored events and to recognize
 * app-install payloads.
 */
package app.event;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import reporting.ErrorReporter2;

/**
 * Event types with their numeric ids.
 *
 */

public enum EventType
{
  LMB_UNKNOWN                             (0x0001),
  LMB_GLOBAL_APP_INSTALL                  (0x0100),
  LMB_GLOBAL_APP_UPDATE                   (0x0101),
  LMB_GLOBAL_APP_UNINSTALL                (0x0102),
  LMB_GLOBAL_SCREEN_TOGGLE                (0x0103),
  LMB_GLOBAL_CONN_CHANGE                  (0x0104),
  LMB_GLOBAL_DEVICE_BOOT                  (0x0105),
  LMB_GLOBAL_NOTIFICATION                 (0x0106),
  LMB_GLOBAL_TIME_CHANGED                 (0x0107),
  LMB_GLOBAL_LANGUAGE_CHANGED             (0x0108),
  LMB_GLOBAL_LAMBADA_INIT                 (0x0109),
  LMB_NOTIF_CREDENTIALS_PROMPT            (0x0200),
  LMB_NOTIF_URL                           (0x0201),
  LMB_NOTIF_QUICK_REMOVE                  (0x0202),
  LMB_NOTIF_FOREGROUND                    (0x0203),
  LMB_NOTIF_OVERLAY                       (0x0204),
  LMB_NOTIF_DOWNLOAD_COMPLETE             (0x0205),
  LMB_NOTIF_ALERTING                      (0x0206),
  LMB_NOTIF_CALL                          (0x0207),
  LMB_NOTIF_2FA_POSTED                    (0x0208),
  LMB_USB_DEVICE                          (0x0300),
  LMB_USB_ACCESSORY                       (0x0301),
  LMB_USB_STATE                           (0x0302),
  LMB_SMS_RECEIVED                        (0x0400),
  LMB_SMS_SENT                            (0x0401),
  LMB_DSTATE_BATTERY                      (0x0500),
  LMB_DSTATE_PLAYPROTECT                  (0x0501),
  LMB_DSTATE_ADB                          (0x0502),
  LMB_DSTATE_AIRPLANE_MODE                (0x0503),
  LMB_DSTATE_BLUETOOTH                    (0x0504),
  LMB_DSTATE_USB_MSTORAGE                 (0x0505),
  LMB_DSTATE_CAMERA                       (0x0506),
  LMB_FS_SDCARD                           (0x0600),
  LMB_FS_SCREENSHOT                       (0x0601),
  LMB_PERM_DEV_ADMIN                      (0x0700),
  LMB_PERM_ACCESSIBILITY                  (0x0701),
  LMB_PERM_OVERLAY                        (0x0702),
  LMB_PERM_IGNORE_BATTERY_OPTIMIZATIONS   (0x0703),
  LMB_PERM_DEFAULT_KEYBOARD               (0x0704),
  LMB_PERM_DEFAULT_SMS                    (0x0705),
  LMB_PERM_DEFAULT_LAUNCHER               (0x0706),
  LMB_PERM_NOTIFICATION_ACCESS            (0x0707),
  LMB_PERM_MANAGED_PROVISIONING           (0x0708),
  LMB_PERM_DEVICE_OWNER                   (0x0709),
  LMB_PERM_APP                            (0x070A),
  LMB_PERM_USER_PROFILE                   (0x070B),
  LMB_PERM_INSTALL_FROM_UNKNOWN_SOURCES   (0x070C),
  LMB_PERM_MODIFY_SYSTEM_SETTINGS         (0x070D),
  LMB_PERM_DEFAULT_PHONE                  (0x070E),
  LMB_PERM_DEFAULT_BROWSER                (0x070F),
  LMB_PERM_DEV_ADMIN_TOGGLES              (0x0710),
  LMB_APP_PROC_STARTED                    (0x0800),
  LMB_APP_LABEL_CHANGED                   (0x0801),
  LMB_APP_ICON_CHANGED                    (0x0802),
  LMB_APP_HIDDEN_APP                      (0x0803),
  LMB_APP_REMOTE_SESSION_START            (0x0804),
  LMB_APP_REMOTE_SESSION_END              (0x0805),
  LMB_APP_LABEL_CLASH                     (0x0806),
  LMB_ACC_FOREGROUND_CHANGE               (0x0900),
  LMB_ACC_SCREEN_RECORD_REQUEST           (0x0901),
  LMB_ACC_WEBVIEW_LAUNCHED                (0x0902),
  LMB_ACC_LOGIN                           (0x0903),
  LMB_ACC_EULA                            (0x0904),
  LMB_ACC_PAYMENT                         (0x0905),
  LMB_ACC_OVERLAY                         (0x0906),
  LMB_ACC_ADVERTISEMENT                   (0x0907),
  LMB_ACC_ALERT                           (0x0908),
  LMB_ACC_ALERT_CREDENTIALS_PROMPT        (0x0909),
  LMB_ACC_ALERT_PREMIUM_SMS               (0x090A),
  LMB_ACC_ACTIVITY_OBSCURE                (0x090B),
  LMB_ACC_UNINSTALL_PROMPT                (0x090C),
  LMB_ACC_PERMISSION_PROMPT               (0x090D),
  LMB_ACC_DEVICE_ADMIN_PROMPT             (0x090E),
  LMB_ACC_KEY_PRESS                       (0x090F),
  LMB_ACC_SETTINGS_PAGE                   (0x0910),
  LMB_ACC_UNINSTALL_DEVICE_ADMIN_PROMPT   (0x0911),
  LMB_ACC_TOAST                           (0x0912),
  LMB_ACC_POSSIBLE_LOGIN                  (0x0913),
  LMB_ACC_SETTINGS_PAGE_KICK              (0x0914),
  LMB_ACC_PERMISSION_HIJACK               (0x0915),
  LMB_ACC_RESTRICTED_SETTING_DIALOG       (0x0916),
  LMB_FALX_INFECTED_SCAN                  (0x0A00),
  LMB_FALX_MULTIPLE_INFECTED              (0x0A01),
  LMB_GPLAY_ALERT                         (0x0B00);

  /**
   * Empty until the first intIdToString call fills it with every constant; it is read and written
   * only while eventsMapLock is held.
   */
  private static final HashMap<Integer, String> eventsMap = new HashMap<>();

  private static final Object eventsMapLock = new Object();

  /**
   * Set once per constant by the constructor and never reassigned in the code shown, so getIntId
   * is stable for each constant.
   */
  private int intId;

  EventType(int id)
  {
    intId = id;
  }

  public int getIntId()
  {
    return intId;
  }

  /**
   * The size check and the fill happen under the same lock, so concurrent first calls cannot see a
   * half-built map. An id that no constant uses returns null; for example 0x0100 returns
   * "LMB_GLOBAL_APP_INSTALL" and 0x0003 returns null.
   */
  public static String intIdToString(int id)
  {
    synchronized (eventsMapLock)
    {
      if (eventsMap.size() == 0)
      {
        for (EventType eventType: EventType.values())
        {
          eventsMap.put(eventType.intId, eventType.name());
        }
      }

      return eventsMap.get(id);
    }
  }

  /**
   * valueOf is case-sensitive, so a name matching no constant exactly throws
   * IllegalArgumentException and is skipped silently. A null element makes valueOf throw
   * NullPointerException, which the second catch reports and then skips. A null set itself throws
   * before the loop and is not caught.
   */
  public static Set<EventType> stringIdSetToIdSet(Set<String> set)
  {
    Set eventSet = new HashSet<EventType>();

    for (String eventName: set)
    {
      try
      {
        eventSet.add( EventType.valueOf(eventName) );
      }
      catch (IllegalArgumentException ignored)
      {
        // unknown event name
      }
      catch (Exception ex)
      {
        ErrorReporter2.getInstance().report(ex);
      }
    }

    return eventSet;
  }
}
