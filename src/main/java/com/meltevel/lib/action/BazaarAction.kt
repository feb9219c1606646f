/*
 * Connects a purchase request from JavaScript to the IabHelper billing flow and reports the
 * outcome through the activity's call method. Billing setup starts in init, and a setup failure is
 * ignored. The purchase result comes back through onActivityResult, which only handles the
 * RC_REQUEST code.
 */
package com.meltevel.lib.action

import android.webkit.JavascriptInterface
import com.bazaar.util.IabHelper
import com.meltevel.lib.activity.CallActivity
import android.content.Intent

class BazaarAction(private val activity: CallActivity) : Action(), IActivityListener {

   var RC_REQUEST: Int = 10301
   var client: IabHelper? = null

   init {
      val base64EncodedPublicKey = "YOUR_BAZAAR_PUBLIC_KEY"
      client = IabHelper(activity, base64EncodedPublicKey)
      client!!.startSetup { result ->
         if (!result.isSuccess) return@startSetup
      }
   }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      if (requestCode != RC_REQUEST) return
      client?.handleActivityResult(requestCode, resultCode, data)
   }

   @JavascriptInterface
   fun buy(id: String) {
      // the product id is the third "^"-separated field
      val arrInfo = id.split("^")
      // For "a^b^c" this is "c"; an id with fewer than three fields throws here.
      val featureID = arrInfo[2]

      client?.launchPurchaseFlow(activity, featureID, RC_REQUEST, { result, inv ->
         if (client == null) return@launchPurchaseFlow
         if (result.isFailure) {
            activity.call("cancel")
         } else {
            // On success the purchase is consumed and then its token goes to the activity; on
            // failure the activity gets "cancel".
            client!!.consumeAsync(inv, null)
            activity.call(inv.token)
         }
      }, "payload")
   }
}
