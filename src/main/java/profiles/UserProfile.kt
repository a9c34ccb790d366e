/*
 * One profile of the account, as connect/user_info "profiles_list" lists it (read with Gson):
 * its id and whether it is the active one.
 */
package profiles

data class UserProfile(
    val id: String? = null,
    val isActive: Boolean = false
)
