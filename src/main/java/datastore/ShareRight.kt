/*
 * Holds one share entry: an id, the read, write, grant and delete flags, an accepted flag, a share
 * id, and the user email, username, group name and group id. Each property carries its field key
 * through SerializedName, and all are mutable and default to null.
 */
package datastore

import com.google.gson.annotations.SerializedName

data class ShareRight(
    @field:SerializedName("id")
    var id: String? = null,

    @field:SerializedName("read")
    var read: Boolean? = null,

    @field:SerializedName("write")
    var write: Boolean? = null,

    @field:SerializedName("grant")
    var grant: Boolean? = null,

    @field:SerializedName("delete")
    var delete: Boolean? = null,

    @field:SerializedName("accepted")
    var accepted: Boolean? = null,

    @field:SerializedName("share_id")
    var shareId: String? = null,

    @field:SerializedName("user_email")
    var email: String? = null,

    @field:SerializedName("username")
    var username: String? = null,

    @field:SerializedName("group_name")
    var groupName: String? = null,

    @field:SerializedName("group_id")
    var groupId: String? = null
)
