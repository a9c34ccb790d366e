/*
 * Base class for callbacks that receive identity-credential replies from Google Play services.
 * Every reply method throws UnsupportedOperationException, so a subclass overrides only the reply
 * it expects, and any other reply arriving on it fails loudly instead of being ignored.
 */
package identity.credentials

import com.google.android.gms.common.api.Status
import com.google.android.gms.identitycredentials.ClearRegistryResponse
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle
import com.google.android.gms.identitycredentials.PendingImportCredentialsHandle
import com.google.android.gms.identitycredentials.RegisterExportResponse
import com.google.android.gms.identitycredentials.RegistrationResponse

abstract class CredentialCallback : po.a_2.a_3() {

	override fun l6(status: Status, result: RegistrationResponse?) {
		throw UnsupportedOperationException()
	}

	override fun y6(status: Status, result: RegisterExportResponse?) {
		throw UnsupportedOperationException()
	}

	override fun Z0(status: Status, result: PendingImportCredentialsHandle?) {
		throw UnsupportedOperationException()
	}

	override fun M5(status: Status, result: PendingGetCredentialHandle?) {
		throw UnsupportedOperationException()
	}

	override fun O4(status: Status, result: ClearRegistryResponse?) {
		throw UnsupportedOperationException()
	}
}
