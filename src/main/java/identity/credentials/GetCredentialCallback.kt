/*
 * Completes the get-credential Task from the service reply; only M5 is overridden, so every other
 * reply throws as in CredentialCallback.
 */
package identity.credentials

import com.google.android.gms.common.api.Status
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle
import on.u_2
import vp.i_2

class GetCredentialCallback(private val completionSource: i_2<PendingGetCredentialHandle>
) : CredentialCallback() {

    override fun M5(status: Status, result: PendingGetCredentialHandle?) {
        u_2.a(status, result, completionSource)
    }
}
