/*
 * Hosts a Unity player with a hidden WebView stacked above it and connects native actions to both.
 * onCreate exposes SystemAction to the WebView as the "system" JavaScript object and registers the
 * system, tracker, google and bazaar actions with the NativeManager singleton. Results reach Unity
 * through call, which sends them to the "Core" object's Response method. Activity and permission
 * results go to NativeManager. The launch intent's link is saved as the "referrer" property, and
 * links from later intents are rewritten and sent to two Unity panels.
 */
package com.norlario.lokmena

import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.meltevel.lib.action.BazaarAction
import com.meltevel.lib.action.GoogleAction
import com.meltevel.lib.action.NativeManager
import com.meltevel.lib.action.SystemAction
import com.meltevel.lib.action.TrackerAction
import com.meltevel.lib.activity.CallActivity
import com.onesignal.OneSignal
import com.unity3d.player.UnityPlayer

class UnityPlayerActivity : CallActivity() {
  lateinit var mUnityPlayer: UnityPlayer
  lateinit var web: WebView
  lateinit var system: SystemAction

  override fun onCreate(savedInstanceState: Bundle?) {
      // Window features must be requested before any content is set, so this comes before
      // super.onCreate and setContentView.
      requestWindowFeature(Window.FEATURE_NO_TITLE)
      super.onCreate(savedInstanceState)
      mUnityPlayer = UnityPlayer(this)
      val layout = FrameLayout(this)
      layout.addView(mUnityPlayer)
      initWeb()
      layout.addView(web)
      web.visibility = View.GONE
      setContentView(layout)
      mUnityPlayer.requestFocus()

      // system has to be set before saveIntent reads it below.
      system = SystemAction(this, web);
      web.addJavascriptInterface(system, "system")

      val manager = NativeManager.getInstance()
      // With no manager, only the JavaScript "system" binding exists and no action is registered
      // for results.
      if (manager != null) {
          manager.addAction("system", system)
          manager.addAction("tracker", TrackerAction(this))
          manager.addAction("google", GoogleAction(this))
          manager.addAction("bazaar", BazaarAction(this))
      }
       OneSignal.initWithContext(this);
       OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
       val intent = this.intent
       saveIntent(intent);

  }

  private fun initWeb() {
         web = WebView(this)
         web.webChromeClient = WebChromeClient()
         web.webViewClient = WebViewClient()
         val settings = web.settings
         settings.javaScriptEnabled = true
         settings.supportMultipleWindows()
         settings.setJavaScriptCanOpenWindowsAutomatically(true)
         settings.useWideViewPort = true
         // Pages always load from the network instead of the cache, and HTTP content is blocked on
         // HTTPS pages.
         settings.cacheMode = WebSettings.LOAD_NO_CACHE
         settings.domStorageEnabled = true
         settings.textZoom = 100
         settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
         val ck = CookieManager.getInstance()
         ck.setAcceptCookie(true)
         ck.setAcceptThirdPartyCookies(web, true)
  }

  override fun call(value: String) {
      // Every action result, such as a token or "cancel", reaches Unity as a string here.
      UnityPlayer.UnitySendMessage("Core", "Response", value)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data)
      val manager: NativeManager? = NativeManager.getInstance()
      // The result is passed on only through NativeManager.
      manager?.onActivityResult(requestCode, resultCode, data)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
      val manager: NativeManager? = NativeManager.getInstance()
      manager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  protected override fun onNewIntent(intent: Intent) {
      super.onNewIntent(intent)
      // Replaces the stored intent so later getIntent calls return this one.
      setIntent(intent)
      val uri = intent.data
      if (uri != null && system != null) {
          var callback = uri.toString()
          if(!callback.contains("access_token=") && callback.contains("token=")){
              callback = callback.replaceFirst("token=", "access_token=")
          }
          // Both panels get the same link through their CarvUrlLoginToken methods.
          UnityPlayer.UnitySendMessage("panelTitle", "CarvUrlLoginToken", callback)
          UnityPlayer.UnitySendMessage("panelAccount", "CarvUrlLoginToken", callback)
      }
  }
  
  /*
   * All Unity override.
   */

  protected fun saveIntent(intent: Intent) {
      setIntent(intent);
      val uri = intent.data
      if (uri != null && system != null) {
          val callback = uri.toString()
          // Only the launch intent's link is stored here; links from onNewIntent go to Unity
          // instead.
          system.setStringProp("referrer", callback);
      }
  }

  override fun onDestroy(): Unit {
      mUnityPlayer.destroy()
      super.onDestroy()
  }

  override fun onPause(): Unit {
      super.onPause()
      mUnityPlayer.pause()
  }

  override fun onResume(): Unit {
      super.onResume()
      mUnityPlayer.resume()
  }

  override fun onLowMemory(): Unit {
      super.onLowMemory()
      mUnityPlayer.lowMemory()
  }

  override fun onTrimMemory(level: Int): Unit {
      super.onTrimMemory(level)
      // Only the critical running level triggers Unity's low-memory handling; other levels go only
      // to super.
      if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
          mUnityPlayer.lowMemory()
      }
  }

  override fun onConfigurationChanged(newConfig: Configuration): Unit {
      super.onConfigurationChanged(newConfig)
      mUnityPlayer.configurationChanged(newConfig)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean): Unit {
      super.onWindowFocusChanged(hasFocus)
      mUnityPlayer.windowFocusChanged(hasFocus)
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
      // Only ACTION_MULTIPLE key events go straight to Unity here; others follow normal dispatch,
      // which reaches onKeyDown and onKeyUp.
      return if (event.action == KeyEvent.ACTION_MULTIPLE) mUnityPlayer.injectEvent(
          event
      ) else super.dispatchKeyEvent(event)
  }

  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
   return mUnityPlayer.injectEvent(event)
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
   return mUnityPlayer.injectEvent(event)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
      return mUnityPlayer.injectEvent(event)
  }

  override fun onGenericMotionEvent(event: MotionEvent): Boolean {
      return mUnityPlayer.injectEvent(event)
  }
}
