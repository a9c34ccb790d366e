/*
 * Completes the get-credential Task from the service reply; only M5 is overridden, so every other
 * reply throws as in CredentialCallback.
 */
package identity.credentials

import com.google.android.gms.common.api.Status
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle
import com.google.android.gms.common.api.internal.TaskUtil
import com.google.android.gms.tasks.TaskCompletionSource

class GetCredentialCallback(private val completionSource: TaskCompletionSource<PendingGetCredentialHandle>
) : CredentialCallback() {

    override fun M5(status: Status, result: PendingGetCredentialHandle?) {
        TaskUtil.setResultOrApiException(status, result, completionSource)
    }
}
