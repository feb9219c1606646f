/*
 * Base activity giving a call hook that does nothing here.
 */
package com.meltevel.lib.activity

import android.app.Activity

open class CallActivity : Activity() {

    open fun call(func: String) {}

}
