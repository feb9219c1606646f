// Stand-in for Google sign-in (a sign-in service, not rebuilt): the sign-in screen's result intent
// carries the outcome, an "idToken" extra on success or a "statusMessage" extra on failure.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        public GoogleSignInResult getSignInResultFromIntent(android.content.Intent data) {
            return new GoogleSignInResult(data.getStringExtra("idToken"), data.getStringExtra("statusMessage"));
        }
    }
}
