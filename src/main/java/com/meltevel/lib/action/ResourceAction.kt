/*
 * Exposes permission checks, contact counting, location and picture capture to a web page through
 * @JavascriptInterface methods, and reports results back with activity.call script strings such as
 * onPhoto(...) and onContact(...). Permission state is kept in the "signal.xml" shared
 * preferences: request and permission store false for each permission they ask for, and camera,
 * gallery and contacts combine that flag with shouldShowRequestPermissionRationale to answer
 * GRANTED, REQUEST or BLOCKED. An accepted permission result reaches onRequestPermissionsResult,
 * which reruns the feature indexed by its PERMISSIONS code. Picture results come through
 * onActivityResult into sendPicture, which decodes, downsizes, rotates by EXIF and sends a base64
 * JPEG data URL.
 */
package com.meltevel.lib.action

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.meltevel.lib.activity.CallActivity
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.ceil
import kotlin.math.min

class ResourceAction(private val activity: CallActivity) : Action() {

    protected val PREFS_FILE = "signal.xml"
    val GALLERY_CODE = 10001
    val CAMERA_CODE = 10002
    val REQUEST_CONTACTS = 10003

    /**
     * Return codes of camera, gallery and contacts; nothing here reassigns them.
     */
    internal var GRANTED = 0
    internal var REQUEST = 1
    internal var BLOCKED = 2

    /**
     * The indices are the codes that permission and onRequestPermissionsResult use: 1 camera, 2
     * storage read, 3 contacts, 4 fine location; index 0 is empty.
     */
    private val PERMISSIONS = arrayOf("", "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS", "android.permission.ACCESS_FINE_LOCATION")
    /**
     * Output uri of the latest camera launch, which sendPicture uses when the result intent
     * carries no data.
     */
    private var cameraUri: Uri? = null

    @JavascriptInterface
    fun setting() {
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        intent.data = Uri.parse("package:" + activity.packageName)
        // Request code 0 matches neither code that onActivityResult handles, so returning from
        // settings triggers nothing here.
        activity.startActivityForResult(intent, 0)
    }

