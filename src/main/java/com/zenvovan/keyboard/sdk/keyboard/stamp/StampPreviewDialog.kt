/*
 * Shows a full-window overlay that previews one stamp image and lets the user send it to the
 * current text field, save it, retry loading or dismiss it. show stores the stamp and calls
 * loadImage, which either reuses the imageData it already holds or requests it from ApiClient. The
 * callback stores the data, then displayImage renders a GIF asynchronously or a bitmap at once,
 * and only then enables send and save. The stamp and imageData fields are shared state: hide
 * clears both, and the async callbacks compare against the current values to drop stale results.
 * Sending commits the image through the input connection when the editor accepts its MIME type and
 * otherwise launches a share intent aimed at the editor's app, so init must supply the keyboard
 * service before sending can succeed.
 */
package com.zenvovan.keyboard.sdk.keyboard.stamp

import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

import com.norbemex.sdk.util.Logger
import com.zenvovan.keyboard.sdk.KeyboardBaseService
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.database.DatabaseManager
import com.zenvovan.keyboard.sdk.model.Gif
import com.zenvovan.keyboard.sdk.model.ImageData
import com.zenvovan.keyboard.sdk.util.ImageFormat
import com.zenvovan.keyboard.sdk.widget.GifImageView

import java.io.File

/**
 * This view's visibility is the dialog's shown state: show sets VISIBLE, hide sets GONE, and
 * isShowing reads it back.
 */
