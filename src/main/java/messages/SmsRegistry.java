/*
 * Hands every SMS to the registered listeners. While at least one listener is registered, a
 * receiver for the platform's SMS_RECEIVED broadcast is registered on the application context; each
 * broadcast is turned into one SmsMessage per sender (the parts of a multi-part SMS joined in order):
 * type 1 (inbox), category 0 (from the SMS provider), direction 1 (received), held by the default
 * SMS app, with the SIM slot the broadcast names. deliver hands over a message built elsewhere, such
 * as an SMS seen through an SMS app's notification. Listeners are called on the caller's thread,
 * in registration order.
 */
package messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import phone.PhoneCountryCodes;
import sms.SmsMessage;

public final class SmsRegistry {

    public static final int TYPE_INBOX = 1;
    public static final int CATEGORY_PROVIDER = 0;
    public static final int DIRECTION_RECEIVED = 1;

    private static final CopyOnWriteArrayList<SmsListener> listeners = new CopyOnWriteArrayList<>();
    private static BroadcastReceiver receiver;

    private SmsRegistry() {
    }

    public static synchronized void register(@NonNull Context context, @NonNull SmsListener listener) {
        listeners.addIfAbsent(listener);
        if (receiver == null) {
            receiver = new SmsReceivedReceiver();
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        }
    }

    public static synchronized void unregister(@NonNull Context context, @NonNull SmsListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public static void deliver(SmsMessage sms) {
        if (sms == null) return;
        for (SmsListener listener : listeners) {
            listener.onSms(sms);
        }
    }

    /** The messages of one SMS_RECEIVED broadcast, one per sender; empty when it holds none. */
    @NonNull
    public static Map<String, SmsMessage> fromIntent(@NonNull Context context, @NonNull Intent intent) {
        android.telephony.SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0) return Collections.emptyMap();
        Map<String, StringBuilder> texts = new LinkedHashMap<>();
        Map<String, Long> times = new LinkedHashMap<>();
        for (android.telephony.SmsMessage part : parts) {
            if (part == null) continue;
            String address = part.getDisplayOriginatingAddress();
            if (address == null) address = "";
            StringBuilder text = texts.get(address);
            if (text == null) {
                text = new StringBuilder();
                texts.put(address, text);
                times.put(address, part.getTimestampMillis());
            }
            String body = part.getDisplayMessageBody();
            if (body != null) text.append(body);
        }
        int slot = intent.getIntExtra("android.telephony.extra.SLOT_INDEX", intent.getIntExtra("slot", -1));
        Integer simSlot = slot >= 0 ? slot : null;
        String smsPackage = Telephony.Sms.getDefaultSmsPackage(context);
        Map<String, SmsMessage> messages = new LinkedHashMap<>();
        for (Map.Entry<String, StringBuilder> entry : texts.entrySet()) {
            String number = entry.getKey();
            Long time = times.get(number);
            messages.put(number, new SmsMessage(TYPE_INBOX, CATEGORY_PROVIDER, DIRECTION_RECEIVED, smsPackage, number,
                    PhoneCountryCodes.getCountryCode(number), Collections.<String>emptySet(), entry.getValue().toString(),
                    simSlot, false, time != null && time > 0 ? time : System.currentTimeMillis()));
        }
        return messages;
    }

    private static final class SmsReceivedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
            for (SmsMessage sms : fromIntent(context, intent).values()) {
                deliver(sms);
            }
        }
    }
}
