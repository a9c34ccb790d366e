/*
 * Holds a user's account and organization profile, binding each property to a wire field name
 * through FieldKey, which can differ from the Kotlin name (customer_contact fills
 * customerContactWebsite). Every text field may be null, while organizationLevel and
 * lastUpdatedTimestamp default to zero and groups to an empty list.
 */
package com.lantavia.evrovio.sdk.cloudcomm

import connect.login.GroupContext
import cv.FieldKey

/**
 * As a data class, equality, hashing and copy cover all sixteen properties, groups included.
 */
data class AccountInfo(
    @FieldKey("name") val name: String?,
    @FieldKey("email") val email: String?,
    @FieldKey("profileIconUrl") val profileIconUrl: String?,
    @FieldKey("userStatus") val userStatus: String?,
    @FieldKey("oldGroupType") val oldGroupType: String?,
    @FieldKey("profileType") val profileType: String?,
    @FieldKey("provider_id") val providerId: String?,
    @FieldKey("organization_name") val organizationName: String?,
    @FieldKey("commercial_contact_website") val commercialContactWebsite: String?,
    @FieldKey("commercial_contact_email") val commercialContactEmail: String?,
    @FieldKey("commercial_contact_phone") val commercialContactPhone: String?,
    @FieldKey("customer_contact") val customerContactWebsite: String?,
    @FieldKey("organization_logo") val organizationLogo: String?,
    @FieldKey("organization_level") val organizationLevel: Int = 0,
    @FieldKey("lastUpdatedTimestamp") val lastUpdatedTimestamp: Long = 0,
    @FieldKey("groups") val groups: List<GroupContext> = listOf()
)
