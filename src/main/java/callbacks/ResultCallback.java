/*
 * Callback that receives a method name with its resulting Message2.
 */
package callbacks;

import androidx.annotation.NonNull;

import messaging.Message2;

public interface ResultCallback {
    void onResult(@NonNull String method, @NonNull Message2 message);
}
