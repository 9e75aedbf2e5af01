// Stand-in for Mozc's ViewManager: the dialogs the keyboard opens over the editor.
package com.zenvovan.keyboard.sdk.mozc

import android.content.Intent

class ViewManager(private val service: MozcBaseService) {

    /** Asks whether to open the host app, and opens it on OK. */
    fun showLaunchAppDialog() {
        val intent = service.packageManager.getLaunchIntentForPackage(service.packageName) ?: return
        service.showDialog("アプリを起動しますか？") {
            service.requestHideSelf(0)
            service.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
