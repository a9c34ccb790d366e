/*
 * Permissions chat protection needs; it reads chat windows through the accessibility service.
 */
package com.lantavia.belbedex.sdk.commands

enum class BelbeDexPermission {
    ACCESSIBILITY
}
