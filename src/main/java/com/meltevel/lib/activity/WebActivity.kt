/*
 * Creates a WebView with JavaScript enabled during onCreate and lets callers run script in it
 * through call. web is lateinit, so init must run before call. onCreate does this for a normal
 * launch.
 */
package com.meltevel.lib.activity

import android.content.Context
import android.os.Bundle
import android.os.Message
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

open class WebActivity : CallActivity() {
   lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(this)
    }

    override fun call(func: String) {
        // Runs the script by loading a javascript: URL on the UI thread, so func goes in as raw
        // script text.
        runOnUiThread { web.loadUrl("javascript:"+func) }
    }

    fun init(context: Context) {
        web = WebView(context)
        web.webChromeClient = object: WebChromeClient() {
            override fun onCreateWindow(
                    view: WebView, dialog: Boolean, userGesture: Boolean,
                    resultMsg: Message): Boolean {
                // Returning true reports the new-window request as handled, but no WebView is
                // passed back through resultMsg.
                return true
            }
        }
        web.webViewClient = object: WebViewClient() {

        }
        val webSettings = web.settings
        webSettings.setJavaScriptEnabled(true)
        webSettings.supportMultipleWindows()
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true)

        webSettings.useWideViewPort = true;
        // Pages and resources are always fetched from the network rather than the cache, while
        // cookies and DOM storage stay enabled.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.domStorageEnabled = true
        webSettings.textZoom = 100
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(web, true)
    }

}
