/*
 * Bridges ad calls from JavaScript to Google Mobile Ads for a rewarded video, an interstitial and
 * a banner. Construction initializes the SDK and starts loading the rewarded and interstitial ads
 * at once, while the banner is only configured here and loads on banner(true). JavaScript
 * interface methods run off the main thread, so each one hops to the UI thread before touching an
 * ad. Reward outcomes go back through activity.call as onReward(1) when rewarded, onReward(2) when
 * loading failed and onReward(3) when closed.
 */
package com.meltevel.lib.action

import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.meltevel.lib.activity.CallActivity

class AdAction(private val activity: CallActivity) : Action(), RewardedVideoAdListener {
	private val rewardAd: RewardedVideoAd
	private val fullAd: InterstitialAd

	private val TAG = "ADACTION"
	internal var request: AdRequest
	protected var bannerView: AdView

	init {
		MobileAds.initialize(activity, APP_ID)
		rewardAd = MobileAds.getRewardedVideoAdInstance(activity)
		// The listener is set before loadReward so the first load's success or failure reaches the
		// callbacks below.
		rewardAd!!.setRewardedVideoAdListener(this)
		loadReward()

		fullAd = InterstitialAd(activity)
		fullAd!!.setAdUnitId(AD_INTERSTITIAL_ID)

		fullAd!!.loadAd(AdRequest.Builder().build())

		// Only banner loads use this request; the reward and interstitial loads build plain
		// requests of their own.
		val builder = AdRequest.Builder()
		builder.addTestDevice("YOUR_TEST_DEVICE_ID")
		request = builder.build()

		bannerView = AdView(activity)
		bannerView!!.adUnitId = AD_BANNER_ID
		bannerView!!.adSize = AdSize.SMART_BANNER
	}

	@JavascriptInterface
	fun banner(isShow: Boolean) {
		if (isShow) {
			Log.d("TTTTT", "showBanner")
			activity.runOnUiThread {
				bannerView!!.visibility = View.VISIBLE

				// Each show loads a fresh banner with the shared request, so repeated banner(true)
				// calls fetch again; hiding only sets GONE and keeps the view.
				bannerView!!.loadAd(request)
				bannerView!!.bringToFront()
				bannerView!!.invalidate()
			}
		} else {
			Log.d("TTTTT", "hideBanner")
			activity.runOnUiThread {
				bannerView!!.visibility = View.GONE
			}
		}
	}

	@JavascriptInterface
	fun reward() {
		activity.runOnUiThread {
			// When nothing is loaded yet, this call shows nothing and only starts a load, so
			// JavaScript must call reward again later.
			if (rewardAd!!.isLoaded) {
				rewardAd!!.show()
			} else {
				loadReward()
			}
		}
	}

	private fun loadReward() {
		rewardAd!!.loadAd(AD_REWARD_ID, AdRequest.Builder().build())
	}

	@JavascriptInterface
	fun full() {
		activity.runOnUiThread {
			if (fullAd!!.isLoaded) {
				Log.d(TAG, "SHOW FULL AD")
				fullAd!!.show()
			} else {
				Log.d(TAG, "The interstitial wasn't loaded yet.")
				fullAd!!.loadAd(AdRequest.Builder().build())
			}
		}
	}

	// Reward ad
	override fun onRewardedVideoAdLoaded() {
		Log.d(TAG, "LOADED")
	}

	override fun onRewardedVideoAdOpened() {
	}

	override fun onRewardedVideoStarted() {
	}

	/**
	 * Reloading here readies the next reward(); a user who earns the reward gets onReward(1) from
	 * onRewarded as well as this onReward(3).
	 */
	override fun onRewardedVideoAdClosed() {
		Log.d(TAG, "CLOSED")
		loadReward()
		activity.call("onReward(3)")
	}

	override fun onRewarded(rewardItem: RewardItem) {
		Log.d(TAG, "REWARDED")
		activity.call("onReward(1)")
	}

	override fun onRewardedVideoAdLeftApplication() {
	}

	override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
		Log.d(TAG, "FAILED")
		activity.call("onReward(2)")
	}

	override fun onRewardedVideoCompleted() {
	}

	companion object {
		private const val AD_UNITY_ID = "YOUR_UNITY_GAME_ID"
		private val AD_FULL_ID = "YOUR_FULL_AD_UNIT_ID"
		private val APP_ID = "YOUR_ADMOB_APP_ID"
		private val AD_INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"
		private val AD_BANNER_ID = "YOUR_BANNER_AD_UNIT_ID"
		private val AD_REWARD_ID = "YOUR_REWARD_AD_UNIT_ID"
	}
}
