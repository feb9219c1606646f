/*
 * Checks three command groups through NativeManager.request. Tracker events go to Firebase
 * Analytics and, for some names, to AppsFlyer; Google sign-in answers with a token or a cancel;
 * and Bazaar purchases answer with a paid token or a cancel. Each test reads the results from
 * tagged log lines, the started activity-for-result and the Unity messages the game receives.
 */
package com.norlario.lokmena

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.bazaar.util.IabHelper
import com.meltevel.lib.action.NativeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackerSignInPurchaseTest {
    private val manager get() = NativeManager.getInstance()!!

    @Test
    fun trackerSendsEventsToAnalyticsAndTheAllowedOnesToAttribution() {
        startGame()
        // tracker.event takes "name:json". Cost code 2 is known and 42 is not.
        manager.request("tracker.event", "purchase:{\"product_id\":\"lok_pkg_2\",\"costCode\":2}")
        manager.request("tracker.event", "purchase:{\"product_id\":\"lok_pkg_9\",\"costCode\":42}")
        manager.request("tracker.event", "login:{\"method\":\"google\"}")
        manager.request("tracker.event", "level_up:{\"level\":3}")
        manager.request("tracker.view", "shop")
        manager.request("tracker.id", "u1")
        val analytics = logs("FirebaseAnalytics")
        for (event in listOf("event purchase", "event login method=google", "event level_up level=3", "screen shop shop", "user id u1")) {
            // An analytics line is either the bare text or the text followed by a space and
            // parameters, whose order is not checked.
            assertTrue(event, analytics.contains(event) || analytics.any { it.startsWith("$event ") })
        }
        assertTrue(analytics.any { it.contains("product_id=lok_pkg_2") && it.contains("costCode=2") })
        val attribution = logs("AppsFlyer").filter { it.startsWith("event ") }
        // Only login and the purchase with a known cost code reach AppsFlyer. level_up and the
        // unknown cost code do not, which leaves two events.
        assertEquals(2, attribution.size)
        assertTrue(attribution[0], attribution[0].startsWith("event af_purchase {"))
        // The purchase with cost code 2 is expected as 4.99 USD for content lok_pkg_2 of type
        // Package.
        for (value in listOf("af_revenue=4.99", "af_content_id=lok_pkg_2", "af_content_type=Package", "af_currency=USD")) {
            assertTrue(value, attribution[0].contains(value))
        }
        assertEquals("event login {method=google}", attribution[1])
        // The unknown cost code is logged once under TRACKER.
        assertEquals(listOf("Unknown cost code: 42"), logs("TRACKER"))
    }

    @Test
    fun googleSignInSendsTheIdTokenOrCancel() {
        val activity = startGame().get()
        manager.request("google.login")
        val signIn = shadowOf(activity).nextStartedActivityForResult
        // The sign-in screen is started for result under code 10201, and its answer comes back
        // through the activity's result.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN" to 10201, signIn.intent.action to signIn.requestCode)
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("idToken", "id-token"))
        manager.request("google.login")
        val cancelled = shadowOf(activity).nextStartedActivityForResult.intent
        // An OK result with an idToken extra sends the token. A cancelled result sends "cancel".
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, Intent().putExtra("statusMessage", "cancelled"))
        assertEquals(listOf("Core Response id-token", "Core Response cancel"), unityMessages())
    }

    @Test
    fun bazaarPurchaseIsUnpaidUnlessTheStoreAnswersPaid() {
        val activity = startGame().get()
        // With no activity yet registered for IabHelper.PURCHASE, this first buy is expected to
        // answer "cancel".
        manager.request("bazaar.buy", "7^0.99^lok_pkg_1")
        // A test plays the store: its purchase screen answers paid, then cancelled
        val store = ComponentName("com.bazaar.store", "com.bazaar.store.PurchaseActivity")
        shadowOf(activity.packageManager).addActivityIfNotPresent(store)
        shadowOf(activity.packageManager).addIntentFilterForActivity(store, IntentFilter(IabHelper.PURCHASE))
        for (answer in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            manager.request("bazaar.buy", "7^0.99^lok_pkg_1")
            val purchase = shadowOf(activity).nextStartedActivityForResult
            // The third "^" field is the sku, and the purchase screen is started under code 10301.
            assertEquals("lok_pkg_1" to 10301, purchase.intent.getStringExtra("sku") to purchase.requestCode)
            shadowOf(activity).receiveResult(purchase.intent, answer, Intent().putExtra("token", "paid-token"))
        }
        // Only RESULT_OK sends the token and consumes the sku, which is logged once under
        // IabHelper. A cancel sends "cancel" even though the reply carries a token.
        assertEquals(listOf("Core Response cancel", "Core Response paid-token", "Core Response cancel"), unityMessages())
        assertEquals(listOf("consumed lok_pkg_1 paid-token"), logs("IabHelper"))
    }
}
