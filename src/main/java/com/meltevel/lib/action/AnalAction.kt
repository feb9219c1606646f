/*
 * Forwards analytics calls from WebView JavaScript to Firebase Analytics: screen views, events
 * with parameters, user properties and the user id, with collection enabled once in init. Only
 * view moves to the UI thread; send turns its JSON string into event parameters through
 * json2bundle.
 */
package com.meltevel.lib.action

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import com.google.firebase.analytics.FirebaseAnalytics
import com.meltevel.lib.activity.CallActivity
import org.json.JSONException
import org.json.JSONObject

class AnalAction(private val activity: CallActivity) : Action() {

	protected val TAG = "ANAL"
	val analytics: FirebaseAnalytics

	init {
		// Obtain the FirebaseAnalytics instance.
		analytics = FirebaseAnalytics.getInstance(activity)

		// Enable analytics.
		analytics.setAnalyticsCollectionEnabled(true)
	}

	@JavascriptInterface
	fun view(name: String) {
		activity.runOnUiThread {
			analytics.setCurrentScreen(activity, name, name)

		}
	}

	@JavascriptInterface
	fun send(name: String, json: String) {
		val bundle = json2bundle(json)
		analytics.logEvent(name, bundle)
	}

	@JavascriptInterface
	fun prop(name: String, value: String) {
		analytics.setUserProperty(name, value)
	}

	@JavascriptInterface
	fun id(value: String) {
		analytics.setUserId(value)
	}

	/**
	 * Empty or malformed JSON gives an empty Bundle, and send still logs the event. Only String,
	 * Int and Double values are kept: {"a":1,"b":"x","c":2.5,"d":true} yields a=1, b="x" and c=2.5
	 * and drops d, and a number too big for Int arrives as Long and is dropped too.
	 */
	fun json2bundle(json: String): Bundle {
		if (TextUtils.isEmpty(json)) {
			return Bundle()
		}

		val bundle = Bundle()
		try {
			val jsonObject = JSONObject(json)
			val iterator = jsonObject.keys()
			while (iterator.hasNext()) {
				val key = iterator.next()
				val value = jsonObject.get(key)
				if (value is String) {
					bundle.putString(key, value)
				} else if (value is Int) {
					bundle.putInt(key, value)
				} else if (value is Double) {
					bundle.putDouble(key, value)
				} else {
					Log.w(TAG, "Value for key $key not one of [String, Integer, Double]")
				}
			}
			return bundle
		} catch (e: JSONException) {
			Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", e)
			return Bundle()
		}

	}
}
