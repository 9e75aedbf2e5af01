/*
 * Lets the user crop a picture to the proportions of the keyboard's input frame and then opens the
 * theme customization screen with the cropped result. The picture is held as a file name inside
 * the external cache directory in tempImagePath. Each onResume decodes that file into the crop
 * view, and each onPause clears the view. When the change button is enabled, the options menu
 * opens the gallery. The picked image is shown, saved as a new temp file, and its name replaces
 * the old one, whose file is deleted. Deciding crops, saves the crop to another temp file and
 * pushes the customize fragment. Destroying the fragment deletes the current temp file.
 */
package com.zenvovan.keyboard.sdk.fragment.theme

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.FragmentTransaction
import com.zenvovan.keyboard.sdk.KeyboardApplication
import com.zenvovan.keyboard.sdk.ProgressDialog
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.app.Fragment
import com.zenvovan.keyboard.sdk.util.ColorUtil
import com.zenvovan.keyboard.sdk.util.FileUtil
import com.zenvovan.keyboard.sdk.util.GalleryUtil
import com.zenvovan.keyboard.sdk.util.ThreadUtil
import com.zenvovan.keyboard.sdk.widget.CropImageView
import java.io.File

/**
 * The image path and change-button flag arrive only through the arguments set by newInstance, so
 * create it through that factory.
 */
class EditImageFragment : Fragment() {
    var cropImageView: CropImageView? = null
    private var showChangeButton = false
    private var galleryUtil: GalleryUtil? = null
    /**
     * A name relative to the external cache directory, not a full path. Each read joins it with
     * that directory.
     */
    var tempImagePath: String? = null

    companion object {
        private const val ARG_TEMP_IMG_FILE_PATH = "arg_temp_img_file_path"
        private const val ARG_SHOW_CHANGE_BUTTON = "arg_show_change_button"

        fun newInstance(imgPath: String, showChangeButton: Boolean): EditImageFragment {
            val fragment = EditImageFragment()
            val args = Bundle()
            args.putString(ARG_TEMP_IMG_FILE_PATH, imgPath)
            args.putBoolean(ARG_SHOW_CHANGE_BUTTON, showChangeButton)
            fragment.arguments = args
            return fragment
        }
    }

    private fun onCancelClicked(view: View?) {
        onBackPressed()
    }

