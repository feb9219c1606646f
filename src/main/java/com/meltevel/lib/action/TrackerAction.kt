/*
 * Sends analytics calls made by JavaScript in a web page to Firebase Analytics and, for some
 * events, to AppsFlyer. The JavascriptInterface methods take plain strings. event splits
 * "name:json" text and converts the JSON object to a Bundle for Firebase. For purchases, and for
 * names in allows, it also sends a map to AppsFlyer through trackAppsFlyer.
 */
package com.meltevel.lib.action

import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.meltevel.lib.activity.CallActivity
import org.json.JSONException
import org.json.JSONObject

class TrackerAction(private val activity: CallActivity) : Action() {
    protected val TAG = "TRACKER"
    val analytics = FirebaseAnalytics.getInstance(activity)
    val allows = "login,register,end_tutorial,join_alliance,purchase,user_link_wallet"

    @JavascriptInterface
    fun view(name: String) {
        // setCurrentScreen is posted to the UI thread because JavaScript interface calls arrive on
        // a WebView background thread.
        activity.runOnUiThread {
            analytics.setCurrentScreen(activity, name, name)
        }
    }

    @JavascriptInterface
    fun event(data: String) {
        // Only the first colon splits the name from the payload, so "purchase:{"costCode":2}"
        // gives the name purchase plus that JSON. With no colon, the whole string is the name and
        // params stays null.
        val i = data.indexOf(':')
        var name = data
        var params: JSONObject? = null
        if (i >= 0) {
            name = data.substring(0, i)
            params = str2json(data.substring(i+1))
        }
        val bundle = json2bundle(params)
        analytics.logEvent(name, bundle)
        if (name=="purchase") {
            var productId = params?.getString("product_id")!!
            var costCode = params?.getInt("costCode")!!
            // USD price indexed by cost code
            var revenue = arrayOf(0.0f, 0.99f, 4.99f, 9.99f, 19.99f, 49.99f, 99.99f, 199.99f, 299.99f, 499.99f).getOrNull(costCode)
            // costCode indexes the price table, so 2 gives 4.99. A negative code, or one of 10 or
            // more, gives null, and only the AppsFlyer call is skipped because Firebase has
            // already logged the event.
            if (revenue == null) {
                Log.w(TAG, "Unknown cost code: " + costCode)
                return
            }
            var afparams = HashMap<String, Any>()
            afparams.put("af_revenue",revenue)
            afparams.put("af_content_type","Package")
            afparams.put("af_content_id",productId)
            afparams.put("af_currency","USD")
            trackAppsFlyer("af_purchase", afparams)
        } else if (allows.split(",").contains(name)) {
            trackAppsFlyer(name, json2map(params))
        }
    }

    fun trackAppsFlyer(name: String, map: Map<String,Any>) {
        try {
            AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), name, map);
        } catch (e: Exception) {}
    }

    @JavascriptInterface
    fun property(name: String, value: String) {
        analytics.setUserProperty(name, value)
    }

    @JavascriptInterface
    fun id(value: String) {
        analytics.setUserId(value)
    }

    /**
     * Gives an object only when the text starts with '{' and parses as JSON. Anything else yields
     * null, so the callers build an empty Bundle or map.
     */
    fun str2json(str: String): JSONObject? {
        try {
            if (str[0] == '{') {
                return JSONObject(str)
            }
        } catch (e: JSONException) {
            Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", e)
        }
        return null
    }

    fun json2map(json: JSONObject?): Map<String, Any> {
        val map = HashMap<String, Any>()
        if (json==null)
            return map
        for (key in json.keys()) {
            val value = json.get(key)
            map.put(key, value)
        }
        return map
    }

    /**
     * Copies only String, Int and Double values, and skips any other value type, such as Boolean
     * or a nested object.
     */
    fun json2bundle(json: JSONObject?): Bundle {
        val bundle = Bundle()
        if (json==null)
            return bundle
        for (key in json.keys()) {
            val value = json.get(key)
            if (value is String) {
                bundle.putString(key, value)
            } else if (value is Int) {
                bundle.putInt(key, value)
            } else if (value is Double) {
                bundle.putDouble(key, value)
            }
        }
        return bundle;
    }
}
