package com.norlario.lokmena

import android.content.Intent
import android.net.Uri
import com.meltevel.lib.action.NativeManager
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The start, not a test: Robolectric, the host here, starts the app as Android does (LokApplication,
 * then the launcher UnityPlayerActivity with a deep link, then CallWebActivity) and prints its log.
 * Run with `mvn -q test-compile exec:exec`; -Ddeeplink=... sets the link.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Without -Ddeeplink this link is used.
        val link = System.getProperty("deeplink", "lokmena://login?token=demo")
        Robolectric.buildActivity(UnityPlayerActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        val manager = NativeManager.getInstance()!!
        // actionMap is private, so it is read by reflection to print the registered action names.
        val actions = NativeManager::class.java.getDeclaredField("actionMap").apply { isAccessible = true }.get(manager)
        println("actions registered: " + (actions as Map<*, *>).keys)
        println("referrer stored: " + manager.request("system.getStringProp", "referrer"))
        val web = Robolectric.buildActivity(CallWebActivity::class.java).setup().get().web
        println("web page loaded: " + shadowOf(web).lastLoadedUrl)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Set before the runner starts, so Robolectric's log output goes to stdout.
            System.setProperty("robolectric.logging", "stdout")
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            // A failed run exits with 1, so the calling build sees the failure.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
