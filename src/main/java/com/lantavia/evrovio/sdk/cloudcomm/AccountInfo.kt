/*
 * Holds a user's account and organization profile, binding each property to a wire field name
 * through SerializedName, which can differ from the Kotlin name (customer_contact fills
 * customerContactWebsite). Every text field may be null, while organizationLevel and
 * lastUpdatedTimestamp default to zero and groups to an empty list.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import connect.login.GroupContext
import com.google.gson.annotations.SerializedName

/**
 * As a data class, equality, hashing and copy cover all sixteen properties, groups included.
 */
data class AccountInfo(
    @SerializedName("name") val name: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("profileIconUrl") val profileIconUrl: String?,
    @SerializedName("userStatus") val userStatus: String?,
    @SerializedName("oldGroupType") val oldGroupType: String?,
    @SerializedName("profileType") val profileType: String?,
    @SerializedName("provider_id") val providerId: String?,
    @SerializedName("organization_name") val organizationName: String?,
    @SerializedName("commercial_contact_website") val commercialContactWebsite: String?,
    @SerializedName("commercial_contact_email") val commercialContactEmail: String?,
    @SerializedName("commercial_contact_phone") val commercialContactPhone: String?,
    @SerializedName("customer_contact") val customerContactWebsite: String?,
    @SerializedName("organization_logo") val organizationLogo: String?,
    @SerializedName("organization_level") val organizationLevel: Int = 0,
    @SerializedName("lastUpdatedTimestamp") val lastUpdatedTimestamp: Long = 0,
    @SerializedName("groups") val groups: List<GroupContext> = listOf()
)