    /**
     * The crop and the save both report back through callbacks. The progress dialog stays up until
     * the crop callback, and a failed crop stops before anything is saved.
     */
    private fun onDecideClicked(view: View?) {
        val progressDialog = ProgressDialog.newInstance("画像編集中…")
        progressDialog.show(fragmentManager!!, "TAG")
        cropImageView?.startCrop(object : CropImageView.CropCallback {
            override fun onCropped(success: Boolean, bitmap: Bitmap?) {
                progressDialog.dismiss()
                if (!success) {
                    Toast.makeText(getContext(), "画像の編集に失敗しました", Toast.LENGTH_SHORT).show()
                    return
                }
                FileUtil.saveToTempFile(bitmap, context?.externalCacheDir, object : FileUtil.SaveToTempFileCallback {
                    override fun onTempFileSaved(fileName: String?) {
                        // The crop is saved under a fresh name. The customize screen gets that
                        // file, while tempImagePath still names the uncropped source, which stays
                        // until onDestroy.
                        val tempImageFile = File(context?.externalCacheDir, fileName)
                        val fragment = CustomizeThemeFragment.newInstance(tempImageFile, null)
                        val transaction = fragmentManager?.beginTransaction()
                        transaction?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        transaction?.replace(R.id.container, fragment, fragment.javaClass.name)
                        // Because the transaction goes on the back stack, going back recreates
                        // this fragment's view, and onViewCreated keeps the current tempImagePath.
                        transaction?.addToBackStack(fragment.javaClass.name)
                        transaction?.commit()
                    }
                })

            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle("画像編集")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 10002 must match the request code used in onOptionsItemSelected.
        if (requestCode == 10002) {
            // Any non-OK result for this request is dropped without reaching super. An OK result
            // must carry data, or the !! throws.
            if (resultCode == Activity.RESULT_OK) {
                val uri = data!!.data
                // The load runs through ThreadUtil.callDelayed with a 100 ms delay. The progress
                // dialog covers the asynchronous decode.
                ThreadUtil.callDelayed({
                    val progressDialog = ProgressDialog.newInstance("画像読み込み中…")
                    progressDialog.show(fragmentManager!!, "TAG")
                    galleryUtil?.decodeDocumentBitmap(uri) { success, bitmap ->
                        progressDialog.dismiss()
                        if (!success) {
                            Toast.makeText(context, "画像の取得に失敗しました", Toast.LENGTH_SHORT).show()
                            return@decodeDocumentBitmap
                        }
                        // The new image is shown at once. Saving it only updates tempImagePath
                        // through the callback, so the next onResume reloads from that file.
                        cropImageView?.setImageBitmap(bitmap)
                        FileUtil.saveToTempFile(bitmap, activity?.externalCacheDir, TempFileSavedCallback(this))
                    }
                }, 100L)
                return
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // galleryUtil is set here, before any view or menu exists. onOptionsItemSelected relies on
        // it with !!.
        galleryUtil = GalleryUtil.sharedInstance(context)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // showChangeButton is filled in onViewCreated. Until then it is false and no menu is
        // added.
        if (showChangeButton) {
            inflater.inflate(R.menu.edit_image_menu, menu)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The layout is inflated only when the base Fragment supplies no view of its own.
        return view ?: inflater.inflate(R.layout.fragment_theme_edit_image, container, false)
    }

    override fun onDestroy() {
        deleteTempFile()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (showChangeButton && R.id.change_image == item.itemId) {
            startActivityForResult(galleryUtil!!.getGalleryIntent(), 10002)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Drops the bitmap while the screen is not in front. onResume decodes it again from the
        // temp file.
        cropImageView?.setImageBitmap(null)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Each resume decodes the file afresh, including the first one after the view is made.
        if (tempImagePath != null) {
            loadTempImage(tempImagePath)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showChangeButton = arguments?.getBoolean(ARG_SHOW_CHANGE_BUTTON) ?: false
        cropImageView = findViewById<CropImageView>(R.id.crop_image_view)
        // Output is the full display width by the input frame height. Example: 1080 px wide and
        // 270 px high gives ratioY = 270 / 1080 × 10000 = 2500, so the crop ratio is 10000:2500,
        // that is 4:1.
        val displayWidth = resources.displayMetrics.widthPixels
        val frameHeight = resources.getDimensionPixelSize(R.dimen.input_frame_height)
        cropImageView?.setOutputSize(displayWidth, frameHeight)
        val ratioY = frameHeight.toFloat() / displayWidth * 10000.0f
        cropImageView?.setCustomRatio(10000.0f, ratioY)
        // A view made again (back from the customize screen) keeps the image picked since.
        tempImagePath = tempImagePath ?: arguments?.getString(ARG_TEMP_IMG_FILE_PATH)
        val cancelButton = findViewById<AppCompatButton>(R.id.cancel_button)
        // Both buttons get the same tint in this mode, and each one only if it is present in the
        // layout.
        if (KeyboardApplication.isPoiKey() && cancelButton != null) {
            cancelButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FF3AA0A2"))
        }
        cancelButton?.setOnClickListener { v -> this@EditImageFragment.onCancelClicked(v) }
        val decideButton = findViewById<AppCompatButton>(R.id.decide_button)
        if (KeyboardApplication.isPoiKey() && decideButton != null) {
            decideButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FF3AA0A2"))
        }
        decideButton?.setOnClickListener { v -> this@EditImageFragment.onDecideClicked(v) }
        ColorUtil.setupButton(cancelButton, this)
        ColorUtil.setupButton(decideButton, this)
    }

    private fun loadTempImage(tempImagePath: String?) {
        // decodeFile gives null when the file is missing or cannot be decoded, and the view is
        // then handed null.
        val tempImageFile = File(context!!.externalCacheDir, tempImagePath)
        val bitmap = BitmapFactory.decodeFile(tempImageFile.path)
        cropImageView?.setImageBitmap(bitmap)
    }

    /**
     * Only records the saved file name on the fragment, deleting the one before; nothing is
     * reloaded until the next onResume.
     */
    private class TempFileSavedCallback(private val fragment: EditImageFragment) : FileUtil.SaveToTempFileCallback {
        override fun onTempFileSaved(fileName: String?) {
            // The image it replaces is this screen's own temp file too.
            fragment.deleteTempFile()
            fragment.tempImagePath = fileName
        }

    }

    /**
     * Called from onDestroy and from TempFileSavedCallback before a new name replaces the old one.
     * It does nothing when no image has been named yet.
     */
    fun deleteTempFile() {
        if (tempImagePath != null) {
            File(context?.externalCacheDir, tempImagePath!!).delete()
        }
    }
}
