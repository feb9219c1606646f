/*
 * Tests the "system." commands through NativeManager.request, whose parameter is one string split
 * at "^". Each test starts a fresh game with startGame. It reads the outcome from the Unity
 * messages in the log, the latest AlertDialog, the intents the activity started and whether the
 * activity is finishing. Dialogs and their handlers run on the main looper, so clicks and
 * cross-thread requests idle it before asserting. Pictures reach the game as one JPEG data URL in
 * a Core Response message.
 */
package com.norlario.lokmena

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.meltevel.lib.action.NativeManager
import com.meltevel.lib.action.SystemAction
import com.onesignal.OneSignal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.security.Permission
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SystemActionTest {
    /**
     * This is a getter because startGame replaces the singleton, and each test must reach the
     * current one.
     */
    private val manager get() = NativeManager.getInstance()!!

    @After
    fun tearDown() = forgetFileProviderRoots()

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Idling after the click runs whatever the button's handler posted, such as a finish, before
     * the caller asserts.
     */
    private fun click(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single() fails unless exactly one message reached the game, so an extra or missing picture
     * is caught.
     */
    private fun sentPicture(): Bitmap {
        val message = unityMessages().single()
        assertTrue(message, message.startsWith("Core Response data:image/jpeg;base64,"))
        return picture(message.removePrefix("Core Response "))
    }

    @Test
    fun initSendsThePushIdAndReferrerThenClearsIt() {
        startGame(Intent(Intent.ACTION_VIEW, Uri.parse("lokmena://login?token=abc")))
        // init answers with an empty string. It sends App.InitApp with "android", the OneSignal
        // user id and the launch link, its token renamed access_token, all joined by "^". The
        // stored referrer is then cleared.
        assertEquals("", manager.request("system.init"))
        val id = OneSignal.getDeviceState()!!.userId
        assertEquals(listOf("App InitApp android^$id^lokmena://login?access_token=abc"), unityMessages())
        assertEquals("", manager.request("system.getStringProp", "referrer"))
    }

    @Test
    fun installReferrerIsStoredWhenThePlayStoreAnswers() {
        startGame()
        // Idling lets the referrer connection attempt finish. With no store service registered,
        // nothing is stored.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", manager.request("system.getStringProp", "referrer"))

        val app = RuntimeEnvironment.getApplication()
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        // The store package, its referrer service and a bound binder are registered so that the
        // next start can bind to the service and query it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = store.packageName
            longVersionCode = 80837300
        })
        val bind = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store)
        shadowOf(app.packageManager).addServiceIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForService(store, IntentFilter(bind.action))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store, object : IGetInstallReferrerService.Stub() {
            // The stub returns the referrer with click and install timestamps, and these are
            // stored joined as "utm_source=ad&clicked=11&installed=22".
            override fun c(request: Bundle) = Bundle().apply {
                putString("install_referrer", "utm_source=ad")
                putLong("referrer_click_timestamp_seconds", 11)
                putLong("install_begin_timestamp_seconds", 22)
            }
        })
        startGame()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("utm_source=ad&clicked=11&installed=22", manager.request("system.getStringProp", "referrer"))
    }

    @Test
    fun updateOpensTheLinkThenExitsFiveSecondsLater() {
        val activity = startGame().get()
        // as the page's script bridge does, from a thread of its own
        Thread { manager.request("system.update", "New^Please update^https://example.com/app^Update^Close") }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("New", shadowOf(dialog()).title)
        assertEquals("Please update", shadowOf(dialog()).message)
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Uri.parse("https://example.com/app"), shadowOf(activity).nextStartedActivity.data)
        // Opening the link does not finish the activity at once. The exit comes only after 5
        // seconds of main-looper time.
        assertFalse(activity.isFinishing)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun spaceAndPromptAnswerTheGame() {
        val activity = startGame().get()
        // The fifth field is the bytes needed and the sixth a folder. Needing 1 byte shows no
        // dialog, while needing Long.MAX_VALUE does.
        manager.request("system.space", "Full^Free some space^Go^Close^1^" + activity.filesDir.path)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        manager.request("system.space", "Full^Free some space^Go^Close^" + Long.MAX_VALUE + "^" + activity.filesDir.path)
        assertEquals("Free some space", shadowOf(dialog()).message)
        click(DialogInterface.BUTTON_POSITIVE)
        // prompt's fifth field is the event sent back when the positive button is clicked.
        manager.request("system.prompt", "Sure?^Go on^Yes^No^evt")
        click(DialogInterface.BUTTON_POSITIVE)
        // Each space call answers with its needed size whether or not a dialog was shown, and the
        // positive buttons leave the activity running.
        assertEquals(listOf("Core Response 1", "Core Response " + Long.MAX_VALUE, "Core Response evt"), unityMessages())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun closeButtonsExit() {
        for (command in listOf("update", "space", "prompt", "terminate")) {
            val activity = startGame().get()
            // The same five fields serve every command. For space, the huge number makes its
            // dialog appear. For each command, the negative button ends the activity.
            manager.request("system.$command", "Title^Message^A^B^" + Long.MAX_VALUE)
            click(DialogInterface.BUTTON_NEGATIVE)
            assertTrue(command, activity.isFinishing)
        }
    }

    @Test
    fun deviceActions() {
        val activity = startGame().get()
        manager.request("system.copy", "code-123")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("code-123", clipboard.primaryClip!!.getItemAt(0).text)
        manager.request("system.link", "https://example.com/")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://example.com/"), view.action to view.data)
        manager.request("system.share", "come play")
        // share starts a chooser whose wrapped intent carries the text as EXTRA_TEXT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("come play", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        manager.request("system.exit")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun relaunchStartsTheLauncherAndEndsTheProcess() {
        val activity = startGame().get()
        var exitStatus: Int? = null
        // The security manager records the exit status and throws instead of letting System.exit
        // end the test JVM. Every other permission check is let through.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exitStatus = status
                throw SecurityException("exit")
            }
        })
        // Nothing here catches the SecurityException, so the test also needs request to return
        // rather than throw.
        try {
            manager.request("system.relaunch")
        } finally {
            // The manager is reset in finally so that it is cleared even when the request fails.
            System.setSecurityManager(null)
        }
        assertTrue(activity.isFinishing)
        // relaunch is expected to finish this activity, start UnityPlayerActivity again and exit
        // with status 0.
        assertEquals(UnityPlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(0, exitStatus)
    }

    @Test
    fun loginPagesShowHideAndAnswer() {
        val activity = startGame().get()
        manager.request("system.show", "https://example.com/login")
        assertEquals(View.VISIBLE, activity.web.visibility)
        assertEquals("https://example.com/login", shadowOf(activity.web).lastLoadedUrl)
        manager.request("system.hide")
        assertEquals(View.GONE, activity.web.visibility)
        // show is repeated before each answer so that the hidden check after it proves the answer
        // hid the page.
        for (command in listOf("webresponse", "applecallback", "agree")) {
            manager.request("system.show", "https://example.com/login")
            if (command == "agree") manager.request("system.agree") else manager.request("system.$command", "tok-$command")
            assertEquals(command, View.GONE, activity.web.visibility)
        }
        // webresponse and applecallback pass their token back as a Core Response. agree calls
        // panelTitle.AgreeAndStart with an empty message.
        assertEquals(
            listOf("Core Response tok-webresponse", "Core Response tok-applecallback", "panelTitle AgreeAndStart "),
            unityMessages()
        )
    }

    @Test
    fun settingsOutliveTheAction() {
        val activity = startGame().get()
        activity.system.setIntProp("level", 7)
        activity.system.setStringProp("name", "lok")
        activity.system.setNotify(1)
        activity.system.setBlock(2)
        // A new SystemAction reads the values the first one wrote, so they are kept outside the
        // instance. The value given to setBlock is read back under the int key "block".
        val again = SystemAction(activity, activity.web)
        assertEquals(listOf(7, 1, 2), listOf(again.getIntProp("level"), again.getNotify(), again.getIntProp("block")))
        assertEquals("lok", again.getStringProp("name"))
    }

    @Test
    fun preappMasksNoneOfTheInstalledAppsForItsEmptyList() {
        val activity = startGame().get()
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        // With the Play Store package installed, preapp() still counts 0.
        assertEquals(0, activity.system.preapp())
    }

    @Test
    fun cameraAsksForThePermissionThenSendsThePictureScaled() {
        val activity = startGame().get()
        manager.request("system.camera")
        val asked = shadowOf(activity).lastRequestedPermission
        // system.camera asks for CAMERA alone under request code 1. The activity's
        // onRequestPermissionsResult then hands the grant on to the action.
        assertEquals(listOf(Manifest.permission.CAMERA) to 1, asked.requestedPermissions.toList() to asked.requestCode)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The output URI comes from the app's FileProvider authority, so the camera app can write
        // into the private external files folder.
        assertEquals("com.norlario.lokmena.provider", capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.authority)
        photo(activity.getExternalFilesDir(null)!!.listFiles()!!.single(), 2048, 1536)
        // The result intent is null, as with a camera that writes to EXTRA_OUTPUT. The picture
        // must therefore come from the output file.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        // halved to 1024x768, and not turned: the camera's file gives no path to read EXIF from
        val sent = sentPicture()
        assertEquals(1024 to 768, sent.width to sent.height)

        // system.request asks for CAMERA and READ_EXTERNAL_STORAGE together under code 0.
        manager.request("system.request")
        val both = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE) to 0,
            both.requestedPermissions.toList() to both.requestCode)
    }

    @Test
    fun galleryPicksAPictureAndACancelSendsNothing() {
        val activity = startGame().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        manager.request("system.gallery")
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // gallery starts a chooser around an ACTION_PICK intent, so results are received against
        // the chooser intent.
        assertEquals(Intent.ACTION_PICK, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        // A cancelled pick sends nothing to the game.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertEquals(emptyList<String>(), unityMessages())

        manager.request("system.gallery")
        val picked = File(activity.cacheDir, "picked.jpg").also { photo(it, 300, 200) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(picked)))
        val sent = sentPicture()
        assertEquals(300 to 200, sent.width to sent.height)
    }
}
