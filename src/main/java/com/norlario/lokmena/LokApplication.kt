/*
 * Starts AppsFlyer attribution tracking when the application process is created. The registered
 * listener only writes conversion data, attribution data or their error messages to the debug log
 * under "LOG_TAG". In onCreate, init runs first with the dev key and the listener, then OAID
 * collection is turned on, and start runs last.
 */
package com.norlario.lokmena

import android.app.Application
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib

class LokApplication: Application() {
    companion object {
        private const val AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"
    }

    override fun onCreate() {
        super.onCreate()
        // AppsFlyer is used for tracking attributions and conversions
        val conversionListener: AppsFlyerConversionListener =
            object : AppsFlyerConversionListener {
                override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
                    // Each key is logged as "attribute: name = value"; an empty map logs nothing.
                    for (attrName in conversionData.keys) Log.d(
                        "LOG_TAG",
                        "attribute: " + attrName + " = " + conversionData[attrName]
                    )
                }

                override fun onConversionDataFail(errorMessage: String) {
                    Log.d("LOG_TAG", "error getting conversion data: $errorMessage")
                }

                override fun onAppOpenAttribution(attributionData: Map<String, String>) {
                    for (attrName in attributionData.keys) Log.d(
                        "LOG_TAG", "attribute: " + attrName + " = " + attributionData[attrName]
                    )
                }

                override fun onAttributionFailure(errorMessage: String) {
                    Log.d("LOG_TAG", "error onAttributionFailure : $errorMessage")
                }
            }
        val appsFlyer = AppsFlyerLib.getInstance()
        appsFlyer.init(AF_DEV_KEY, conversionListener, this)
        // OAID collection is turned on after init and before start.
        AppsFlyerLib.getInstance().setCollectOaid(true);
        AppsFlyerLib.getInstance().start(this);
    }

}
