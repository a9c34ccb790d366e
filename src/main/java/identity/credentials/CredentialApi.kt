/*
 * Declares the "IdentityCredentials.API" descriptor that CredentialClient hands to GoogleApi. It
 * pairs a client key with a builder, so the framework builds one po.d_2 for that key.
 */
package identity.credentials

import android.content.Context
import android.os.Looper
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.api.internal.OnConnectionFailedListener
import com.google.android.gms.common.internal.ClientSettings

object CredentialApi {

	private val CLIENT_KEY: Api.ClientKey<po.d_2> = Api.ClientKey()
	private val CLIENT_BUILDER: Api.AbstractClientBuilder<po.d_2, Api.ApiOptions.NoOptions> = CredentialClientBuilder()

	val API: Api<Api.ApiOptions.NoOptions> = Api("IdentityCredentials.API", CLIENT_BUILDER, CLIENT_KEY)

	private class CredentialClientBuilder : Api.AbstractClientBuilder<po.d_2, Api.ApiOptions.NoOptions>() {
		// Passes the context, looper, settings and both connection listeners to the po.d_2
		// constructor; NoOptions has nothing to forward.
		override fun buildClient(context: Context, looper: Looper, commonSettings: ClientSettings, apiOptions: Api.ApiOptions.NoOptions, connectedListener: ConnectionCallbacks, connectionFailedListener: OnConnectionFailedListener): po.d_2 {
			return po.d_2(context, looper, commonSettings, connectedListener, connectionFailedListener)
		}
	}
}
