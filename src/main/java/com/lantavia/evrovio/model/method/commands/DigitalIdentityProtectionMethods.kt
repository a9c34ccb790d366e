/*
 * Maps the string method names that callers send for digital identity protection onto enum
 * constants, so that dispatch code can branch on a closed set of values instead of raw text.
 */
package com.lantavia.evrovio.model.method.commands

enum class DigitalIdentityProtectionMethods(val methodName: String) {
    ADD_INFO("addInfo"),
    DELETE_INFO("deleteInfo"),
    VALIDATE_INFO("validateInfo"),
    RESEND_CODE("resendCode"),
    CREATE_IDENTITY("createIdentity"),
    UPDATE_IDENTITY("updateIdentity"),
    GET_IDENTITY("getIdentity"),
    LIST_ARTICLES("listArticles"),
    GET_ARTICLES("getArticles"),
    GET_EVENTS("getEvents"),
    GET_ISSUE("getIssue"),
    GET_ISSUES("getIssues"),
    GET_SERVICES("getServices"),
    GET_SERVICE_INFO("getServiceInfo"),
    /**
     * The wire string is the singular "getServiceIssue", so a caller sending "getServiceIssues"
     * gets NOT_SUPPORTED rather than this constant.
     */
    GET_SERVICE_ISSUES("getServiceIssue"),
    GET_SUMMARY("getSummary"),
    GET_PRIVACY_SCORE("getPrivacyScore"),
    SET_ACTION_STATUS("setActionStatus"),
    SET_SERVICE_STATUS("setServiceStatus"),
    SUBMIT_FEEDBACK("submitFeedback"),
    NOTIFY_EMAIL_SENT_CONDITIONS_MET("notifyEmailSentConditionsMet"),
    MARK_IDENTITY_CREATION_AFTER_PROVISION("markIdentityCreationAfterProvision"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * Matching is exact and case-sensitive; a null or unknown name, e.g. "getsummary", falls
         * through to NOT_SUPPORTED rather than throwing.
         */
        fun fromString(methodName: String?) = entries.find { it.methodName == methodName } ?: NOT_SUPPORTED
    }
}
