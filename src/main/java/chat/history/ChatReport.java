/*
 * What is known of one chat (keyed by its name in ScanResultManager): its kind (phone number,
 * business account, group), the contact flags read from the chat, the contact verdict
 * ContactSubmitTask looks up, and what was already taken from it: the text hashes of the messages
 * seen (addAll), the texts kept for a cloud submit (addItems) and the keys of messages already
 * queued for a scan (rememberKey). The limits come from the MessageWindowConfig handed in through
 * setSettings: hashes up to minhashWindowMessages plus evictedMessagesTolerance, queued keys up to
 * maxSubmittedMessagesPerConversation.
 */
package chat.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.accessibility2.WhatsAppNode;
import calls.PhoneNumber;
import cloud.torranor.MessageWindowConfig;
import telephony.CountryProvider;
import time.SyncedTimestamp;

public class ChatReport {
    public final String chatName;
    public final String phoneNumber;
    public final boolean group;
    public final boolean contactInfo;
    public final boolean cloudScan;
    public final long createdAt = new SyncedTimestamp().now();
    public boolean newConversation;
    public boolean byNonContact = false;
    public boolean containsContact = false;
    public Boolean contact = null;
    public MessageWindowConfig settings = MessageWindowConfig.DEFAULT;
    public final Set<Integer> hashes = new LinkedHashSet<>();
    public final List<String> texts = new ArrayList<>();
    public final Set<String> keys = new LinkedHashSet<>();

    public ChatReport(@NonNull String chatName, @Nullable String phoneNumber, boolean group, boolean contactInfo,
                      boolean newConversation, boolean cloudScan) {
        this.chatName = chatName;
        this.phoneNumber = phoneNumber;
        this.group = group;
        this.contactInfo = contactInfo;
        this.newConversation = newConversation;
        this.cloudScan = cloudScan;
    }

    @NonNull
    public String getChatName() {
        return chatName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isPhoneNumber() {
        return phoneNumber != null;
    }

    // A named one-to-one chat that shows no contact info is a business account's.
    public boolean isBusinessAccount() {
        return phoneNumber == null && !group && !contactInfo;
    }

    public boolean isGroup() {
        return group;
    }

    public synchronized boolean isNewConversation() {
        return newConversation;
    }

    public synchronized void setNewConversation(boolean newConversation) {
        this.newConversation = newConversation;
    }

    public synchronized boolean getByNonContact() {
        return byNonContact;
    }

    public synchronized void setByNonContact(boolean byNonContact) {
        this.byNonContact = byNonContact;
    }

    public synchronized boolean isContainsContact() {
        return containsContact;
    }

    public synchronized void setContainsContact(boolean containsContact) {
        this.containsContact = containsContact;
    }

    @Nullable
    public synchronized Boolean getContact() {
        return contact;
    }

    public synchronized void setContact(@Nullable Boolean contact) {
        this.contact = contact;
    }

    public synchronized void setSettings(@NonNull MessageWindowConfig settings) {
        this.settings = settings;
    }

    @Nullable
    public String getNormalizedNumber() {
        return phoneNumber == null ? null : new PhoneNumber(phoneNumber).getNormalizedNumber();
    }

    @Nullable
    public String getCountryCode() {
        String iso = CountryProvider.getSimCountryIso();
        return iso == null ? null : iso.toUpperCase(Locale.ROOT);
    }

    /**
     * Adds the hash of each message text not seen yet (and, when keepTexts, the text itself) and
     * returns how many were new.
     */
    public synchronized int addAll(@NonNull List<WhatsAppNode> nodes, boolean keepTexts) {
        int added = 0;
        for (WhatsAppNode node : nodes) {
            if (node.getText() == null || !hashes.add(node.getText().hashCode())) continue;
            if (keepTexts) texts.add(node.getText());
            added++;
        }
        return added;
    }

    public synchronized void addItems(@NonNull List<WhatsAppNode> nodes) {
        for (WhatsAppNode node : nodes) {
            if (node.getText() != null && !texts.contains(node.getText())) texts.add(node.getText());
        }
    }

    public synchronized boolean isHashLimitReached() {
        return hashes.size() >= settings.getMinhashWindowMessages() + settings.getEvictedMessagesTolerance();
    }

    public synchronized boolean isTextLimitReached() {
        return keys.size() >= settings.getMaxSubmittedMessagesPerConversation();
    }

    public synchronized boolean isDuplicate(@NonNull WhatsAppNode node) {
        return keys.contains(keyOf(node));
    }

    public synchronized void rememberKey(@NonNull WhatsAppNode node) {
        keys.add(keyOf(node));
    }

    @NonNull
    public static String keyOf(@NonNull WhatsAppNode node) {
        return node.getDirection() + ":" + node.getText();
    }

    public synchronized void clearTexts() {
        texts.clear();
    }

    public synchronized void clearKeys() {
        keys.clear();
    }

    public synchronized void resetAll() {
        hashes.clear();
        texts.clear();
        keys.clear();
    }

    @NonNull
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("is_group", group);
        json.put("is_business", isBusinessAccount());
        json.put("by_non_contact", byNonContact);
        json.put("contains_contact", containsContact);
        json.putOpt("is_contact", contact);
        return json;
    }

    public void putGroupName(@NonNull JSONObject json) throws JSONException {
        if (group) json.put("group_name", chatName);
    }
}
