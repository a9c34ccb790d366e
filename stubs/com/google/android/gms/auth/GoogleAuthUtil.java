// Stand-in for Google Play services' GoogleAuthUtil (AAR, not on the class path): getToken asks
// the framework AccountManager for an auth token of the given scope for an account the device
// holds. An account the device does not hold gives GoogleAuthException("BadUsername"); a token
// that needs the user's consent first gives UserRecoverableAuthException with the consent intent;
// an authenticator that cannot be reached gives IOException("NetworkError").
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope, Bundle extras)
            throws IOException, GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        boolean held = false;
        for (Account a : manager.getAccountsByType(account.type)) {
            if (a.equals(account)) {
                held = true;
                break;
            }
        }
        if (!held) {
            throw new GoogleAuthException("BadUsername");
        }
        try {
            Bundle result = manager.getAuthToken(account, scope, extras, false, null, null).getResult();
            Intent consent = result.getParcelable(AccountManager.KEY_INTENT);
            if (consent != null) {
                throw new UserRecoverableAuthException("NeedPermission", consent);
            }
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (token == null) {
                throw new GoogleAuthException("ServiceDisabled");
            }
            return token;
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException("Canceled");
        } catch (AuthenticatorException e) {
            throw new IOException("NetworkError", e);
        }
    }
}
