/*
 * Shared names of the connect push code: its log tag, and the request code a pending broadcast
 * gets from the tag of the registration it carries.
 */
package com.bd.android.connect.push

object PushConstants {
    const val TAG = "ConnectPush"

    /** Equal tags give equal codes, so a repeated broadcast replaces the pending one. */
    @JvmStatic
    fun requestCode(tag: String): Int = tag.hashCode()
}
