// Stand-in for the Bazaar in-app billing helper (a billing service, not rebuilt). It answers unpaid:
// with no store to open the purchase screen the purchase fails at once, and a purchase succeeds only
// when the screen's activity result is RESULT_OK with a "token" extra, which only a test gives.
package com.bazaar.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Unlike the real helper, which binds to the store's billing service and checks signatures with
 * the public key, this stub ignores the key, always reports setup success, and consumes by logging
 * and calling back at once on the caller's thread.
 */
public class IabHelper {
    public static final String PURCHASE = "com.bazaar.util.PURCHASE";
    private int requestCode;
    private String sku;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(true));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        Intent intent = new Intent(PURCHASE).putExtra("sku", sku);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            listener.onIabPurchaseFinished(new IabResult(false), null);
            return;
        }
        this.sku = sku;
        this.requestCode = requestCode;
        purchaseListener = listener;
        activity.startActivityForResult(intent, requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != this.requestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        String token = data == null ? null : data.getStringExtra("token");
        if (resultCode == Activity.RESULT_OK && token != null) {
            listener.onIabPurchaseFinished(new IabResult(true), new Purchase(sku, token));
        } else {
            listener.onIabPurchaseFinished(new IabResult(false), null);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        Log.i("IabHelper", "consumed " + purchase.getSku() + " " + purchase.getToken());
        if (listener != null) {
            listener.onConsumeFinished(purchase, new IabResult(true));
        }
    }
}
