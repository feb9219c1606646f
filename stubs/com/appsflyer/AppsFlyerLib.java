// Stand-in for the AppsFlyer attribution SDK: ad attribution is not rebuilt. It logs each call and,
// with no attribution service here, tells the conversion listener so when started.
package com.appsflyer;

import android.content.Context;
import android.util.Log;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.listener = listener;
        Log.i(TAG, "init " + devKey);
        return this;
    }

    public void setCollectOaid(boolean collect) {
        Log.i(TAG, "collect oaid " + collect);
    }

    /**
     * Fails conversion at once, where AppsFlyer reports from its servers later.
     */
    public void start(Context context) {
        Log.i(TAG, "started");
        if (listener != null) {
            listener.onConversionDataFail("no attribution service");
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "event " + eventName + " " + eventValues);
    }
}