class StampPreviewDialog @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Both come from sharedInstance and may be null; a null apiClient leaves loadImage with the
     * spinner showing, and a null fileManager ends save and send in their failure toasts.
     */
    private val apiClient: ApiClient?
    private val fileManager: FileManager?

    private val gifImageView: GifImageView

    private val progressBar: ProgressBar

    private val copyrightView: AppCompatTextView

    private val reloadButton: AppCompatImageView

    private val sendButton: AppCompatButton
    private val saveButton: AppCompatButton

    /**
     * スタンプ
     */
    private var stamp: Stamp? = null

    /**
     * スタンプ画像
     */
    private var imageData: ImageData? = null

    /**
     * 本体キーボードサービス
     */
    private var keyboardService: KeyboardBaseService? = null

    init {
        apiClient = ApiClient.sharedInstance(context)
        fileManager = FileManager.sharedInstance(context)

        // The !! makes construction throw if the database manager is unavailable; a null
        // applicationInfo still hides both the send and save buttons below.
        val dbManager = DatabaseManager.sharedInstance(context)!!

        val applicationInfo = dbManager.applicationInfo

        LayoutInflater.from(context).inflate(R.layout.stamp_preview_dialog, this)

        // The inner panel consumes every touch, so taps on it never reach the root click listener
        // that would hide the dialog.
        findViewById<View>(R.id.stamp_preview_dialog_view).setOnTouchListener { view, motionEvent ->
            consumeTouchEvent(view, motionEvent)
        }

        gifImageView = findViewById(R.id.stamp_preview_image_view)

        progressBar = findViewById(R.id.stamp_preview_progress_bar)

        copyrightView = findViewById(R.id.copyright_text_view)

        reloadButton = findViewById(R.id.stamp_preview_reload_button)
        reloadButton.setOnClickListener { view ->
            onReloadClick(this, view)
        }

        sendButton = findViewById(R.id.stamp_preview_send_button)
        if (applicationInfo?.isStampSendEnabled == true) {
            // Send starts disabled; displayImage enables it only once an image is on screen, and
            // hide disables it again.
            sendButton.isEnabled = false
            sendButton.setOnClickListener { view ->
                onSendClick(this, view)
            }
        } else {
            sendButton.visibility = View.GONE
        }
        saveButton = findViewById(R.id.stamp_preview_save_button)
        if (applicationInfo?.isStampSaveEnabled == true) {
            // Save follows the host's save flag, as send follows its send flag.
            saveButton.isEnabled = false
            saveButton.setOnClickListener { view ->
                onSaveClick(this, view)
            }
        } else {
            saveButton.visibility = View.GONE
        }

        findViewById<View>(R.id.stamp_preview_cancel_button).setOnClickListener { view ->
            onCancelClick(this, view)
        }

        // A tap on the root area outside the panel closes the dialog.
        setOnClickListener { view ->
            onRootClick(this, view)
        }

    }

    /**
     * Returns true for every event whatever its arguments, so the panel keeps all touches to
     * itself.
     */
    private fun consumeTouchEvent(view: View, motionEvent: MotionEvent): Boolean {
        return true
    }

    /**
     * 指定されたスタンプに対応する画像データを読み込む
     */
    private fun loadImage() {
        // With no stamp there is nothing to load, so the dialog closes itself; data already held
        // skips the network request.
        if (stamp == null) {
            hide()
            return
        }
        if (imageData != null) {
            displayImage()
            return
        }

        // Reload is hidden and the spinner shown while the request runs; onFailure swaps them
        // back.
        reloadButton.visibility = View.GONE
        progressBar.visibility = View.VISIBLE

        val callback = object : ApiClient.GetStampImageCallback {
            override fun onSuccess(stamp: Stamp, imageData: ImageData) {
                // データ取得の間に別の画像を表示しようとしているので処理をキャンセルする
                if (stamp != this@StampPreviewDialog.stamp) {
                    return
                }
                this@StampPreviewDialog.imageData = imageData

                // updateCopyright reads the current stamp, which the check above has just shown to
                // be the fetched one.
                updateCopyright()
                displayImage()
            }

            override fun onFailure(stamp: Stamp) {
                // データ取得の間に別の画像を表示しようとしているので処理をキャンセルする
                if (stamp != this@StampPreviewDialog.stamp) {
                    return
                }
                imageData = null

                reloadButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
        }

        // The !! holds because the null case returned above; with a null apiClient no request is
        // made and the spinner stays visible.
        apiClient?.getStampImage(stamp!!, callback)
    }

    /**
     * スタンプデータを保存する
     */
    private fun saveStamp() {

        val savedFile: File?
        try {
            // A SecurityException becomes a toast asking for access; a null result, including one
            // from a null fileManager, shows a save-failure toast and leaves the dialog open.
            savedFile = fileManager?.saveStampImage(stamp, imageData)
        } catch (e: SecurityException) {
            Toast.makeText(context, "スタンプ画像を保存するには、アクセスを許可してください", Toast.LENGTH_SHORT).show()
            return
        }

        if (savedFile == null) {
            Toast.makeText(context, "スタンプ画像保存失敗", Toast.LENGTH_SHORT).show()
            return
        }

        // The dialog is hidden only after a successful save.
        hide()

        Toast.makeText(context, "スタンプ画像を保存しました", Toast.LENGTH_SHORT).show()
    }

    /**
     * 画像を送信する
     */
    private fun sendStamp() {
        // Each early exit in sending shows its own numbered failure toast and keeps the dialog
        // open so the user can cancel or try again.
        val service = keyboardService
        if (service == null) {
            Toast.makeText(context, "スタンプ画像送信失敗 [001]", Toast.LENGTH_SHORT).show()
            return
        }
        val editorInfo = service.currentInputEditorInfo
        if (editorInfo == null) {
            Toast.makeText(context, "スタンプ画像送信失敗 [002]", Toast.LENGTH_SHORT).show()
            return
        }

        // EditTextが画像を受け付けている場合は、入力フィールドに直接送信する
        if (EditorInfoCompat.getContentMimeTypes(editorInfo).any {
                ClipDescription.compareMimeTypes(
                    it,
                    imageData!!.format.mimeType
                )
            }) {
            val ic = keyboardService?.currentInputConnection
            if (ic == null) {
                Toast.makeText(context, "スタンプ画像送信失敗 [003]", Toast.LENGTH_SHORT).show()
                return
            }
            // 入力フィールドに直接送信
            commitStampImage(ic, editorInfo)

            // EditTextが画像を受け付けていない場合は、共有機能で送信する
        } else {
            // An editor that declares no matching type gets the image through its app's share
            // handler.
            shareStampImage(editorInfo)
        }
    }

    /**
     * 権利表記を更新する
     */
    private fun updateCopyright() {
        val copyright = stamp?.getCopyright()
        if (TextUtils.isEmpty(copyright)) {
            copyrightView.visibility = View.GONE
        } else {
            copyrightView.visibility = View.VISIBLE
            copyrightView.text = stamp?.getCopyright()
        }
    }

    /**
     * ポップアップを隠す
     */
    fun hide() {
        // Clearing stamp and imageData makes any pending image or GIF callback see a mismatch and
        // return, so a late result cannot refill a closed dialog.
        stamp = null
        imageData = null

        visibility = View.GONE

        gifImageView.setImageBitmap(null)

        copyrightView.visibility = View.GONE
        copyrightView.text = null

        sendButton.isEnabled = false
        saveButton.isEnabled = false

        reloadButton.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    /**
     * Without a service, sendStamp stops at its first failure toast.
     */
    fun init(keyboardBaseService: KeyboardBaseService?) {
        keyboardService = keyboardBaseService
    }

    fun isShowing(): Boolean {
        return visibility == View.VISIBLE
    }

    fun setTouchableInsets(outInsets: InputMethodService.Insets, window: Window) {

        // Before the content view is laid out its width and height are 0, which gives an empty
        // touchable region.
        val view = window.findViewById<View>(android.R.id.content)
        val w = view.width
        val h = view.height

        // Marking the whole content area touchable lets taps outside the keyboard's own bounds
        // reach this overlay.
        outInsets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION
        // 画面全部をタッチイベント受け付けにする
        outInsets.touchableRegion.set(0, 0, w, h)
    }

    /**
     * ポップアップを表示する
     */
    fun show(stamp: Stamp?) {
        // Assigning the stamp first means a request still running for an earlier stamp is
        // discarded by its callback's comparison.
        this.stamp = stamp

        loadImage()

        visibility = View.VISIBLE
    }

    /**
     * 画像データを表示する
     */
    private fun displayImage() {
        // Missing data sends control back to loadImage, which fetches it.
        if (imageData == null) {
            loadImage()
            return
        }

        // GIF形式を読み込み中にする
        if (ImageFormat.GIF == imageData!!.format) {
            progressBar.visibility = View.VISIBLE
            // The callback drops its result when the dialog was hidden or the data replaced
            // meanwhile, by comparing the loaded gif with the one now held.
            imageData!!.gif?.load { gif ->
                if (imageData == null || gif != imageData!!.gif) {
                    return@load
                }

                progressBar.visibility = View.GONE

                gifImageView.setImageGif(gif)

                // Send and save become usable only once the GIF frames are ready.
                sendButton.isEnabled = true
                saveButton.isEnabled = true
            }

            // その他フォーマットの場合は非同期で読み込まれない為、すぐさま表示する
        } else {
            progressBar.visibility = View.GONE

            gifImageView.setImageBitmap(imageData?.bitmap)

            sendButton.isEnabled = true
            saveButton.isEnabled = true
        }
    }

    /**
     * スタンプ画像を入力フィールドに直接送信する
     */
    private fun commitStampImage(
        inputConnection: InputConnection,
        editorInfo: EditorInfo
    ) {
        // A temporary copy is written and exposed through a share URI, since commitContent passes
        // a content URI to the receiving app.
        val tempFile = fileManager?.saveTempStampImage(stamp, imageData)
        if (tempFile == null) {
            Logger.warn("スタンプ画像一時ファイル作成失敗")
            Toast.makeText(context, "スタンプ画像送信失敗 [004]", Toast.LENGTH_SHORT).show()
            return
        }

        val shareUri = fileManager?.getShareUriForFile(tempFile)
        // The stamp name becomes the clip label and its imageURL the link URI of the committed
        // content.
        val clipDescription = ClipDescription(
            stamp?.name,
            arrayOf(imageData?.format?.mimeType)
        )
        val inputContentInfoCompat = InputContentInfoCompat(
            shareUri!!,
            clipDescription,
            Uri.parse(stamp?.imageURL)
        )

        // API 25以上では読み取り権限を付与する
        var flags = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            flags = flags or InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION
        }

        // 権限を渡す
        fileManager?.setTempFile(tempFile, editorInfo.packageName, shareUri)

        // commitContent returns false when the editor rejects the content, and the dialog then
        // stays open.
        if (!InputConnectionCompat.commitContent(
                inputConnection,
                editorInfo,
                inputContentInfoCompat,
                flags,
                null
            )
        ) {
            Logger.warn("スタンプ画像送信失敗")
            Toast.makeText(context, "スタンプ画像送信失敗 [005]", Toast.LENGTH_SHORT).show()
            return
        }

        hide()
    }

    private fun shareStampImage(editorInfo: EditorInfo) {
        // Limiting the intent to the editor's own package makes resolveActivity return null,
        // before any file is written, when that app has no send handler for this MIME type.
        val shareIntent = Intent(Intent.ACTION_SEND)
            .setType(imageData?.format?.mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .setPackage(editorInfo.packageName)

        if (shareIntent.resolveActivity(context.packageManager) == null) {
            Logger.warn("スタンプ画像送信不可能")
            Toast.makeText(
                context,
                "この入力フィールドでは画像送信できません",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The temp file is created only after the intent is known to resolve.
        val tempFile = fileManager?.saveTempStampImage(stamp, imageData)
        if (tempFile == null) {
            Logger.warn("スタンプ画像一時ファイル作成失敗")
            Toast.makeText(context, "スタンプ画像送信失敗 [006]", Toast.LENGTH_SHORT).show()
            return
        }

        fileManager?.setTempFile(tempFile)

        val uri = fileManager?.getShareUriForFile(tempFile)

        // FLAG_GRANT_READ_URI_PERMISSION lets the target read this stream URI, and
        // FLAG_ACTIVITY_NEW_TASK is what Android requires when an activity is started from a
        // non-Activity context.
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)

        context.startActivity(shareIntent)

        hide()
    }

    /**
     * ポップアップ表示領域外をタッチした際の処理
     */
    private fun onRootClick(stampPreviewDialog: StampPreviewDialog, view: View) {
        stampPreviewDialog.hide()
    }

    private fun onSaveClick(stampPreviewDialog: StampPreviewDialog, view: View) {
        if (stampPreviewDialog.stamp == null && stampPreviewDialog.imageData != null) {
            return
        }
        stampPreviewDialog.saveStamp()
    }

    private fun onSendClick(stampPreviewDialog: StampPreviewDialog, view: View) {
        if (stampPreviewDialog.stamp == null && stampPreviewDialog.imageData != null) {
            return
        }
        stampPreviewDialog.sendStamp()
    }

    /**
     * キャンセルボタン押下時の処理
     */
    private fun onCancelClick(stampPreviewDialog: StampPreviewDialog, view: View) {
        stampPreviewDialog.hide()
    }

    /**
     * 表示再試行ボタン押下時の処理
     */
    private fun onReloadClick(stampPreviewDialog: StampPreviewDialog, view: View) {
        // Reload is visible only after onFailure cleared imageData, so this issues a fresh request
        // for the same stamp.
        stampPreviewDialog.loadImage()
    }

}
