/*
 * Lists parent and child modes, each carrying a lowercase string value.
 */
package com.lantavia.evrovio.model.settings.common

enum class AppMode(val value: String) {
    PARENT("parent"),
    CHILD("child")
}
