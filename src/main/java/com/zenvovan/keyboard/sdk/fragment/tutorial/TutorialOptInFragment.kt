/*
 * Shows the terms-of-use consent step of the tutorial. onCreate loads the preferences and SDK
 * handle, and if consent is already stored it replaces this fragment with the keyboard-activation
 * step at once. Otherwise onCreateView inflates the layout, but only when the base class returns
 * no view. It then stacks a dimmed overlay, a remote promotion image and a close button on top,
 * fills the terms text with the two URLs given to newInstance, and starts the entrance animations.
 * Tapping agree stores consent and runs the same replacement, so onCreate's check skips this
 * screen on later visits.
 */
package com.zenvovan.keyboard.sdk.fragment.tutorial

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.bumptech.glide.Glide
import com.zenvovan.keyboard.sdk.KeyboardSDK
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.app.Fragment
import com.zenvovan.keyboard.sdk.pref.KeyboardPreferences_
import com.zenvovan.keyboard.sdk.util.ColorUtil

/**
 * 利用規約への同意を求めるチュートリアル画面のフラグメント
 */
class TutorialOptInFragment : Fragment() {

	/**
	 * On API 24 and above this uses the flag-taking Html.fromHtml overload, and below that the
	 * single-argument one; the lint suppression covers the version-gated call.
	 */
	@SuppressLint("NewApi")
	private fun toSpanned(s: String): Spanned {
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY)
		else
			Html.fromHtml(s)
	}
	// プロパティ宣言
	private var preferences: KeyboardPreferences_? = null
	/**
	 * Both fields are set in onCreate and stay null before it, so every use goes through safe
	 * calls and does nothing if they are missing.
	 */
	private var keyboardSdk: KeyboardSDK? = null

	/* ========================================================================
		コンパニオンオブジェクト
	======================================================================== */

	companion object {
		/**
		 * Bundle keys that onCreateView reads to fill the link placeholders in the terms body
		 * text.
		 */
		const val ARG_TERM_OF_USE_URL = "term_of_use_url"
		const val ARG_PRIVACY_POLICY_URL = "privacy_policy_url"

		/**
		 * 利用規約とプライバシーポリシーのURLを指定してインスタンスを生成します。
		 */
		fun newInstance(termOfUseUrl: String?, privacyPolicyUrl: String?): TutorialOptInFragment {
			// Either URL may be null; onCreateView then puts an empty string in place of that
			// placeholder.
			val fragment = TutorialOptInFragment()
			val args = Bundle()
			args.putString(ARG_TERM_OF_USE_URL, termOfUseUrl)
			args.putString(ARG_PRIVACY_POLICY_URL, privacyPolicyUrl)
			fragment.arguments = args
			return fragment
		}
	}

	/* ========================================================================
		標準Fragmentイベントオーバーライド
	======================================================================== */

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		setTitle("利用規約")
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// 初期化
		preferences = KeyboardPreferences_(activity)
		keyboardSdk = KeyboardSDK.sharedInstance(context)
		// すでに同意済の場合は遷移する
		val termOfUseAgreed = preferences?.isTermOfUseAgreed()?.get() == true
		// Comparing with true treats a null preferences object or an unset value as not agreed.
		// When agreed, the replacement is committed before this fragment creates any view.
		if (termOfUseAgreed) {
			showActivateKeyboardFragment()
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// super呼び出し
		var view = super.onCreateView(inflater, container, savedInstanceState)
		// Setup runs only when the base Fragment supplied no view. If it returns one, that view is
		// shown unchanged, with no listeners, text or animations attached.
		if (view == null) {


			// The root of this layout must be a RelativeLayout, because it is cast to one below to
			// host the overlay views.
			view = inflater.inflate(R.layout.fragment_tutorial_page_opt_in, container, false)

// プロモーション画像を表示するImageViewを動的に追加する

				val rootRelativeLayout = view as RelativeLayout
				// 動的にImageViewを作成
				val newImageView = ImageView(context)
				// The promotion image is centered in the root and starts GONE until all three
				// overlay views have been added.
				val params = RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
				)
				params.addRule(RelativeLayout.CENTER_IN_PARENT)
				newImageView.layoutParams = params
				newImageView.visibility = View.GONE

				// Dialogの背景領域用Viewを作成
				val dialogOverlay = View(context).apply {
						layoutParams = RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT
					)
					// Color.parseColor reads #AARRGGBB, so this is black with a partial alpha that
					// lets the screen beneath show through dimmed.
					setBackgroundColor(Color.parseColor("#99000000"))
					visibility = View.GONE
				}
				// 閉じるボタンを追加
				val dismissButton = ImageButton(context).apply {
					layoutParams = RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT
					).apply {
						addRule(RelativeLayout.ALIGN_PARENT_TOP)
						// Pins the close button to the top end corner, which moves to the left
						// under right-to-left layouts.
						addRule(RelativeLayout.ALIGN_PARENT_END)
					}
					setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
					visibility = View.GONE
					setOnClickListener {
						// Inside apply, this is the ImageButton itself, passed in the
						// dismissButton position.
						hideOverlay(newImageView, this, dialogOverlay, it)
					}
				}
				// Adding order sets stacking: later children draw above earlier ones. The overlay
				// sits under the image, the close button is on top, and all three are above the
				// layout's own children.
				rootRelativeLayout.addView(dialogOverlay) // 背景
				rootRelativeLayout.addView(newImageView) // 最前面にimage
				rootRelativeLayout.addView(dismissButton) // 閉じるボタン

				// 画像を読み込んで表示する（例: 画像URLからロード）
				Glide.with(this)
					.load("https://cdn.example/promotion_banner.png")
					.into(newImageView)
				// オーバーレイ画面を開く
				newImageView.visibility = View.VISIBLE
				// The overlay is made visible on every creation of this view, before the image has
				// loaded, so the close button can dismiss it whatever the load outcome.
				dialogOverlay.visibility = View.VISIBLE
				dismissButton.visibility = View.VISIBLE

			// 画像をクリックしたときにオーバーレイを非表示にするリスナー
			newImageView.setOnClickListener {
				// A tap on the image opens the link through an ACTION_VIEW intent, logs the tap
				// and hides all three overlay views.
				openPromotionLink(
					"https://play.google.com/store/apps/details?id=com.example.promoted",
					newImageView,
					dialogOverlay,
					dismissButton, it)
			}

			val logoImageView = view.findViewById<ImageView>(R.id.logo_image_view)
			val resName = "splash"
			// A result of 0 is treated as not found, and the logo is then left as the layout
			// defines it.
			val drawableId = getDrawableId(resName)
			if (drawableId != 0 && logoImageView != null) {
				logoImageView.setImageResource(drawableId)
			}


				// View参照
				val termBodyTextView = view.findViewById<TextView>(R.id.text_term_body)
				val termBodyResName = "keyboard_sdk_agree_body"
				// When the lookup returns 0, the text view keeps its layout text and links are not
				// enabled.
				val termBodyResId = getStringId(termBodyResName)
				if (termBodyResId != 0) {
					// テキストを取得し、リンクを組み込むようにはめ込む
					val termBodyTextSrc = getString(termBodyResId)
					val termBodyLink = arguments?.getString(ARG_TERM_OF_USE_URL) ?: ""
					// 1つ目のリンク用URL
					val termBodyLinkWithSpan = termBodyTextSrc.replace("\${URL}", termBodyLink)
					// 2つ目のリンク用URL
					val termBodyLinkWithSpan2 = termBodyLinkWithSpan.replace("\${URL2}",
						arguments?.getString(ARG_PRIVACY_POLICY_URL) ?: "")
					// Spannedに変換してセット
					val termBodySpan = toSpanned(termBodyLinkWithSpan2)
					// By now the literal ${URL} and ${URL2} markers have been replaced; the
					// backslash stops Kotlin from treating them as templates. Markup that uses
					// them therefore links to the terms and privacy URLs.
					termBodyTextView.text = termBodySpan
					// リンクがテキストに含まれている場合にリンクを有効化
					// MovementMethodをセットしないとリンククリックが無効
					termBodyTextView.movementMethod = LinkMovementMethod.getInstance()
				}
				// 次へボタン
				val nextButton = view.findViewById<AppCompatButton>(R.id.agree_button)
				val nextButtonResName = "keyboard_sdk_agree_button_text"
				val nextButtonResId = getStringId(nextButtonResName)
				// Without the named string resource, the button keeps its layout label.
				if (nextButtonResId != 0) {
					nextButton.setText(nextButtonResId)
				}
				// The lambda's view parameter shadows the outer view variable and is the clicked
				// button.
				nextButton.setOnClickListener { view: View -> onAgreeClicked(view) }
				// 次へボタンの色を変える
				ColorUtil.setupButton(nextButton, this)

				// リードログ
				keyboardSdk?.actionLog("open_tutorial_03_show_option")

				// スプラッシュ画面風のアニメーション
				val logoAlphaAnim = ObjectAnimator.ofFloat(logoImageView, View.ALPHA, 0f, 1f).setDuration(700)
				// The logo fade-in, the logo's rise from 200 px below, and the background fade-in
				// all start together and run for 700 ms; only the rise decelerates.
				logoAlphaAnim.start()
				val logoTranslationAnim = ObjectAnimator.ofFloat(logoImageView, View.TRANSLATION_Y, 200f, 0f).setDuration(700)
				logoTranslationAnim.interpolator = DecelerateInterpolator()
				logoTranslationAnim.start()
				val backgroundAlphaAnim = ObjectAnimator.ofFloat(view.findViewById<View>(R.id.background_view), View.ALPHA, 0f, 1f).setDuration(700)
				backgroundAlphaAnim.start()
				// 少し遅れてボタンを表示
				val buttonContainer = view.findViewById<View>(R.id.button_container)
				// The container is made fully transparent first so it stays hidden during the
				// delay before its own animation.
				buttonContainer.setAlpha(0f)
				val buttonAnimHandler = Handler()
				// Handler() uses the current thread's looper, here the UI thread. The button
				// animation therefore starts 350 ms after creation, halfway through the 700 ms
				// logo animations.
				buttonAnimHandler.postDelayed({ animateButtonContainer(buttonContainer) }, 350)
		}

		return view
	}

	/**
	 * プロモーション画像のオーバーレイ画面を非表示にします。
	 */
	private fun hideOverlay(newImageView: ImageView, dismissButton: ImageButton, dialogOverlay: View, view: View) {
		// GONE rather than INVISIBLE drops these views from layout and from touch handling, so the
		// content beneath becomes usable again.
		newImageView.visibility = View.GONE
		dismissButton.visibility = View.GONE
		dialogOverlay.visibility = View.GONE
	}

	/**
	 * プロモーションリンクを開き、オーバーレイ画面を非表示にします。
	 */
	private fun openPromotionLink(clickUrl: String, newImageView: ImageView, dialogOverlay: View, dismissButton: ImageButton, view: View) {
		// リンク先を開く
		startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)))
		// アクションログ
		keyboardSdk?.actionLog("poikey_promotion_first")
		// オーバーレイを非表示にする
		newImageView.visibility = View.GONE
		// Hiding happens after startActivity returns, so the overlay is already gone when the user
		// comes back to this screen.
		dialogOverlay.visibility = View.GONE
		dismissButton.visibility = View.GONE
	}

	/**
	 * 同意ボタン選択時の処理です。
	 *
	 * @param view ボタンが所属するView
	 */
	private fun onAgreeClicked(view: View) {
		// リードログ
		keyboardSdk?.actionLog("open_tutorial_06_option_agreed")
		// 同意チェックをセット
		preferences?.edit()?.isTermOfUseAgreed()?.put(true)?.apply()
		// 次画面へ遷移
		showActivateKeyboardFragment()
	}

	/**
	 * Viewの出現アニメーションを実行します。
	 *
	 * @param container 出現アニメーションを実行するView
	 */
	private fun animateButtonContainer(container: View) {
		// Fades the container in while it rises 50 px into place. Both animators run for 700 ms in
		// parallel on separate properties.
		val buttonAlphaAnim = ObjectAnimator.ofFloat(container, View.ALPHA, 0f, 1f).setDuration(700)
		buttonAlphaAnim.start()
		val buttonTranslateAnim = ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, 50f, 0f).setDuration(700)
		buttonTranslateAnim.interpolator = DecelerateInterpolator()
		buttonTranslateAnim.start()
	}

	/**
	 * 次画面へ遷移します。
	 */
	private fun showActivateKeyboardFragment() {
		// Fragmentを作成
		val activateKeyboardFragment = TutorialActivateKeyboardFragment.newInstance()
		// Runs only while attached to an activity. The new fragment replaces whatever is in
		// R.id.container and is tagged with its class name, and commit schedules the change
		// asynchronously.
		if (activity != null) {
			val transaction = activity?.supportFragmentManager?.beginTransaction()
			transaction?.replace(R.id.container, activateKeyboardFragment, activateKeyboardFragment.javaClass.name)
			transaction?.commit()
		}
	}

}
