package com.norlario.lokmena

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.core.content.FileProvider
import com.meltevel.lib.action.NativeManager
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Starts the game screen as Android does, on a NativeManager of its own. */
fun startGame(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<UnityPlayerActivity> {
    // Clears the singleton so the new activity registers its actions on a fresh manager, with
    // nothing left over from an earlier test.
    NativeManager._instance = null
    return Robolectric.buildActivity(UnityPlayerActivity::class.java, intent).setup()
}

/** What the game received: "object method message", from the Unity player's log. */
fun unityMessages(): List<String> =
    logs("Unity").filter { it.startsWith("UnitySendMessage ") }.map { it.removePrefix("UnitySendMessage ") }

/**
 * Only the message text is kept; tag and level are dropped.
 */
fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

/** FileProvider keeps its roots in a static map, and each test has new folders. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** Writes the JPEG that a camera or a gallery would hand back. */
fun photo(file: File, width: Int, height: Int) =
    file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

/** The picture in a "data:image/jpeg;base64,..." URL. */
fun picture(dataUrl: String): Bitmap {
    // DEFAULT decoding also accepts line breaks; one-line output is checked by the callers.
    val bytes = Base64.decode(dataUrl.removePrefix("data:image/jpeg;base64,"), Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
