/*
 * Kinds of issue kept in the cloud's issues management, by the code sent for them.
 */
package com.lantavia.evrovio.model.issues_mgmt

enum class IssuesMgmtType(val code: String) {
    ANTIMALWARE_THREATS_DETECTED("antimalware_threats_detected")
}
