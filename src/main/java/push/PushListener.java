/*
 * Hears how a push registration went: the Google (FCM) token and sender id it got, and the push
 * id the cloud registered for the app; either may be null when that step failed.
 */
package push;

public interface PushListener {
    void onPushGoogleRegister(String token, String senderId);

    void onPushNimbusRegister(String pushId);
}
