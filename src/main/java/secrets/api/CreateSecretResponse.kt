/*
 * Carries the secret_id from a create call, which may be null.
 */
package secrets.api

import com.google.gson.annotations.SerializedName

data class CreateSecretResponse(
    @SerializedName("secret_id") val secretId: String?
)
