/*
 * Drives NativeManager.request with "action.method" strings and an optional parameter. Each test
 * checks the string that comes back and what the call did: a toast, a log line, a page in the
 * activity's WebView or a Unity message. startGame clears the singleton, so each test registers
 * its actions afresh.
 */
package com.norlario.lokmena

import android.os.Looper
import android.view.View
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.meltevel.lib.action.NativeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NativeManagerTest {
    /**
     * Counter keeps state across calls, so its answers show whether addClass keeps a single
     * instance. next() increments before returning, giving "1" and then "2".
     */
    class Counter {
        private var count = 0
        fun next(): String = (++count).toString()
    }

    @Test
    fun requestsReachTheRegisteredActions() {
        val activity = startGame().get()
        val manager = NativeManager.getInstance()!!
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).id, manager.request("system.adid"))
        assertEquals("", manager.request("system.toast", "hi"))
        // The toast is posted to the main looper, so it only shows after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        assertEquals("", manager.request("google.logout"))
        assertEquals(listOf("signed out"), logs("GoogleSignIn"))
    }

    @Test
    fun unknownActionOrMethodGivesTheStackTrace() {
        startGame()
        val manager = NativeManager.getInstance()!!
        // Neither an unknown action nor an unknown method throws. Each of the three forms returns
        // a stack trace that passes through NativeManager.request.
        for (trace in listOf(manager.request("nothere.x"), manager.request("system.nothere"), manager.request("nothere.x", "p"))) {
            assertTrue(trace, trace.contains("com.meltevel.lib.action.NativeManager.request("))
        }
    }

    @Test
    fun loginCommandsOpenTheirPagesInTheWebView() {
        val activity = startGame().get()
        val manager = NativeManager.getInstance()!!
        assertEquals("", manager.request("carv.login"))
        assertEquals(View.VISIBLE, activity.web.visibility)
        assertEquals("https://play.game.example/carv/login.html", shadowOf(activity.web).lastLoadedUrl)
        manager.request("apple.login")
        assertEquals("https://play.game.example/apple/login.html", shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun addedClassIsMadeOnFirstUseAndKept() {
        startGame()
        val manager = NativeManager.getInstance()!!
        manager.addClass("counter", Counter::class.java)
        assertEquals("1", manager.request("counter.next"))
        assertEquals("2", manager.request("counter.next"))
    }

    @Test
    fun responseAndCallSendToUnity() {
        // No game is started here. response() goes to the Core object's Response method, and
        // call() splits "panelTitle.Method" at the dot into object and method.
        val manager = NativeManager.getInstance()!!
        manager.response("x")
        manager.call("panelTitle.Method", "y")
        assertEquals(listOf("Core Response x", "panelTitle Method y"), unityMessages())
    }
}
