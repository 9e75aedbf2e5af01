/*
 * Reduces an animation search result to one animation: passes the first item to the callback, or
 * null when the list is empty.
 */
package com.norbemex.sdk

import com.norbemex.sdk.db.Animation
import com.norbemex.sdk.manipulator.AnimationManipulator

class AnimationCallbackAdapter(private val callback: AdView.AnimationCallback) : AnimationManipulator.FindCallback {
    override fun onComplete(animations: List<Animation>) {
        if (animations.isEmpty()) {
            callback.onComplete(null)
            return
        }
        callback.onComplete(animations[0])
    }
}
