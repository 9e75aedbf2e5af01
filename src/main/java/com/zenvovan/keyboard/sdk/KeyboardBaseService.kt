/*
 * Extends a Mozc-based input method service with an animation overlay, a stamp panel and point
 * rewards fetched from a server. onCreate obtains the shared DatabaseManager and an ApiClient, and
 * onCreateInputView wires the overlay layout, stamp view and stamp preview from the inflated
 * MozcView. Each time the window is shown, stored user info decides whether to request a login
 * bonus or a lottery. Those responses are MessagePack maps whose positive "get_point" value is
 * shown in a dialog. Hiding the window clears the overlay and hides the stamp panel.
 */
package com.zenvovan.keyboard.sdk

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.common.collect.Maps
import com.norbemex.sdk.AdView
import com.norbemex.sdk.db.Animation
import com.zenvovan.keyboard.sdk.database.DatabaseManager
import com.zenvovan.keyboard.sdk.keyboard.stamp.StampPreviewDialog
import com.zenvovan.keyboard.sdk.keyboard.stamp.StampView
import com.zenvovan.keyboard.sdk.mozc.MozcBaseService
import com.zenvovan.keyboard.sdk.mozc.MozcView

import org.msgpack.core.MessagePack
import org.msgpack.core.MessageUnpacker
import java.net.HttpURLConnection

abstract class KeyboardBaseService : MozcBaseService() {

    private var databaseManager: DatabaseManager? = null
    private var apiClient: ApiClient? = null
    /**
     * Stays null until onCreateInputView runs; every use goes through ?. so overlay calls made
     * earlier do nothing.
     */
    private var animationLayout: RelativeLayout? = null
    private var stampView: StampView? = null

    override fun onCreate() {
        super.onCreate()
        databaseManager = DatabaseManager.sharedInstance(this)
        apiClient = ApiClient(this)
    }

    /*
     *  入力系
     */
    override fun onCreateInputView(): View {
        // The cast requires the superclass to return a MozcView, otherwise a ClassCastException is
        // thrown.
        val view : MozcView = super.onCreateInputView() as MozcView
        animationLayout = view.findViewById(R.id.keyboard_animation_layout)
        val preview : StampPreviewDialog = view.findViewById(R.id.stamp_preview_dialog)
        // The preview is initialized before it is handed to stampView.init, which receives it as
        // its dialog.
        preview.init(this)
        stampView = view.findViewById(R.id.stamp_view)
        stampView?.init(this, preview)
        // The animation of the text typed shows in the animation layer until the window hides.
        view.adView.animationCallback = object : AdView.AnimationCallback {
            override fun onComplete(animation: Animation?) {
                // Only the first image URL is used; a null animation or an empty URL list leaves
                // the overlay unchanged.
                val url = animation?.getImageUrls()?.firstOrNull() ?: return
                setAnimationView(ImageView(this@KeyboardBaseService).also { Glide.with(it).load(url).into(it) })
            }
        }
        return view
    }

    override fun onWindowHidden() {
        // The overlay is emptied before super runs, so a shown animation never survives a hide.
        animationLayout?.let { layout ->
            if (layout.childCount > 0) layout.removeAllViews()
        }
        stampView?.hide()
        super.onWindowHidden()
    }

    override fun onWindowShown() {
        super.onWindowShown()
        // Without a database manager or stored user info, no reward request is made.
        val userInfo = databaseManager?.userInfo ?: return

        if (userInfo.isLogin) {
            // Login bonus takes priority: the lottery is only checked when it is not login bonus
            // time, so at most one request is sent per show.
            if (userInfo.isLoginBonusTime) {
                requestLoginBonus(userInfo.userId)
            } else if (userInfo.isLotteryTime) {
                requestLottery(userInfo.userId, userInfo.lotteryCount)
            }
        }
    }

    /*
     *  SDK用
     */
    fun <V : View> setAnimationView(view: V) {
        animationLayout?.let { layout ->
            if (layout.childCount > 0) layout.removeAllViews()
            // Earlier children are removed first, so the layout holds at most one animation view,
            // stretched to fill it.
            layout.addView(view, MATCH_PARENT, MATCH_PARENT)
        }
    }

    fun finishAnimation() {
        animationLayout?.let { layout ->
            if (layout.childCount > 0) layout.removeAllViews()
        }
    }

    fun showLoginBonusDialog(point: Int) {
        val id = getStringId("keyboard_sdk_get_login_bonus_text")
        // A zero id selects the built-in text; otherwise the resource is formatted with point as
        // its argument.
        val message = if (id != 0) {
            getString(id, point)
        } else {
            "ログインボーナス！\n${point}ポイント獲得しました！"
        }
        showTextDialog(message)
    }

