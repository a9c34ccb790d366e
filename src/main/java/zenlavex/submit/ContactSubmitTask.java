/*
 * A work queue that takes chat reports and scan items. For each report it first decides, through
 * the device contacts, whether the chat is a known contact, then sends the item to the cloud. A
 * valid response is turned into a ConversationSnapshot and handed to the ZenlaVexObserverLogic
 * instance. submitContact and submitScan only enqueue, and process runs later on the queue with
 * the context it is given.
 */
package zenlavex.submit;

import androidx.annotation.NonNull;

import app.AppContext;
import app.accessibility2.WhatsAppNode;
import cloudapi.CloudClient;
import boot.BaseWorkQueue;
import chat.history.ChatReport;
import chat.history.ContactExporter;
import consent.ConversationSnapshot;
import contacts.ContactsController;
import logging.TaggedLogger;
import zenlavex.items.ContactItem;
import zenlavex.items.ScanItem;
import zenlavex.items.SubmitItem;
import telsafen.ApiEndpoints;
import telsafen.ScanResponse;

import com.lantavia.lambada.shared.velroro.InternetConnectionException;
import com.lantavia.zenlavex.service.ZenlaVexObserverLogic;

public class ContactSubmitTask extends BaseWorkQueue<SubmitItem> {

    public final CloudClient client;
    public final TaggedLogger logger;
    public final String logTag;

    public ContactSubmitTask(AppContext context) {
        super(context, "ContactSubmit", false, 30, 300);
        this.client = CloudClient.create(context, "https://api.vendor.example", true);
        this.logger = TaggedLogger.getInstance();
        this.logTag = logger.getTag(ContactSubmitTask.class);
    }

    /**
     * True only when the contact flag is exactly Boolean.TRUE, so a null verdict counts as not a
     * contact.
     */
    public static boolean isEligible(@NonNull ChatReport result) {
        return Boolean.TRUE.equals(result.getContact()) && !result.isBusinessAccount() && !result.isGroup();
    }

    /**
     * Looks the name up in contacts only for chats that are neither a phone number nor a group.
     * For those two kinds the verdict is null.
     */
    public static Boolean resolveVerdict(@NonNull AppContext context, @NonNull ChatReport draft) {
        if (!draft.isPhoneNumber() && !draft.isGroup()) {
            return ContactsController.Companion.obtain(context).isNameInContacts(draft.getChatName());
        }
        return null;
    }

    @Override
    public void process(AppContext context, SubmitItem item) {
        ChatReport chatDraft = item.getReport();
        Boolean verdict = resolveVerdict(context, chatDraft);
        chatDraft.setContact(verdict);

        // Reports passing isEligible return here without any cloud call.
        if (isEligible(chatDraft)) {
            return;
        }

        try {
            org.json.JSONObject cloudResponse = this.client.post(ApiEndpoints.chatSubmitEndpoint, item, true);

            ScanResponse scanResult = ScanResponse.parse(cloudResponse);
            // An invalid response ends processing without registering anything with the observer.
            if (!scanResult.isValid()) {
                return;
            }

            ConversationSnapshot payload = ContactExporter.buildPayload(item.getReport(), scanResult.getPayload());
            ZenlaVexObserverLogic observer = ZenlaVexObserverLogic.getInstance(context);
            observer.registerSensorListener(payload);
        } catch (InternetConnectionException e) {
            return;
        }
    }

    public void submitContact(@NonNull ChatReport report) {
        enqueue(new ContactItem(report));
    }

    public void submitScan(WhatsAppNode node, boolean premium) {
        // Nodes with no content kind are dropped. autoScan sets the content kind before calling
        // here.
        if (node == null || node.getContentKind() == null) return;
        ScanItem scanItem = new ScanItem(node);
        scanItem.setPremium(premium);
        enqueue(scanItem);
    }

}
