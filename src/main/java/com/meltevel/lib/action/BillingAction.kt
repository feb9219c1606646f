/*
 * Connects Play Billing to WebView JavaScript for six fixed in-app packages. init builds the
 * client with this class as purchase listener and starts the connection; once setup succeeds, the
 * packages' details are queried into skuMap, which buy needs, so buying works only after that
 * query returns. Purchase results, and the first owned purchase found by check, are passed to
 * activity.call as plain strings; consume takes a token back so the item can be bought again.
 */
package com.meltevel.lib.action

import android.util.Log
import android.webkit.JavascriptInterface
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.meltevel.lib.activity.CallActivity

class BillingAction(private val activity: CallActivity) : Action(), ConsumeResponseListener, BillingClientStateListener, PurchasesUpdatedListener {

	var isConnected: Boolean = false

	private val TAG = "BILLING"
	val skuList = listOf("lok_pkg_1", "lok_pkg_2", "lok_pkg_3", "lok_pkg_4", "lok_pkg_5", "lok_pkg_6")
	/**
	 * Filled only when the details query succeeds, keyed by SKU id; it stays empty if setup or the
	 * query fails.
	 */
	val skuMap = HashMap<String, SkuDetails>()
	var client: BillingClient

	init {
		client = BillingClient.newBuilder(activity)
			.enablePendingPurchases()
			.setListener(this)
			.build()
		client.startConnection(this)
	}

	override fun onBillingSetupFinished(billingResult: BillingResult) {
		if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
			val params = SkuDetailsParams.newBuilder()
				.setSkusList(skuList)
				.setType(BillingClient.SkuType.INAPP)
				.build()

			client.querySkuDetailsAsync(params) { result, list ->
				if (result.responseCode == BillingClient.BillingResponseCode.OK) {
					for (skuDetails in list!!) {
						val key = skuDetails.sku
						skuMap[key] = skuDetails
					}
				}
			}

		}
	}

	/**
	 * Only logs; the client is not restarted here.
	 */
	override fun onBillingServiceDisconnected() {
		Log.i(TAG, "onBillingServiceDisconnected()")
	}

	@JavascriptInterface
	fun consume(purchaseToken: String) {
		val consumeParams = ConsumeParams.newBuilder()
			.setPurchaseToken(purchaseToken).build()
		client.consumeAsync(consumeParams, this)
	}

	/**
	 * A packet such as "42^0.99^lok_pkg_1^inapp" gives id "42" and sku "lok_pkg_1"; price and type
	 * are ignored. Fewer than three fields throws on indexing, and a SKU missing from skuMap
	 * throws at the !! below.
	 */
	@JavascriptInterface
	fun buy(packet: String) {
		// ID^PRICE^SKU^TYPE


		val list = packet.split("^")
		val id = list[0]
		val sku = list[2]

		val flowParams = BillingFlowParams.newBuilder()
			.setSkuDetails(skuMap[sku]!!)
			.setObfuscatedAccountId(id)
			.build()
		// Launch the billing flow
		client.launchBillingFlow(activity, flowParams)

	}

	/**
	 * Not exposed to JavaScript; consumes every cached in-app and subscription purchase by its
	 * token.
	 */
	fun consumeAll() {
		val result = client.queryPurchases(BillingClient.SkuType.INAPP)
		val result2 = client.queryPurchases(BillingClient.SkuType.SUBS)

		var purchaseToken = ""
		for (purchase in result.purchasesList!!) {
			purchaseToken = purchase.purchaseToken
			consume(purchaseToken)
		}

		for (purchase in result2.purchasesList!!) {
			purchaseToken = purchase.purchaseToken
			consume(purchaseToken)
		}
	}

	@JavascriptInterface
	fun check() {
		// Only the first cached in-app purchase is reported, as "sku^token", and consumed at once;
		// any others wait for later check calls.
		val purchasesResult = client.queryPurchases(BillingClient.SkuType.INAPP)

		val plist = purchasesResult.purchasesList!!
		if (plist.size == 0) {
			return
		}

		val purchase = plist[0]
		activity.call(purchase.sku + "^" + purchase.purchaseToken)
		val purchaseToken = purchase.purchaseToken
		consume(purchaseToken)
	}

	override fun onConsumeResponse(result: BillingResult, purchaseToken: String) {
	}

	override fun onPurchasesUpdated(result: BillingResult, purchaseList: List<Purchase>?) {
		// Already-owned results return without telling JavaScript; codes not listed below, such as
		// SERVICE_TIMEOUT, also produce no call.
		if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			return
		}

		if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			activity.call("cancel")
		} else if (result.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
			|| result.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
			|| result.responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
			|| result.responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR
			|| result.responseCode == BillingClient.BillingResponseCode.ERROR
			|| result.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
			|| result.responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {

			activity.call("error")
		} else if (result.responseCode == BillingClient.BillingResponseCode.OK) {

			// On success each purchase's token is sent alone, without its SKU, and is not consumed
			// here.
			if (purchaseList != null) {
				for (purchase in purchaseList) {
					val purchaseToken = purchase.purchaseToken
					activity.call(purchaseToken)
				}
			}
		}
	}
}
