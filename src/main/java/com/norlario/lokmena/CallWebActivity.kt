/*
 * Shows the WebView from WebActivity, loads the page from the web_url string resource and exposes
 * SystemAction as "system" and TrackerAction as "tracker" to its JavaScript.
 */
package com.norlario.lokmena

import android.os.Bundle
import android.view.KeyEvent
import com.meltevel.lib.action.SystemAction
import com.meltevel.lib.action.TrackerAction
import com.meltevel.lib.activity.WebActivity

class CallWebActivity : WebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(web)
        web.loadUrl(getString(R.string.web_url))
        web.addJavascriptInterface(SystemAction(this, web), "system")
        web.addJavascriptInterface(TrackerAction(this), "tracker")
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        var handled = true

        // Volume down reloads the page; F, J and D are consumed doing nothing; other keys go to
        // the superclass.
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> web.reload()
            KeyEvent.KEYCODE_F -> {
            }
            KeyEvent.KEYCODE_J -> {
            }
            KeyEvent.KEYCODE_D -> {
            }
            else -> {
                handled = super.onKeyUp(keyCode, event)
            }

        }

        return handled
    }
}
