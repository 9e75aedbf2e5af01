/*
 * Builds and launches a share chooser for an image file in the app's external cache. The text is
 * followed by a link to the app's store page. Both share overloads go through setupShareIntent,
 * which grants the receiving app read access to the file's content URI. The fragment overload can
 * use KeyboardSDK's shareString instead, and reports a cancelled result when the fragment has no
 * activity.
 */
package com.zenvovan.keyboard.sdk.util

import android.app.Activity
import android.content.Intent
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zenvovan.keyboard.sdk.KeyboardApplication
import com.zenvovan.keyboard.sdk.KeyboardSDK
import java.io.File

object SnsUtil {

    /**
     * Appends this app's package name as the id query parameter of the store details URL.
     */
    private fun getStoreUrl(activity: Activity): String {
        return "https://play.google.com/store/apps/details?id=" + activity.applicationContext.packageName
    }

    /**
     * The file is resolved under externalCacheDir. The authority is the package name plus
     * ".provider" and must match a FileProvider in the manifest, or getUriForFile throws. The MIME
     * type is always image/jpeg, whatever the file name.
     */
    fun setupShareIntent(activity: Activity, subject: String?, title: String?, text: String?, fileName: String?): Intent {
        KeyboardSDK.sharedInstance(activity.applicationContext)?.actionLog("open_share_chooser")

        val imageFile = File(activity.applicationContext.externalCacheDir, fileName)
        val uri = FileProvider.getUriForFile(activity.applicationContext, activity.applicationContext.packageName + ".provider", imageFile)

        // The read-URI grant goes on the chooser intent, so the app picked in the chooser can open
        // the stream.
        return ShareCompat.IntentBuilder.from(activity)
                .apply {
                    setSubject(subject)
                    setChooserTitle(title)
                    setText(text)
                    setStream(uri)
                    setType("image/jpeg")
                }
                .createChooserIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    fun share(fragment: Fragment, subject: String?, title: String?, text: String, fileName: String?, requestCode: Int) {
        val activity: FragmentActivity? = fragment.activity
        if (activity == null) {
            // When the fragment is detached, its own onActivityResult is called directly with
            // RESULT_CANCELED, so its result handling still runs.
            fragment.onActivityResult(requestCode, Activity.RESULT_CANCELED, null)
            return
        }
        val keyboardSDK = KeyboardSDK.sharedInstance(activity.applicationContext)
        // shareString replaces the whole text, with no store link, only when isPoiKey() holds, the
        // SDK instance exists and the string is non-empty. Otherwise, for example, text "Hi"
        // becomes "Hi " followed by the store URL.
        val shareText = if (KeyboardApplication.isPoiKey() && keyboardSDK != null && !keyboardSDK.shareString.equals("")) {
            keyboardSDK.shareString
        } else {
            text + " " + getStoreUrl(activity)
        }
        val intent = setupShareIntent(
                activity,
                subject,
                title,
                shareText,
                fileName)

        // If no activity can handle the chooser, nothing is launched and no result is delivered.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Unlike the fragment overload, this one never uses shareString and always appends the store
     * link.
     */
    fun share(activity: Activity, subject: String?, title: String?, text: String, fileName: String?, requestCode: Int) {

        val intent = setupShareIntent(
                activity,
                subject,
                title,
                text + " " + getStoreUrl(activity),
                fileName)

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
