package com.norlario.lokmena

import android.content.Intent
import com.meltevel.lib.action.NativeManager
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Starts the game screen as Android does, on a NativeManager of its own. */
fun startGame(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<UnityPlayerActivity> {
    NativeManager._instance = null
    return Robolectric.buildActivity(UnityPlayerActivity::class.java, intent).setup()
}

/** What the game received: "object method message", from the Unity player's log. */
fun unityMessages(): List<String> =
    ShadowLog.getLogsForTag("Unity").map { it.msg }.filter { it.startsWith("UnitySendMessage ") }
        .map { it.removePrefix("UnitySendMessage ") }

fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }
