/*
 * Exercises the library's AnalAction and ResourceAction on a live CallWebActivity. Their effects
 * are read back from the shadowed log, from the WebView's last loaded URL and from the intents and
 * permission requests the activity records. ResourceAction answers the page by loading javascript:
 * URLs such as onLocation(...), onContact(...) and onPhoto(...), so page always holds the latest
 * answer. Permissions start out denied and are granted partway through, so each method is walked
 * from asking to answering.
 */
package com.norlario.lokmena

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import com.meltevel.lib.action.AnalAction
import com.meltevel.lib.action.ResourceAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The library's AnalAction and ResourceAction, made by a caller that passes its activity and hands on its results. */
@RunWith(RobolectricTestRunner::class)
class LibraryActionsTest {
    private val activity = Robolectric.buildActivity(CallWebActivity::class.java).setup().get()
    private val resource = ResourceAction(activity)
    /**
     * This is a getter, so each read gives the URL loaded most recently rather than the one at
     * construction.
     */
    private val page get() = shadowOf(activity.web).lastLoadedUrl

    /** Two contacts; contact 1 has two numbers. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                // args!![0] is the contact id that the phone query is filtered by. Contact 1 gets
                // "555-1" then "555-2", any other id gets no rows, and any non-phone query gets
                // the ids "1" and "2".
                val rows = if (uri == ContactsContract.CommonDataKinds.Phone.CONTENT_URI) {
                    if (args!![0] == "1") listOf("555-1", "555-2") else emptyList()
                } else listOf("1", "2")
                // Array(projection.size) fills every requested column with the same value, so
                // whichever column the caller reads, id or number, holds it.
                rows.forEach { addRow(Array(projection!!.size) { _ -> it }) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * The camera flow writes through a FileProvider, whose statically cached roots would otherwise
     * still point at an earlier test's folders.
     */
    @After
    fun tearDown() = forgetFileProviderRoots()

    private fun granted(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    @Test
    fun analActionLogsViewsEventsPropertiesAndIds() {
        val anal = AnalAction(activity)
        anal.view("home")
        // Parameters arrive as JSON text. The empty send and the malformed send check that such
        // input still logs the bare event name.
        anal.send("buy", "{\"item\":\"sword\",\"count\":2,\"price\":1.5,\"flag\":true}")
        anal.send("empty", "")
        anal.send("bad", "{oops")
        anal.prop("tier", "gold")
        anal.id("u7")
        val analytics = logs("FirebaseAnalytics")
        // Event parameters are compared as a set because their order in the line is not fixed. The
        // boolean flag is not among the expected pairs; only the string and number values are.
        assertEquals(setOf("item=sword", "count=2", "price=1.5"), analytics[2].removePrefix("event buy ").split(" ").toSet())
        // The first line comes from constructing AnalAction, and the view logs the screen name
        // twice.
        assertEquals(
            listOf("collection enabled true", "screen home home", "event empty", "event bad", "property tier=gold", "user id u7"),
            analytics.filterIndexed { i, _ -> i != 2 }
        )
    }

    @Test
    fun settingOpensTheAppSettings() {
        resource.setting()
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.norlario.lokmena", settings.action to settings.data.toString())
    }

    @Test
    fun locationIsSentWhenPermittedElseAskedFor() {
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With the network provider off, location() returns 0. Once the provider is on and has a
        // last fix, it returns 1 and asks for fine location under request code 4.
        assertEquals(0, resource.location())
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 1.5
            longitude = 2.5
        })
        assertEquals(1, resource.location())
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION) to 4, asked.requestedPermissions.toList() to asked.requestCode)
        granted(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix of 1.5, 2.5 is sent only after the grant comes back under code 4.
        resource.onRequestPermissionsResult(4, true)
        assertEquals("javascript:onLocation(1.5,2.5)", page)
    }

    @Test
    fun contactsAreCountedWhenPermittedElseRequestOrBlocked() {
        // Before request(), first() is true and contacts() gives REQUEST. After it, with the
        // permission still denied, first() is false and contacts() gives BLOCKED.
        assertTrue(resource.first())
        assertEquals(resource.REQUEST, resource.contacts())
        resource.request()
        val asked = shadowOf(activity).lastRequestedPermission
        // request() asks for four permissions at once under request code 0.
        assertEquals(4 to 0, asked.requestedPermissions.size to asked.requestCode)
        assertFalse(resource.first())
        assertEquals(resource.BLOCKED, resource.contacts())

        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        granted(Manifest.permission.READ_CONTACTS)
        // With the provider's two ids, contacts() reports the count to the page as onContact('2').
        assertEquals(resource.GRANTED, resource.contacts())
        assertEquals("javascript:onContact('2')", page)
        // Contact 1 has two numbers and the later one, 555-2, is expected. Contact 2 has none,
        // which gives null.
        assertEquals("555-2", resource.phone("1"))
        assertNull(resource.phone("2"))
        // the activity requeries the cursors it manages when it restarts: none may be closed
        assertFalse(shadowOf(activity).managedCursors.any { it.isClosed })
    }

    @Test
    fun cameraAndGallerySendThePictureAsOneLine() {
        // camera() needs both CAMERA and READ_EXTERNAL_STORAGE. Without them it answers REQUEST.
        assertEquals(resource.REQUEST, resource.camera())
        granted(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(resource.GRANTED, resource.camera())
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE to resource.CAMERA_CODE, capture.intent.action to capture.requestCode)
        // The capture's output file is the only file in the external files folder, so the test
        // writes a 2048x1536 JPEG into it, as a camera would.
        photo(activity.getExternalFilesDir(null)!!.listFiles()!!.single(), 2048, 1536)
        // a camera app that answers with an empty intent: the picture is in the output file, not turned
        resource.onActivityResult(resource.CAMERA_CODE, Activity.RESULT_OK, Intent())
        // The 2048x1536 picture comes back halved, as 1024x768.
        assertEquals(1024 to 768, sentPhoto().let { it.width to it.height })

        assertEquals(resource.GRANTED, resource.gallery())
        assertEquals(resource.GALLERY_CODE, shadowOf(activity).nextStartedActivityForResult.requestCode)
        val picked = File(activity.cacheDir, "picked.jpg").also { photo(it, 300, 200) }
        resource.onActivityResult(resource.GALLERY_CODE, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // A 300x200 pick is sent at its own size.
        assertEquals(300 to 200, sentPhoto().let { it.width to it.height })
    }

    private fun sentPhoto() = page.let {
        // A line break inside the base64 text would split the quoted javascript: string, so the
        // whole data URL must be one line.
        assertTrue(it, it.startsWith("javascript:onPhoto('data:image/jpeg;base64,") && it.endsWith("')") && !it.contains("\n"))
        picture(it.removePrefix("javascript:onPhoto('").removeSuffix("')"))
    }
}
