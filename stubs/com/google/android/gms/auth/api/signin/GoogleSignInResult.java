// Stand-in for Google sign-in's result (a sign-in service, not rebuilt).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(String idToken, String statusMessage) {
        account = idToken == null ? null : new GoogleSignInAccount(idToken);
        status = new Status(statusMessage);
    }

    /**
     * Unlike the real class, success here rests on an id token, not the status.
     */
    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public Status getStatus() {
        return status;
    }
}
