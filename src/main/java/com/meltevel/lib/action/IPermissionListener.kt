/*
 * Receives permission request outcomes with the permissions and their grant results.
 */
package com.meltevel.lib.action

interface IPermissionListener {

   fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}
