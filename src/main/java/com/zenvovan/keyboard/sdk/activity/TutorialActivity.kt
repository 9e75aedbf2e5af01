/*
 * Shows the tutorial and chooses its first page from the intent. With a terms-of-use URL it shows
 * the opt-in page with that URL and the privacy policy URL. Without one it goes straight to the
 * keyboard activation page. The result is marked cancelled first. Window focus changes are
 * forwarded to the activation page when it is present, found by its class-name tag.
 */
package com.zenvovan.keyboard.sdk.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.common.base.Strings
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.app.Activity
import com.zenvovan.keyboard.sdk.fragment.tutorial.TutorialActivateKeyboardFragment
import com.zenvovan.keyboard.sdk.fragment.tutorial.TutorialOptInFragment

/**
 * チュートリアルアクティビティ
 */
class TutorialActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        setResult(RESULT_CANCELED)
        val transaction = supportFragmentManager.beginTransaction()
        val termOfUseUrl = intent.getStringExtra("term_of_use_url")
        // Only used when a terms URL exists, and it may itself be null.
        val privacyPolicyUrl = intent.getStringExtra("privacy_policy_url")
        // A missing extra and an empty one both take this branch.
        if(Strings.isNullOrEmpty(termOfUseUrl)) {
            // 利用規約のアドレスが渡されない場合は、キーボードをアクティベートする画面だけ表示
            val activateFrag: Fragment = TutorialActivateKeyboardFragment.newInstance()
            transaction.replace(R.id.container, activateFrag, activateFrag.javaClass.getName())
        } else {
            // 渡されている場合は、オプトイン確認の画面を表示
            val optInFrag = TutorialOptInFragment.newInstance(termOfUseUrl, privacyPolicyUrl)
            transaction.replace(R.id.container, optInFrag, optInFrag.javaClass.getName())
        }
        transaction.commit()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The lookup relies on the tag set in onCreate being the class name. While the opt-in page
        // is showing nothing matches, so nothing is forwarded.
        val fragment = supportFragmentManager.findFragmentByTag(TutorialActivateKeyboardFragment::class.java.name)
        if(fragment is TutorialActivateKeyboardFragment) {
            fragment.onWindowFocusChanged()
        }
    }
}
