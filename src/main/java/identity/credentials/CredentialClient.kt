/*
 * Google Play services client bound to CredentialApi.API that offers a single get-credential read,
 * k. It returns a Task that completes when the remote service answers the GetCredentialCallback
 * passed to it.
 */
package identity.credentials

import android.content.Context
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.TaskApiCall
import com.google.android.gms.identitycredentials.IdentityCredentialClient
import com.google.android.gms.identitycredentials.GetCredentialRequest
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class CredentialClient(context: Context): GoogleApi<Api.ApiOptions.NoOptions>(context, CredentialApi.API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS), IdentityCredentialClient {

	override fun getCredential(request: GetCredentialRequest): Task<PendingGetCredentialHandle> = doRead(
		TaskApiCall.builder<po.d_2, PendingGetCredentialHandle>()
			.setFeatures(ap.d_2.a)
			.run { service: po.d_2, completionSource: TaskCompletionSource<PendingGetCredentialHandle> ->
					val callback = GetCredentialCallback(completionSource)
					// Runs once the service is connected; the Task stays pending until the service
					// invokes M5 on this callback.
					service.B().L6(callback, request)
			}
			.setMethodKey(32701)
			.build()
	)
}
