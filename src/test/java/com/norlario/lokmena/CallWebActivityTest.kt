/*
 * Checks CallWebActivity's WebView: the page it loads from this machine, the two script bridges it
 * registers under "system" and "tracker", how call() runs script by loading a javascript: URL, and
 * which released keys the activity handles itself.
 */
package com.norlario.lokmena

import android.view.KeyEvent
import com.meltevel.lib.action.SystemAction
import com.meltevel.lib.action.TrackerAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallWebActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so the page load and the bridge
     * registration are done before any test reads the shadow.
     */
    private val activity = Robolectric.buildActivity(CallWebActivity::class.java).setup().get()
    private val web = shadowOf(activity.web)

    @Test
    fun loadsItsPageOnThisMachineWithTheActionsAndRunsCalls() {
        assertEquals("https://localhost:8000/dapp/index.html", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("system") is SystemAction)
        assertTrue(web.getJavascriptInterface("tracker") is TrackerAction)
        activity.call("f()")
        assertEquals("javascript:f()", web.lastLoadedUrl)
    }

    @Test
    fun volumeDownReloadsAndFJDAreSwallowed() {
        fun up(code: Int) = activity.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
        assertTrue(up(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(1, web.reloadInvocations)
        for (code in listOf(KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_D)) assertTrue(up(code))
        // Keys other than volume-down and F, J, D are not consumed. None of the swallowed keys
        // reloads, so the reload count stays at 1.
        assertFalse(up(KeyEvent.KEYCODE_A))
        assertEquals(1, web.reloadInvocations)
    }
}