    fun showLotteryDialog(point: Int) {
        val id = getStringId("keyboard_sdk_get_lottery_text")
        val message = if (id != 0) {
            getString(id, point)
        } else {
            "特別ボーナス！\n${point}ポイント獲得しました！"
        }
        showTextDialog(message)
    }

    /*
     *  スタンプ機能
     */
    fun showStampView() {
        // Pending input is submitted first, and the stamp check runs in the callback given to
        // submitCurrentInput.
        submitCurrentInput { checkStampAndShow(this) }
    }

    private fun checkStampAndShow(service: KeyboardBaseService) {
        val applicationInfo = service.databaseManager?.applicationInfo

        // Missing application info counts as unavailable and only shows a short toast.
        if (applicationInfo == null || !applicationInfo.isStampAvailable) {
            Toast.makeText(service.applicationContext, "現在スタンプ機能は利用できません", Toast.LENGTH_SHORT).show()
            return
        }

        service.stampView?.show()
    }

    /*
     *  API Networking
     */
    private fun requestLoginBonus(userId: String) {
        // A missing ad info, symbol or token throws from here, and the exception reaches
        // onWindowShown.
        val adInfo = databaseManager?.adInfo ?: throw IllegalStateException("OmegaKeyboardSDKを初期化してください。")
        val symbol = adInfo.symbol ?: throw IllegalStateException("OmegaKeyboardSDKのSYMBOLを入力してください。")
        val token = adInfo.token ?: throw IllegalStateException("OmegaKeyboardSDKのTOKENを入力してください")

        val param: MutableMap<String, Any> = Maps.newHashMap()
        param["s"] = symbol
        param["t"] = token
        param["v"] = apiClient?.versionName ?: ""
        param["u"] = userId

        apiClient?.connect(ApiClient.Api.LOGIN_BONUS, param){ response ->
            if (response == null || response.isFailure) return@connect
            // The bonus time is recorded on any non-failure response, before the body is checked,
            // so a 204 still counts.
            databaseManager?.updateLoginBonusTime()

            // A 204 response carries no body to parse and no points to show.
            if (response.statusCode == HttpURLConnection.HTTP_NO_CONTENT) return@connect

            try {
                val unpacker : MessageUnpacker = MessagePack.newDefaultUnpacker(response.data)
                val rootMap = unpacker.unpackValue().asMapValue().map()
                var point = 0

                // Only "get_point" is read and other keys are ignored; for {"get_point": 50} the
                // dialog shows 50, while a missing key leaves point at 0 and shows nothing.
                for((key, value) in rootMap.entries) {
                    when(key.asStringValue().asString()) {
                        "get_point" -> point = value.asIntegerValue().toInt()
                    }
                }
                unpacker.close()

                if (point <= 0) return@connect
                showLoginBonusDialog(point)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun requestLottery(userId: String, lotteryCount: Int) {
        // A count of zero or less records the lottery time without any network call.
        if (lotteryCount <= 0) {
            databaseManager?.updateLotteryTime()
            return
        }

        val adInfo = databaseManager?.adInfo ?: throw IllegalStateException("OmegaKeyboardSDKを初期化してください。")
        val symbol = adInfo.symbol ?: throw IllegalStateException("OmegaKeyboardSDKのSYMBOLを入力してください。")
        val token = adInfo.token ?: throw IllegalStateException("OmegaKeyboardSDKのTOKENを入力してください")

        val param: MutableMap<String, Any> = Maps.newHashMap()
        param["s"] = symbol
        param["t"] = token
        param["v"] = apiClient?.versionName ?: ""
        param["u"] = userId
        // The remaining lottery count is sent as "n" alongside the same credentials as the login
        // bonus.
        param["n"] = lotteryCount

        apiClient?.connect(ApiClient.Api.LOTTERY, param) { response ->
            if (response == null || response.isFailure) return@connect
            // There is no 204 check here, so every non-failure body is parsed after the lottery
            // time is recorded.
            databaseManager?.updateLotteryTime()

            try {
                val unpacker : MessageUnpacker = MessagePack.newDefaultUnpacker(response.data)
                val rootMap = unpacker.unpackValue().asMapValue().map()
                var point = 0

                for((key, value) in rootMap.entries) {
                    when(key.asStringValue().asString()) {
                        "get_point" -> point = value.asIntegerValue().toInt()
                    }
                }
                unpacker.close()

                if (point <= 0) return@connect
                showLotteryDialog(point)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
