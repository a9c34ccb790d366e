/*
 * One entry of ContactSubmitTask's queue, posted as is to the chat submit endpoint: the chat report
 * it is about.
 */
package zenlavex.items;

import androidx.annotation.NonNull;

import chat.history.ChatReport;
import cloudapi.DeduplicationStore;

public abstract class SubmitItem implements DeduplicationStore {
    @NonNull
    public abstract ChatReport getReport();
}
