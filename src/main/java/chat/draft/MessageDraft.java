/*
 * What the accessibility reader saw of the open chat: its name, the number when the chat is with a
 * phone number, whether it is a group, whether contact info was shown and what it said (started by
 * a non-contact, holds a contact), and whether the chat is a fresh conversation.
 * ScanResultManager.getOrCreateResult keys its reports by getChatName.
 */
package chat.draft;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MessageDraft {
    public final String chatName;
    public final String phoneNumber;
    public final boolean group;
    public final boolean contactInfo;
    public final boolean newConversation;
    public final boolean byNonContact;
    public final boolean containsContact;

    public MessageDraft(@NonNull String chatName, @Nullable String phoneNumber, boolean group, boolean contactInfo,
                        boolean newConversation, boolean byNonContact, boolean containsContact) {
        this.chatName = chatName;
        this.phoneNumber = phoneNumber;
        this.group = group;
        this.contactInfo = contactInfo;
        this.newConversation = newConversation;
        this.byNonContact = byNonContact;
        this.containsContact = containsContact;
    }

    @NonNull
    public String getChatName() {
        return chatName;
    }

    @Nullable
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean hasContactInfo() {
        return contactInfo;
    }

    public boolean isNewConversation() {
        return newConversation;
    }

    public boolean isByNonContact() {
        return byNonContact;
    }

    public boolean isContainsContact() {
        return containsContact;
    }
}
