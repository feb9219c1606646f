// Stand-in for Google sign-in's client (a sign-in service, not rebuilt): its intent opens the
// sign-in screen, whose result intent Auth.GoogleSignInApi reads.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("package", activity.getPackageName());
    }

    /**
     * Only logs; Google's signOut clears the account and returns a Task.
     */
    public void signOut() {
        Log.i("GoogleSignIn", "signed out");
    }
}
