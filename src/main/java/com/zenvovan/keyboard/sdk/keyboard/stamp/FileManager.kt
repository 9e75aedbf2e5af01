/*
 * Stores stamp images two ways: saveStampImage queues a public download of the stamp's image URL,
 * and saveTempStampImage writes given bytes into a private cache folder. A temp file's content URI
 * from getShareUriForFile goes to setTempFile, which grants another package read access and
 * records the pair in tempFiles. reset later revokes each recorded grant, deletes each file and
 * empties the list.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import com.norbemex.sdk.util.Logger
import com.google.common.collect.Lists
import com.zenvovan.keyboard.sdk.model.ImageData
import com.zenvovan.keyboard.sdk.util.PackageUtil
import com.zenvovan.keyboard.sdk.util.PermissionUtil
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileManager private constructor(context: Context) {
    inner class GrantedTempFile(val file: File, val uri: Uri?)

    private val context = context.applicationContext
    private val tempFiles = Lists.newArrayList<GrantedTempFile>()
    private val permissionUtil = PermissionUtil.sharedInstance(context)
    private val packageUtil = PackageUtil.sharedInstance(context)

    /**
     * Reading this creates the folder with any missing parents; null means creation failed.
     */
    private val stampDownloadDir: File?
        get() {
            val dir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "${packageUtil?.getApplicationName()}/Stamp"
            )
            if (!dir.exists() && !dir.mkdirs()) {
                Logger.warn("ディレクトリ作成失敗")
                return null
            }
            return dir
        }

    private val stampCacheDir: File?
        get() {
            val dir = File(this.context?.cacheDir, "stamp")
            // mkdir makes one level only, relying on the cache directory already existing.
            if (!dir.exists() && !dir.mkdir()) {
                Logger.warn("ディレクトリ作成失敗")
                return null
            }
            return dir
        }

    /**
     * Throws when the file or package helper is null; FileProvider throws IllegalArgumentException
     * for files outside its configured paths.
     */
    fun getShareUriForFile(file: File?): Uri {
        val packageUtil = checkNotNull(packageUtil)
        checkNotNull(file)
        return FileProvider.getUriForFile(context, packageUtil.getFileProviderAuthorities()!!, file)
    }

    fun reset() {
        if (tempFiles.isEmpty()) {
            return
        }

        for (tempFile in tempFiles) {
            context?.revokeUriPermission(tempFile.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (tempFile.file.exists()) {
                tempFile.file.delete()
            }
        }
        tempFiles.clear()
    }

    /**
     * Throws SecurityException without both storage permissions; returns null if storage is
     * unmounted or the stamp folder cannot be made.
     */
    fun saveStampImage(stamp: Stamp?, data: ImageData?): File? {
        if (permissionUtil == null || !permissionUtil.isPermit(storagePermissions)) {
            throw SecurityException("Permission denied.")
        }

        val isMounted = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
        if (!isMounted) {
            return null
        }

        // Read only for this check and the folder it creates; the download targets another folder
        // below.
        if (stampDownloadDir == null) {
            return null
        }

        // Names files as a fourteen-digit local timestamp, year through second, plus the
        // extension.
        val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        val date = Date(System.currentTimeMillis())
        val uri = Uri.parse(stamp?.imageURL)
        val request = DownloadManager.Request(uri)
        val extension = data?.format?.extension
        val time = sdf.format(date)
        val downloadDir = File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            ),
            "カスタムキーボード"
        )
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        request.setTitle("ダウンロード中")
        request.setDescription("download manager")
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            "カスタムキーボード/$time$extension"
        )
        downloadDir.mkdirs()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        request.setVisibleInDownloadsUi(true)
        val downloadManager = context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
        downloadManager?.enqueue(request)
        // enqueue returns at once, so this File names where the download will land and may not
        // exist yet.
        return File(downloadDir, "$time$extension")
    }
    /**
     * Returns null if the cache folder cannot be made, the name escapes it, or writing fails,
     * removing any partial file.
     */
    fun saveTempStampImage(stamp: Stamp?, data: ImageData?): File? {
        // Make sure the dir exists.
        val cacheDir = stampCacheDir ?: return null

        // Write stamp image data to temp file.
        val filename = stamp?.id + data?.format?.extension
        // A null id or extension enters the name as the text null.
        val file = File(cacheDir, filename)
        // Refuses names with path parts: id ../x with extension .png resolves beside, not inside,
        // cacheDir.
        if (!isInsideDir(cacheDir, file)) {
            return null
        }
        if (!writeFile(file, data?.data)) {
            if (file.exists()) {
                file.delete()
            }
            return null
        }

        return file
    }

    /**
     * Records the pair so reset can revoke this grant and delete the file.
     */
    fun setTempFile(file: File, packageName: String?, uri: Uri?) {
        context?.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        tempFiles.add(GrantedTempFile(file, uri))
    }

    /**
     * Records and grants nothing; the file is deleted only when the JVM exits normally.
     */
    fun setTempFile(file: File) {
        file.deleteOnExit()
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        return try {
            // The trailing separator stops a sibling like stamp2 matching stamp; canonical paths
            // resolve .., and any error counts as outside.
            val basePath = dir.canonicalPath + File.separator
            file.canonicalPath.startsWith(basePath)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Null bytes make write throw, giving false and leaving an empty file for the caller to
     * delete.
     */
    private fun writeFile(file: File, bytes: ByteArray?): Boolean {
        return try {
            FileOutputStream(file).use { fileOutputStream -> fileOutputStream.write(bytes) }
            true
        } catch (e: Exception) {
            Logger.warn("ファイル保存完了失敗", e)
            false
        }
    }

    companion object {
        private var instance: FileManager? = null
        private val storagePermissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * Later calls ignore their context and return the first instance.
         */
        fun sharedInstance(context: Context): FileManager? {
            if (instance == null) {
                instance = FileManager(context)
            }
            return instance
        }
    }
}
