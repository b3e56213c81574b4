/*
 * Adds camera capture and gallery picking to fragments, on top of BaseFragment2. takePhoto and
 * pickImage first check runtime permissions; if any are missing they request them, and the grant
 * callback starts the same action again. Both actions return through the camera request code.
 * onActivityResult turns the returned Uri into a file path with ImageUtils and parks it in
 * pendingPhotoPath. onResume then hands that path to onPhotoSelected. photoUri and photoPath are
 * written to the saved state and read back in onCreate, so a capture started before the activity
 * is recreated can still be finished.
 */
package app.ui.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.annotation.CallSuper
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.util.AppConstants
import app.util.AppUtils
import app.util.ImageUtils
import co.sybera.app.R
import java.io.File

/**
 * Non-MVP class for fragments, to keep info of fragments
 */
abstract class BaseFragment : BaseFragment2(), FragmentContract {

    /**
     * Subclasses supply the three request codes. They should differ, because
     * onRequestPermissionsResult and onActivityResult tell outcomes apart only by comparing these
     * values.
     */
    protected abstract fun getCameraRequestCode(): Int
    protected abstract fun getGalleryRequestCode(): Int
    protected abstract fun getCropRequestCode(): Int
    protected var photoPath: String? = null
    protected var photoUri: Uri? = null
    protected var pendingPhotoPath: String? = null

    /** Non-MVP class of hash map to clear the cache of @View */
    private var viewCache: java.util.HashMap<Any, Any>? = null

    /**
     * Only the first grant result is checked. A grant for the gallery code resumes takePhoto,
     * because requestCameraPermissions asks under that code. A grant for the crop code resumes
     * pickImage, which asks under the crop code. Denials are dropped with no callback.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == getGalleryRequestCode()) {
            // CALL TAKE PHOTO
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto()
            }
        } else if (requestCode == getCropRequestCode()) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        // The path is delivered here rather than in onActivityResult. It is cleared after the
        // callback, so each result reaches onPhotoSelected once.
        val pendingPath = pendingPhotoPath
        if (!pendingPath.isNullOrEmpty()) {
            onPhotoSelected(pendingPath)
            pendingPhotoPath = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null Uri is saved as an empty string, and onCreate reads an empty string back as null.
        val imgUrl: String? = if (photoUri != null) {
            photoUri.toString()
        } else {
            ""
        }
        outState.putString(photoUriKey, imgUrl)
        outState.putString(photoPathKey, photoPath)
        super.onSaveInstanceState(outState)
    }

    private fun requestCameraPermissions() {
        requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), getGalleryRequestCode())
    }

    protected fun requestStoragePermissions() {
        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), getCropRequestCode())
    }

    /**
     * All three permissions must be granted. If even one is missing, the whole set is requested
     * again.
     */
    protected fun hasCameraPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    protected fun hasStoragePermissions(): Boolean {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    protected fun pickImage() {
        if (!hasStoragePermissions()) {
            requestStoragePermissions()
            return
        }

        // With photoUri null, onActivityResult takes the Uri from the picker's returned Intent.
        photoPath = ""
        photoUri = null
        val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickPhoto.type = "image/*"
        photoPath = ""
        // The picker result is sent under the camera request code, so onActivityResult handles
        // picked and captured images in the same branch.
        startActivityForResult(Intent.createChooser(pickPhoto, resources.getString(R.string.select_file)), getCameraRequestCode())
    }

    protected fun takePhoto() {
        if (!hasCameraPermissions()) {
            requestCameraPermissions()
            return
        }

        try {
            // The name comes from the current time in milliseconds. For example, 1700000000000
            // gives "acme_1700000000000.jpg" under the DCIM subfolder named by
            // AppConstants.folderName.
            val imageFileName = "acme_".plus(System.currentTimeMillis()).plus(".jpg")
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + AppConstants.folderName)

            if (!dir.exists()) {
                dir.mkdirs()
            }

            val newFile = File(dir, imageFileName)
            // The file's Uri and path are kept in fields before the camera starts, because the
            // camera writes to EXTRA_OUTPUT and may return no data.
            photoUri = FileProvider.getUriForFile(requireContext(), "co.sybera.app.provider", newFile)
            photoPath = newFile.path

            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // set the Uri
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            takePictureIntent.putExtra("return-data", true)
            startActivityForResult(takePictureIntent, getCameraRequestCode())
        } catch (capExc: Exception) {
            AppUtils.logThrowable(capExc)
        }
    }

    @CallSuper
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == getCameraRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                // If no Uri was prepared (the picker case) and the result carries none, the method
                // returns without setting a pending path.
                if (photoUri == null) {
                    photoUri = data?.data ?: return
                }
                if (photoUri != null) {
                    AppUtils.logDebug("Uri : $photoUri")
                    var path = ImageUtils.getRealPathFromUri(requireBaseActivity(), photoUri!!)
                    AppUtils.logDebug("Path : $path")

                    // saveCroppedImage receives the stored photoPath, which is an empty string for
                    // picked images. The path that gets delivered comes from its output Uri, not
                    // from the original one.
                    val outUri = ImageUtils.saveCroppedImage(requireBaseActivity(), photoUri!!, this.photoPath)
                    path = ImageUtils.getRealPathFromUri(requireBaseActivity(), outUri)
                    pendingPhotoPath = path
                    AppUtils.logMessage(Log.ERROR, "THE photo path is : $pendingPhotoPath")
                    // A null path is not delivered later, because onResume skips null and empty
                    // values.
                    if (pendingPhotoPath == null) {
                        AppUtils.showAlert(requireBaseActivity(), "The file path cannot be read")
                    }
                }
            }
        }
    }

    /**
     * Receives the final image path on resume. The path is never null or empty.
     */
    abstract fun onPhotoSelected(path: String)

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoPath = null
        photoUri = null
        var imgUrl: String? = null
        var props: String? = null
        if (savedInstanceState != null) {
            imgUrl = savedInstanceState.getString(photoUriKey)
            props = savedInstanceState.getString(photoPathKey)
            // After a restore, photoPath is an empty string instead of null whenever no path was
            // saved.
            photoUri = if (imgUrl.isNullOrEmpty()) {
                null
            } else {
                Uri.parse(imgUrl)
            }

            photoPath = if (props.isNullOrEmpty()) {
                ""
            } else {
                props
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // super.onDestroyView already calls this override, so viewCache is cleared twice.
        // Clearing again has no further effect.
        clearCache()
    }

    override fun clearCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * Both the save step and the restore step use these keys. Renaming one on only one side would
     * lose the state across recreation.
     */
    private val photoUriKey = "RECORD_PHOTO_URI"
    private val photoPathKey = "RECORD_PHOTO_PATH"
}
