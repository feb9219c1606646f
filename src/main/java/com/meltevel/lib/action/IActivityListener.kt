/*
 * Receives activity results keyed by request code; may throw IOException.
 */
package com.meltevel.lib.action

import android.content.Intent
import java.io.IOException

interface IActivityListener {
    @Throws(IOException::class)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