    @JavascriptInterface
    fun location(): Int {
        val locationManager: LocationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return 0
        }
        val permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permission == PackageManager.PERMISSION_GRANTED) {
            requestLocation()
        } else {
            permission(4)
        }
        return 1
    }

    fun requestLocation() {

        val locationManager: LocationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The last known fix may be null, which sends onLocation(null,null).
        val location: Location? = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        val latitude: Double? = location?.latitude
        val longitude : Double? = location?.longitude

        activity.call("onLocation($latitude,$longitude)")

        // The single-update listener does nothing, so a fresh fix is not reported by this call.
        if (
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ||  ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, object : LocationListener {
                override fun onLocationChanged(location: Location) {
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                }
            }, null)
        }
    }

    @JavascriptInterface
    fun contacts(): Int {
        var permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // With permission, only the number of contacts is reported; the query runs on the
            // calling thread.
            val cursor = activity.managedQuery(
                ContactsContract.Contacts.CONTENT_URI, arrayOf(
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID
                ),
                null,
                null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"//升序
            )
            val count = cursor.count
            activity.call("onContact('$count')")
            return GRANTED
        }

        // Without permission, a shown rationale means REQUEST. Otherwise the stored flag decides:
        // a missing key (never asked) gives REQUEST, and false (set before an earlier ask) gives
        // BLOCKED.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
            return REQUEST
        }

        val settings = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        return if (settings.getBoolean("android.permission.READ_CONTACTS", true)) {
            REQUEST
        } else BLOCKED

    }

    /**
     * Returns the number from the last matching row, or null for a blank id or no rows; a failed
     * read of one row is skipped.
     */
    fun phone(contactId: String?): String? {
        var phone : String? = null
        if (contactId == null || contactId.trim() == "") {
            return phone
        }
        val phoneNumber = activity.managedQuery(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            "contact_id=?", arrayOf(contactId), null
        )
        while (phoneNumber.moveToNext()) {
            try {
                phone = phoneNumber.getString(0)
            } catch (_: Exception) { }
        }
        activity.stopManagingCursor(phoneNumber)
        phoneNumber.close()
        return phone
    }

    @JavascriptInterface
    fun first(): Boolean {
        val settings = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        // True until request stores REQUEST = 0; a missing key defaults to 1.
        return settings.getInt("REQUEST", 1) == 1
    }

    @JavascriptInterface
    fun request() {
        val settings = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Marks every entry, the empty one included, as asked, so later checks without a rationale
        // return BLOCKED; the results come back with code 0, which onRequestPermissionsResult
        // ignores.
        for (code in PERMISSIONS) {
            settings.edit().putBoolean(code, false).apply()
        }
        settings.edit().putInt("REQUEST", 0).apply()
        // Index 0 is only the empty placeholder, not a permission to ask for
        ActivityCompat.requestPermissions(activity, PERMISSIONS.drop(1).toTypedArray(), 0)
    }

    @JavascriptInterface
    fun permission(code: Int) {
        // The code must be 0 to 4, or the array access throws; it doubles as the request code that
        // onRequestPermissionsResult later receives.
        val permission = PERMISSIONS[code]
        val permissions = arrayOf(permission)
        val settings = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        settings.edit().putBoolean(permission, false).apply()
        ActivityCompat.requestPermissions(activity, permissions, code)
    }

    /**
     * Only accepted results act; codes 1 to 4 rerun the matching feature, which now takes its
     * granted path.
     */
    fun onRequestPermissionsResult(code: Int, accept: Boolean) {
        if (!accept) return
        when (code) {
            1 -> {
                camera()
            }
            2 -> {
                gallery()
            }
            3 -> {
                contacts()
            }
            4 -> {
                requestLocation()
            }
        }
    }

    @JavascriptInterface
    fun camera(): Int {
        try {
            val permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            if (permission == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // A null external directory makes !! throw, and the catch then returns 0.
                val externalDir = activity.getExternalFilesDir(null)!!;
                if (!externalDir.exists()) {
                    externalDir.mkdirs()
                }
                val path = "tmp_" + System.currentTimeMillis().toString()
                val image = File.createTempFile(path, ".jpg", externalDir)
                // getUriForFile throws unless a FileProvider is configured with the authority
                // package name + ".provider".
                val uri = FileProvider.getUriForFile(
                    activity, activity.applicationContext.packageName+".provider", image
                )
                cameraUri = uri
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                activity.startActivityForResult(intent, CAMERA_CODE)
                return GRANTED
            }

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                return REQUEST
            }

            val settings = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            return if (settings.getBoolean("android.permission.CAMERA", true)) {
                REQUEST
            } else BLOCKED
        } catch (ignore: Exception) {
        }
        // Any exception lands here and returns 0, the same value as GRANTED.
        return 0
    }

    @JavascriptInterface
    fun gallery(): Int {
        try {
            val permission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            if (permission == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                intent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                // The picked image arrives in onActivityResult under GALLERY_CODE.
                activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_CODE)
                return GRANTED
            }

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return REQUEST
            }

            val settings = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            return if (settings.getBoolean("android.permission.READ_EXTERNAL_STORAGE", true)) {
                REQUEST
            } else BLOCKED
        } catch (ignore: Exception) {}
        return 0
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results are dropped, and both request codes share sendPicture.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == GALLERY_CODE) {
            sendPicture(data)
        } else if (requestCode == CAMERA_CODE) {
            sendPicture(data)
        }
    }

    private fun sendPicture(data: Intent?) {
        try {
            // Without a uri in the result the picture was written to the camera output file
            val imageUri: Uri? = data?.data ?: cameraUri
            val resolver = activity.contentResolver
            val inputStream = resolver.openInputStream(imageUri!!)
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()

            // The bitmap is downsized first, then rotated using the uri's EXIF data, then encoded;
            // onPhoto receives it wrapped in single quotes.
            val result: String = encode(rotate(resize(bitmap!!), imageUri))
            activity.call("onPhoto('$result')")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun rotate(img: Bitmap, uri: Uri): Bitmap {
        val projection = arrayOf(MediaStore.Images.Media.DATA)

        val contentResolver: ContentResolver? = activity.contentResolver

        // If the query returns null, the image is returned without rotation.
        val cur = contentResolver?.query(uri, projection, null, null, null) ?: return img;
        cur.moveToFirst()

        // No columns (a FileProvider uri), a missing path or an unknown EXIF orientation give no
        // rotation.
        var rotate = 0.0f
        if (cur.columnCount > 0) {
            val imagePath = cur.getString(0)
            if (imagePath != null) {
                val exif = ExifInterface(imagePath)
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                rotate = when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180.0f
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90.0f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270.0f
                    else -> 0.0f
                }
            }
        }
        cur.close()
        if (rotate == 0.0f) return img;
        val matrix = Matrix()
        matrix.postRotate(rotate)
        return Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
    }

    private fun resize(bm: Bitmap): Bitmap {
        val size = 1024.0f
        // The smaller ratio decides. For 4000x3000, ceil(3.9)=4 and ceil(2.9)=3, so the factor is
        // 3 and the result is 1333x1000. Images within 1024 on a side get factor 1 and keep their
        // size.
        val factor = min(ceil(bm.width / size), ceil(bm.height / size)).toInt()
        val options = BitmapFactory.Options()
        options.inSampleSize = factor
        return Bitmap.createScaledBitmap(bm, bm.width / factor, bm.height / factor, true)
    }

    private fun encode(bm: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // JPEG quality is 80 on a 0 to 100 scale.
        bm.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        // NO_WRAP keeps the data URL on one line: a line break would end the string literal
        // passed to onPhoto.
        val result: String = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        return "data:image/jpeg;base64,$result"
    }

}
