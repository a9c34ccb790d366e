/*
 * Holds one share entry: an id, the read, write, grant and delete flags, an accepted flag, a share
 * id, and the user email, username, group name and group id. Each property carries its field key
 * through FieldKey, and all are mutable and default to null.
 */
package datastore

import cv.FieldKey

data class ShareRight(
    @field:FieldKey("id")
    var id: String? = null,

    @field:FieldKey("read")
    var read: Boolean? = null,

    @field:FieldKey("write")
    var write: Boolean? = null,

    @field:FieldKey("grant")
    var grant: Boolean? = null,

    @field:FieldKey("delete")
    var delete: Boolean? = null,

    @field:FieldKey("accepted")
    var accepted: Boolean? = null,

    @field:FieldKey("share_id")
    var shareId: String? = null,

    @field:FieldKey("user_email")
    var email: String? = null,

    @field:FieldKey("username")
    var username: String? = null,

    @field:FieldKey("group_name")
    var groupName: String? = null,

    @field:FieldKey("group_id")
    var groupId: String? = null
)
