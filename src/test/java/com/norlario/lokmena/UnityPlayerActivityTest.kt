/*
 * Checks the app's start and the game activity: the attribution tracker that LokApplication
 * starts, the launcher's views and registered commands, and lifecycle and input handed on to the
 * Unity player. It also checks deep links that arrive while the game runs, and how activity and
 * permission results are passed to each registered listener. The test application is
 * LokApplication, so its start-up log is already there when a test begins.
 */
package com.norlario.lokmena

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.meltevel.lib.action.IActivityListener
import com.meltevel.lib.action.IPermissionListener
import com.meltevel.lib.action.NativeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnityPlayerActivityTest {

    @Test
    fun appStartsTheAttributionTrackerWithItsListener() {
        assertTrue(RuntimeEnvironment.getApplication() is LokApplication)
        // The three AppsFlyer lines come in this order: init with the key string, oaid collection,
        // then start. With no attribution service, the conversion-data listener logs an error
        // under LOG_TAG.
        assertEquals(listOf("init YOUR_APPSFLYER_DEV_KEY", "collect oaid true", "started"), logs("AppsFlyer"))
        assertEquals(listOf("error getting conversion data: no attribution service"), logs("LOG_TAG"))
    }

    @Test
    fun launcherShowsTheUnityPlayerRegistersActionsAndStoresTheDeepLink() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(UnityPlayerActivity::class.java.name, launch.component!!.className)

        val activity = startGame(Intent(Intent.ACTION_VIEW, Uri.parse("lokmena://login?token=abc"))).get()
        // The game view is shown and the login WebView starts hidden.
        assertEquals(View.VISIBLE, activity.mUnityPlayer.visibility)
        assertEquals(View.GONE, activity.web.visibility)
        assertTrue(logs("OneSignal").first().startsWith("initialised, user id "))
        val manager = NativeManager.getInstance()!!
        // These commands answer with an empty string, including tracker.id and bazaar.buy given a
        // three-field parameter.
        for (command in listOf("system.hide", "google.logout")) assertEquals("", manager.request(command))
        for (command in listOf("tracker.id", "bazaar.buy")) assertEquals("", manager.request(command, "1^2^sku"))
        // The launch link is stored as given, with token=abc. Only the copy that init sends
        // renames the parameter to access_token.
        assertEquals("lokmena://login?token=abc", manager.request("system.getStringProp", "referrer"))
    }

    @Test
    fun lifecycleAndInputReachTheUnityPlayer() {
        val controller = startGame()
        val activity = controller.get()
        // setup already resumed once, so the log starts with resume, pause, resume.
        controller.pause().resume()
        activity.onLowMemory()
        // onLowMemory and trim level 15 each log lowMemory, while level 5 leaves no line, so only
        // two appear.
        activity.onTrimMemory(15)
        activity.onTrimMemory(5)
        activity.onConfigurationChanged(Configuration(activity.resources.configuration))
        activity.onWindowFocusChanged(true)
        // Events reach the player with their raw codes: KEYCODE_A is 29 and KEYCODE_B is 30, with
        // actions MULTIPLE 2, DOWN 0 and UP 1. The touch and the generic motion give actions 0 and
        // 2.
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 2))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B))
        activity.onKeyUp(KeyEvent.KEYCODE_B, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B))
        val time = SystemClock.uptimeMillis()
        activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        activity.onGenericMotionEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 1f, 1f, 0))
        // stop leaves no line, so the log ends with pause, destroy.
        controller.pause().stop().destroy()
        assertEquals(
            listOf(
                "resume", "pause", "resume", "lowMemory", "lowMemory",
                "configurationChanged " + activity.resources.configuration.orientation, "windowFocusChanged true",
                "injectEvent key 29 action 2", "injectEvent key 30 action 0", "injectEvent key 30 action 1",
                "injectEvent motion action 0", "injectEvent motion action 2", "pause", "destroy"
            ),
            logs("Unity")
        )
    }

    @Test
    fun deepLinkWhileRunningIsSentAsAnAccessToken() {
        val controller = startGame()
        // A token parameter is renamed access_token, and an access_token parameter is kept as it
        // is. Each link goes to both panelTitle and panelAccount as CarvUrlLoginToken.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lokmena://login?token=abc")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lokmena://login?access_token=xyz")))
        assertEquals(
            listOf(
                "panelTitle CarvUrlLoginToken lokmena://login?access_token=abc",
                "panelAccount CarvUrlLoginToken lokmena://login?access_token=abc",
                "panelTitle CarvUrlLoginToken lokmena://login?access_token=xyz",
                "panelAccount CarvUrlLoginToken lokmena://login?access_token=xyz"
            ),
            unityMessages()
        )
    }

    @Test
    fun resultsReachEveryListenerPastOneThatThrows() {
        val activity = startGame().get()
        val heard = ArrayList<String>()
        val manager = NativeManager.getInstance()!!
        // This listener throws from both callbacks. The test requires the other listener to be
        // called anyway, so one failing listener must not cut off the rest.
        manager.addAction("broken", object : IActivityListener, IPermissionListener {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = throw IllegalStateException()
            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
                throw IllegalStateException()
        })
        manager.addAction("heard", object : IActivityListener, IPermissionListener {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                heard.add("result $requestCode $resultCode")
            }
            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                heard.add("permission $requestCode ${permissions.toList()}")
            }
        })
        val request = Intent("com.example.PICK")
        activity.startActivityForResult(request, 77)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        activity.onRequestPermissionsResult(5, arrayOf("p"), intArrayOf(0))
        // RESULT_OK is -1, so the result line reads "result 77 -1".
        assertEquals(listOf("result 77 -1", "permission 5 [p]"), heard)
    }
}
