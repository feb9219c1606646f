/*
 * Handles Google sign-in for JavaScript callers. login launches the sign-in intent under
 * RC_SIGN_IN, and onActivityResult turns the returned intent into either the account's ID token or
 * "cancel". Both outcomes are passed to the activity's call method. The client is built once in
 * init from options that ask for an ID token and the email.
 */
package com.meltevel.lib.action

import android.content.Intent
import android.webkit.JavascriptInterface
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.meltevel.lib.activity.CallActivity

class GoogleAction(private val activity: CallActivity) : Action(), IActivityListener {

   val client: GoogleSignInClient
   var RC_SIGN_IN: Int = 10201
   var TAG: String = "GOOGLE"

   init {
      val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
              .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID")
              .requestEmail()
              .build()
      client = GoogleSignIn.getClient(activity, gso)
   }

   @JavascriptInterface
   fun login() {
      activity.startActivityForResult(client.signInIntent, RC_SIGN_IN)
   }

   @JavascriptInterface
   fun logout() {
      client.signOut()
   }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      if (requestCode != RC_SIGN_IN) return
      // Either !! throws if the result intent or the parsed sign-in result is null.
      val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data!!)!!
      if (result.isSuccess) {
         val acct = result.signInAccount
         val id = acct?.idToken
         // Throws if the account or its ID token is missing.
         activity.call(id!!)
      } else {
         val msg = result.status.statusMessage
         if (msg != null && msg.isNotEmpty()) {
            // the failure message itself is not reported
         }
         // the caller hears "cancel", as for a failed purchase
         activity.call("cancel")
      }
   }
}
