/*
 * The account events posted on the EventBus: login, logout, and credentials found invalid, with
 * the reason as the cloud or the account broadcast named it.
 */
package com.bd.android.shared.eventbus

class Events {
    class Login

    class Logout

    class InvalidCredentials(val reason: String?)
}
