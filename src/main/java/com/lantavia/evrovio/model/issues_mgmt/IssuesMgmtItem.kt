/*
 * One issue added to the cloud's issues management: its type code and the objects it is about
 * (for threats: the package names or paths).
 */
package com.lantavia.evrovio.model.issues_mgmt

data class IssuesMgmtItem(
    val type: String,
    val objects: List<String>
)
