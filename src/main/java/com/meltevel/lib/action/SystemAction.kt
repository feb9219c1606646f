/*
 * Bridges a web page and a Unity player to Android features: dialogs, clipboard, sharing, links,
 * toasts, permissions, the camera and gallery, and small values saved in a private preferences
 * file. Methods marked as JavaScript interface are invoked from the page on a background thread,
 * so any that touch views or dialogs move that work onto the UI thread. The install referrer is
 * fetched on construction and stored in preferences, then sent to Unity once by init(), which
 * clears it. Camera and gallery requests pass through permission checks and an activity result,
 * and the chosen image is resized, rotated, JPEG-encoded and returned through the activity as a
 * data URI.
 */
package com.meltevel.lib.action

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.meltevel.lib.activity.CallActivity
import com.onesignal.OneSignal
import com.unity3d.player.UnityPlayer
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.ceil
import kotlin.math.min
import kotlin.system.exitProcess

/**
 * Receives permission and activity results from the hosting activity through the listener
 * interfaces, so the camera and gallery flows can continue after the system screens return.
 */
class SystemAction(private val activity: CallActivity, private val web: WebView) : Action(), IPermissionListener,
    IActivityListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to recognise
     * which picker returned.
     */
    val GALLERY_CODE = 10001
    val CAMERA_CODE = 10002

    /**
     * Every property helper below reads and writes this one private preferences file, so all keys
     * share a single namespace.
     */
    protected val PREFS_FILE = "lok.xml"
    protected val PROPERTY_UUID = "uuid"
    protected val PROPERTY_NOTIFY = "notify"
    protected val PROPERTY_BLOCK = "block"
    protected val PROPERTY_PUSH = "push"
    protected val PROPERTY_PUSH_CHANGE = "push_change"

    /**
     * The referrer is fetched only while none is stored; since init() clears it after sending, a
     * later construction fetches it again.
     */
    init {
        if (getStringProp("referrer") == "") {
            referrer()
        }
    }

    @JavascriptInterface
    fun init() {
        var referrer = getStringProp("referrer")
        // Renames a bare token parameter so Unity always gets access_token, e.g. "src=a&token=xyz"
        // becomes "src=a&access_token=xyz"; a string that already has access_token= is left alone.
        if (referrer.indexOf("access_token=") < 0 && referrer.indexOf("token=") >= 0) {
            referrer = referrer.replaceFirst("token=", "access_token=")
        }

        // The !! throws if OneSignal has no device state yet, before anything is sent to Unity.
        val status = OneSignal.getDeviceState()!!
        // Fields are joined with ^, e.g. "android^<userId>^<referrer>", matching the separator the
        // other bridge methods split on.
        var msg = "android" + "^" + status.userId + "^" + referrer
        // Clearing the stored referrer makes it reach Unity at most once per stored value.
        setStringProp("referrer","")
        UnityPlayer.UnitySendMessage("App", "InitApp", msg)
    }

    @JavascriptInterface
    fun update(param: String) {
        // Parameters arrive as one ^-separated string; any missing trailing field falls back to
        // the default given with getOrElse, so "Title^Body" still gets the store URL and both
        // button labels.
        var p = param.split("^")
        val title = p.getOrElse(0) { "" }
        val msg = p.getOrElse(1) { "" }
        val url = p.getOrElse(2) { "https://play.google.com/store/apps/details?id=" + activity.packageName }
        val btn1 = p.getOrElse(3) { "Update" }
        val btn2 = p.getOrElse(4) { "Close" }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title).setMessage(msg)

        builder.setPositiveButton(btn1, object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                link(url)
                // Gives the opened link five seconds to take over before the task is finished; the
                // click runs on the UI thread, so the Handler posts to its looper.
                Handler().postDelayed({ exit() }, 5000)
            }
        })

        builder.setNegativeButton(btn2, object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                exit()
            }
        })

        // The builder is filled on the bridge thread, but creating and showing the dialog has to
        // happen on the UI thread.
        activity.runOnUiThread(Runnable {
            val dialog: AlertDialog = builder.create()
            dialog.show()
        })
    }

    /**
     * Reduces a path to at most its first four segments before asking for free space, e.g.
     * "/storage/emulated/0/Android/data" splits into ["", "storage", "emulated", "0", ...] and
     * becomes "/storage/emulated/0"; an empty path reports Long.MAX_VALUE so any size fits.
     */
    fun getFreeSpace(path: String): Long {
        if (path == "") {
            return Long.MAX_VALUE
        }

        var p = path.split('/')
        p = p.slice(0..(p.size - 1).coerceAtMost(3))
        return File(p.joinToString("/")).freeSpace
    }

    @JavascriptInterface
    fun space(param: String) {
        var p = param.split("^")
        val title = p.getOrElse(0) { "" }
        val msg = p.getOrElse(1) { "" }
        val btn1 = p.getOrElse(2) { "Continue" }
        val btn2 = p.getOrElse(3) { "Close" }
        val value = p.getOrElse(4) { "0" }
        // A non-numeric size makes toLong throw here, before either branch runs.
        val size = value.toLong()
        val free = getFreeSpace(p.getOrElse(5) { "" })

        // When the required size fits, the value is forwarded at once and no dialog appears;
        // otherwise the user chooses between continuing anyway and exiting.
        if (size < free) {
            activity.call(value)
            return
        }

        val builder = AlertDialog.Builder(activity)
        // Not cancelable, so the dialog can only end through one of its two buttons.
        builder.setTitle(title).setMessage(msg).setCancelable(false)

        builder.setPositiveButton(btn1, object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                activity.call(value)
            }
        })

        builder.setNegativeButton(btn2, object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                exit()
            }
        })

        activity.runOnUiThread(Runnable {
            val dialog: AlertDialog = builder.create()
            dialog.show()
        })
    }

    /**
     * Same ^-separated layout as space() but with no size check: the event string is forwarded
     * only when the user presses the first button.
     */
    @JavascriptInterface
    fun prompt(param: String) {
        var p = param.split("^")
        val title = p.getOrElse(0) { "" }
        val msg = p.getOrElse(1) { "" }
        val btn1 = p.getOrElse(2) { "Continue" }
        val btn2 = p.getOrElse(3) { "Close" }
        val event = p.getOrElse(4) { "0" }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title).setMessage(msg).setCancelable(false)

        builder.setPositiveButton(btn1, object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                activity.call(event)
            }
        })

        builder.setNegativeButton(btn2, object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                exit()
            }
        })

        activity.runOnUiThread(Runnable {
            val dialog: AlertDialog = builder.create()
            dialog.show()
        })
    }

    @JavascriptInterface
    fun terminate(param: String) {
        var p = param.split("^")
        val title = p.getOrElse(0) { "" }
        val msg = p.getOrElse(1) { "" }
        val btn2 = p.getOrElse(2) { "Close" }

        // Only a close button is offered; setCancelable is not called, so the dialog can also be
        // dismissed without exiting.
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title).setMessage(msg)

        builder.setNegativeButton(btn2, object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                exit()
            }
        })

        activity.runOnUiThread(Runnable {
            val dialog: AlertDialog = builder.create()
            dialog.show()
        })
    }

    /**
     * Connects to the Play install referrer service and stores the referrer with click and install
     * timestamps appended, e.g. "utm_source=x&clicked=1700&installed=1705".
     */
    fun referrer() {
        var referrerClient = InstallReferrerClient.newBuilder(activity).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // Checked again inside the callback so a referrer stored while connecting
                        // is not overwritten.
                        if (getStringProp("referrer") == "") {
                            // Connection established.
                            val response: ReferrerDetails = referrerClient.installReferrer
                            var referrer = response.installReferrer
                            referrer += "&clicked=" + response.referrerClickTimestampSeconds
                            referrer += "&installed=" + response.installBeginTimestampSeconds

                            setStringProp("referrer", referrer)
                        }
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        // API not available on the current Play Store app.
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        // Connection couldn't be established.
                    }
                }

                // The connection is closed after every response code, not only after success.
                referrerClient.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }

    @JavascriptInterface
    fun copy(text: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied Text", text)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Marks the result as cancelled before finishing, so the caller of this activity sees
     * RESULT_CANCELED; finishAndRemoveTask also drops the task from recents.
     */
    @JavascriptInterface
    fun exit() {
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finishAndRemoveTask()
    }

    @JavascriptInterface
    fun show(url: String) {
        // WebView calls must run on the UI thread, hence the hop for showing, hiding and loading.
        activity.runOnUiThread(Runnable {
            web.visibility = View.VISIBLE
            web.loadUrl(url)
        })
    }

    @JavascriptInterface
    fun hide() {
        activity.runOnUiThread(Runnable {
            web.visibility = View.GONE
        })
    }

    /**
     * Hides the web view and passes the token to Unity's Core object; applecallback below does
     * exactly the same.
     */
    @JavascriptInterface
    fun webresponse(token: String) {
        activity.runOnUiThread(Runnable {
            web.visibility = View.GONE
            UnityPlayer.UnitySendMessage("Core", "Response",token)
        })
    }

    @JavascriptInterface
    fun applecallback(token: String) {
        activity.runOnUiThread(Runnable {
            web.visibility = View.GONE
            UnityPlayer.UnitySendMessage("Core", "Response",token)
        })
    }

    @JavascriptInterface
    fun agree() {
        activity.runOnUiThread(Runnable {
            web.visibility = View.GONE
            UnityPlayer.UnitySendMessage("panelTitle", "AgreeAndStart", "")
        })
    }

    @JavascriptInterface
    fun link(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(intent)
    }

    @JavascriptInterface
    fun toast(msg: String) {
        activity.runOnUiThread(Runnable {
          Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        })
    }

    @JavascriptInterface
    fun adid(): String {
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(activity.applicationContext)
            return info.id!!
        } catch (e: Exception) {
        }

        return ""
    }

    @JavascriptInterface
    fun share(text: String) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }

        val shareIntent = Intent.createChooser(sendIntent, "Select")
        activity.startActivity(shareIntent)
    }

    @JavascriptInterface
    fun setNotify(flag: Int) {
        setIntProp(PROPERTY_NOTIFY, flag)
    }

    @JavascriptInterface
    fun getNotify(): Int {
        return getIntProp(PROPERTY_NOTIFY)
    }

    @JavascriptInterface
    fun setBlock(flag: Int) {
        setIntProp(PROPERTY_BLOCK, flag)
    }

    /**
     * Ints default to 0 and strings to an empty string when a key has never been written; apply()
     * writes asynchronously, but later reads in this process already see the value.
     */
    @JavascriptInterface
    fun setIntProp(name: String, value: Int) {
        val prefs = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        prefs.edit().putInt(name, value).apply()
    }

    @JavascriptInterface
    fun getIntProp(name: String): Int {
        val prefs = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        return prefs.getInt(name, 0)
    }

    @JavascriptInterface
    fun setStringProp(name: String, value: String) {
        val prefs = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        prefs.edit().putString(name, value).apply()
    }

    @JavascriptInterface
    fun getStringProp(name: String): String {
        val prefs = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        return prefs.getString(name, "")!!
    }

    /**
     * Builds a bitmask of which listed packages are installed: package i adds 2^i, so if the first
     * and third are present the result is 1 + 4 = 5; a missing package only skips its bit.
     */
    @JavascriptInterface
    fun preapp(): Int {
        var result = 0
        var mult = 1
        var apps = ""
        val packages: List<String> = apps.split(",")
        val pm = activity.packageManager
        var i: Int
        var len = packages.size - 1
        i = 0
        while (i <= len) {
            try {
                pm.getPackageInfo(packages[i], PackageManager.GET_ACTIVITIES)
                result += mult
            } catch (e: PackageManager.NameNotFoundException) {
            }

            mult *= 2
            i++
        }

        return result
    }

    /**
     * Positions match permission codes: 1 is the camera and 2 is storage, the same codes
     * onRequestPermissionsResult maps to processCamera and processGallery.
     */
    private val PERMISSIONS = arrayOf(
        "", Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE
    )

    @JavascriptInterface
    fun request() {
        // Resets a false flag per permission entry and the REQUEST counter before asking for both
        // permissions at once.
        var prefs = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        for (p in PERMISSIONS) {
            prefs.edit().putBoolean(p, false).apply()
        }
        prefs.edit().putInt("REQUEST", 0).apply()
        // Index 0 is only the empty placeholder, not a permission to ask for
        ActivityCompat.requestPermissions(activity, PERMISSIONS.drop(1).toTypedArray(), 0)
    }

    @JavascriptInterface
    fun permission(code: Int) {
        var p = PERMISSIONS[code]
        // When the permission is already held, the system prompt is skipped and the flow continues
        // straight away with the same code.
        if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(p), code)
        } else {
            onRequestPermissionsResult(code, true)
        }
    }

    override fun onRequestPermissionsResult(
        code: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Forwards the code with accept set to true; grantResults are not consulted.
        onRequestPermissionsResult(code, true)
    }

    /**
     * Code 1 opens the camera and code 2 the gallery; any other code does nothing.
     */
    fun onRequestPermissionsResult(code: Int, accept: Boolean) {
        if (accept) {
            when (code) {
                1 -> this.processCamera()
                2 -> this.processGallery()
            }
        }
    }

    @JavascriptInterface
    fun camera() {
        permission(1)
    }

    @JavascriptInterface
    fun gallery() {
        permission(2)
    }

    @JavascriptInterface
    fun relaunch() {
        // Finishes every activity in the affinity, starts the launcher activity again, then ends
        // the process so the new start begins in a fresh process.
        activity.finishAffinity()
        activity.startActivity(activity.packageManager.getLaunchIntentForPackage(activity.packageName))
        exitProcess(0)
    }

    /**
     * Remembered because a camera result usually carries no data URI; sendPicture falls back to
     * this one.
     */
    private var cameraUri: Uri? = null

    @JavascriptInterface
    fun processCamera() {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val dir = activity.getExternalFilesDir(null)!!
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // The photo goes to a unique temp file in the app's external files directory, and the
            // camera writes into it through a FileProvider URI whose authority is the package name
            // plus ".provider".
            val photo = File.createTempFile("tmp_" + System.currentTimeMillis(), ".jpg", dir)
            val uri = FileProvider.getUriForFile(
                activity, activity.applicationContext.packageName + ".provider", photo
            )
            cameraUri = uri
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // Any failure, such as a missing external directory or no camera app, is swallowed and
            // no picture is ever returned.
            activity.startActivityForResult(intent, CAMERA_CODE)
        } catch (e: Exception) {
        }
    }

    @JavascriptInterface
    fun processGallery() {
        try {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            intent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            activity.startActivityForResult(
                Intent.createChooser(intent, "Select Picture"), GALLERY_CODE
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Cancelled or failed pickers send nothing; both request codes take the same path because
     * sendPicture picks the URI itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        /*  Get Image from Gallery or Camera  */

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_CODE) {
                sendPicture(data)
            } else if (requestCode == CAMERA_CODE) {
                sendPicture(data)
            }
        }
    }

    private fun sendPicture(data: Intent?) {
        try {
            // A gallery result carries its URI in data; otherwise the stored camera URI is used.
            val uri = data?.data ?: cameraUri

            val resolver = activity.getContentResolver()
            val inputStream = resolver.openInputStream(uri!!)
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()
            // The order matters: the image is scaled down first, then turned by its EXIF
            // orientation, then encoded, so rotation works on the smaller bitmap.
            val result = encode(rotate(resize(bitmap!!), uri))
            activity.call(result)

        } catch (e: Exception) {
            // Errors are only printed, so a failed decode or missing URI produces no callback to
            // the activity.
            e.printStackTrace()
        }
    }

    private fun rotate(img: Bitmap, uri: Uri): Bitmap {
        try {
            // The file path is looked up through the DATA column because ExifInterface is opened
            // on a path here; a provider without that column or path leaves the image unrotated.
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = activity.contentResolver.query(uri, projection, null, null, null)
                ?: return img

            cursor.moveToFirst()
            // Without any column to read the path from, the image is not turned
            var rotate = 0f

            if (cursor.columnCount > 0) {
                val imagePath = cursor.getString(0)
                if (imagePath != null) {
                    val exif = ExifInterface(imagePath)
                    val orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                    )
                    // Only the three pure rotations are handled; mirrored and other orientations
                    // count as 0 and keep the image as it is.
                    rotate = when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else -> 0f
                    }
                }
            }
            cursor.close()

            if (rotate == 0f) {
                return img
            }

            val matrix = Matrix()
            matrix.postRotate(rotate)
            // The matrix rotates around the origin and createBitmap shifts the result back into
            // view; filtering is on to smooth the resampled pixels.
            return Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true);
        } catch (e: Exception) {

        }

        return img
    }

    private fun resize(bm: Bitmap): Bitmap {
        // Divides both sides by the smaller of the two rounded-up ratios to 1024, e.g. 4000x3000
        // gives min(4, 3) = 3 and becomes 1333x1000; anything up to 1024 on either side gives 1
        // and keeps its size.
        val factor: Int =
            min(ceil(bm.width / 1024f), ceil(bm.height / 1024f)).toInt()
        val options = BitmapFactory.Options()
        options.inSampleSize = factor
        return Bitmap.createScaledBitmap(bm, bm.width / factor, bm.height / factor, true)
    }

    private fun encode(bm: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // JPEG at quality 80; Base64.DEFAULT inserts line breaks into the encoded text, and the
        // result is prefixed so it can be used directly as a data URI.
        bm.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        var bytes = baos.toByteArray()
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    @JavascriptInterface
    fun start() {
    }
}
