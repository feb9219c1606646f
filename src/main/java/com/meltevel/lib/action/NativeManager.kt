/*
 * Runs string commands of the form "action.method" against registered objects by reflection and
 * returns their String result, and sends messages back to Unity through
 * UnityPlayer.UnitySendMessage. Objects are registered in two ways: addAction registers one
 * directly, and addClass stores a class that getAction instantiates with its no-argument
 * constructor on first request and then registers. Any registered object that implements
 * IActivityListener or IPermissionListener is also kept in a listener list, and onActivityResult
 * and onRequestPermissionsResult pass each callback on to every such listener. Errors inside a
 * request come back as a stack-trace string.
 */
package com.meltevel.lib.action

import android.content.Intent
import android.util.Log
import com.unity3d.player.UnityPlayer

class NativeManager {
    companion object {
        /**
         * Shared instance, created lazily; getInstance checks it a second time while holding a
         * lock on the class, so concurrent first calls build one manager.
         */
        var _instance: NativeManager? = null
        private val TAG = "NativeManager"
        @JvmStatic
        fun getInstance(): NativeManager? {
            if (null == _instance) {
                synchronized(
                    NativeManager::class.java
                ) {
                    if (null == _instance) {
                        _instance = NativeManager()
                    }
                }
            }
            return _instance
        }
    }

    private val actionMap: HashMap<String, Any> = HashMap()
    private val classMap: HashMap<String, Class<*>> = HashMap()
    private val activityListener: MutableList<IActivityListener> = ArrayList()
    private val permissionListener: MutableList<IPermissionListener> = ArrayList()

    fun addClass(name: String, cls: Class<*>) {
        classMap[name] = cls
    }

    /**
     * Reusing a name replaces the map entry, but the earlier object stays in the listener lists;
     * adding the same object twice makes it receive each callback twice.
     */
    fun addAction(name: String, obj: Any) {
        actionMap[name] = obj
        if (obj is IActivityListener) {
            activityListener.add(obj)
        }
        if (obj is IPermissionListener) {
            permissionListener.add(obj)
        }
    }

    fun request(command: String): String {
        // Login commands open their pages through the system action
        if (command == "carv.login") {
            return request("system.show", "https://play.game.example/carv/login.html")
        } else if (command == "apple.login") {
            return request("system.show", "https://play.game.example/apple/login.html")
        }
        // "system.show" splits into action "system" and method "show"; a command without a dot
        // fails on lists[1], which is outside the try, so the exception reaches the caller.
        val lists = command.split(".")
        val actionName = lists[0]
        val methodName = lists[1]
        Log.w(TAG, "Call From Unity:$actionName:$methodName")
        try {
            // An unknown action makes !! throw, and the catch turns that into a trace string;
            // getMethod only finds public methods with no parameters.
            val caller = getAction(actionName)!!
            val method = caller.javaClass.getMethod(methodName)
            var result = ""
            // Void methods yield ""; a non-String return value makes the cast throw, which is also
            // reported as a trace.
            if (method.returnType == Void.TYPE) {
                method.invoke(caller)
            } else {
                result = method.invoke(caller) as String
            }
            return result
        } catch (ex: Exception) {
            return getStackTrace(ex)
        }
    }

    fun request(command: String, param: String): String {
        val lists = command.split(".")
        val actionName = lists[0]
        val methodName = lists[1]
        Log.w(TAG, "Call From Unity:$actionName:$methodName:$param")
        try {
            val caller = getAction(actionName)!!
            // Only a public method taking exactly one String parameter matches.
            val method = caller.javaClass.getMethod(methodName, String::class.java)
            var result = ""
            if (method.returnType == Void.TYPE) {
                method.invoke(caller, param)
            } else {
                result = method.invoke(caller, param) as String
            }
            return result
        } catch (ex: Exception) {
            return getStackTrace(ex)
        }
    }

    // Instantiates a registered class on first use and keeps it as an action
    private fun getAction(action: String) : Any? {
        var caller = actionMap[action]
        if (caller == null) {
            // newInstance needs a public no-argument constructor, and addAction also registers the
            // new object as a listener if it implements either interface.
            classMap[action]?.apply {
                caller = newInstance()
                addAction(action, caller!!)
            }
        }
        return caller
    }

    fun response(data: String) {
        UnityPlayer.UnitySendMessage("Core", "Response", data)
    }

    fun call(command: String, param: String) {
        // "Core.Response" targets object "Core", method "Response"; any segments after the second
        // are ignored.
        val lists = command.split(".")
        UnityPlayer.UnitySendMessage(lists[0], lists[1], param)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Listeners run in registration order, and an exception from one is swallowed so the rest
        // still run.
        for (listener in activityListener) {
            try {
                listener.onActivityResult(requestCode, resultCode, data)
            } catch (ignore: Exception) {}
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        for (listener in permissionListener) {
            try {
                listener.onRequestPermissionsResult(requestCode, permissions, grantResults)
            } catch (ignore: Exception) {}
        }
    }

    /**
     * Concatenates only the stack frames, with no separator and without the exception type or
     * message.
     */
    private fun getStackTrace(e: Exception): String {
        val lines: Array<StackTraceElement> = e.stackTrace
        var trace = ""
        for (i in lines.indices) {
            trace += lines[i]
        }
        return trace
    }
}
