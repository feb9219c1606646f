/*
 * Base for actions; its activity-result hook does nothing unless overridden.
 */
package com.meltevel.lib.action

import android.content.Intent
import java.io.IOException

open class Action {

   @Throws(IOException::class)
   open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
   }

}
