/*
 * Shows one line of text that moves across the screen by animating its own x position. startScroll
 * begins a cycle: display slides the text in from the right screen edge, displayPause waits,
 * scroll runs the text off the left edge (only when it is wider than the screen), and endPause
 * waits before display runs again. Timer callbacks run off the UI thread and return to it with
 * post. Text from setNextText during a cycle waits in nextText until the current pass ends.
 */
package com.norbemex.sdk.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.norbemex.sdk.AdView
import kotlin.math.roundToInt
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.ceil

/**
 * 文字を横にスクロールさせるビューコンポーネントです。
 * このコンポーネントでは複数行の文字を表示できません。
 */
class ScrollTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * Read from Java as isScrolling(). It is true from startScroll until endScroll or a
     * queued-text swap, and while true a second startScroll does nothing.
     */
    @get:JvmName("isScrolling")
    var isScrolling: Boolean = false
        private set
    var alignment: AdView.Alignment = AdView.Alignment.RIGHT
    private var scrollTimer: Timer? = null
    private var animator: ObjectAnimator? = null
    private var nextText: String? = null
    /**
     * Durations are in milliseconds. displayDuration and scrollDuration set the time to travel one
     * screen width, not the total animation time.
     */
    private var displayDuration = 250
    private var displayPauseDuration = 2000
    private var scrollDuration = 3000
    private var scrollEndPauseDuration = 500
    /**
     * A numScroll of zero or less means no limit. scrollCount counts finished scroll-offs and is
     * reset by startScroll.
     */
    private var numScroll: Int = 0
    private var scrollCount: Int = 0
    private val logTag = "AdNet_ScrollTextView"

    init {
        super.setMaxLines(1)
        super.setEllipsize(null)
        // Lifts the width cap so setWidth can size the view to the whole measured text, even past
        // the screen.
        maxWidth = Int.MAX_VALUE
        setWillNotDraw(false)
    }

    fun endScroll() {
        scrollTimer?.cancel()
        scrollTimer = null
        val animator = animator
        if (animator != null && animator.isRunning) {
            // Listeners are removed first because cancel also calls onAnimationEnd, which would
            // otherwise start the next step of the cycle.
            animator.removeAllListeners()
            animator.cancel()
        }
        this.isHorizontalScrollBarEnabled = false
        isScrolling = false
    }

    /** A view taken off the window stops its cycle, and starts it again when it comes back. */
    override fun onDetachedFromWindow() {
        endScroll()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startScroll()
    }

    private fun calcScrollDuration(distance: Int, duration: Int): Int {
        // Keeps the speed at one screen width per duration. Example: screen 1080 px, duration 250
        // and distance 540 give 540 / 4.32 = 125 ms. A duration of 0 gives 0.
        return (distance / (getDisplayWidth().toFloat() / duration.toFloat())).roundToInt()
    }

    private fun calcTextDistance(): Int {
        // Measures the text plus one "A" glyph and rounds up, so the width and travel distance
        // leave that much room after the last character.
        return ceil(paint.measureText(text.toString() + "A").toDouble()).toInt()
    }

    private fun getDisplayWidth(): Int {
        return resources.displayMetrics.widthPixels
    }

    private fun display() {
        scrollTimer?.cancel()
        scrollTimer = null
        val fromX = getDisplayWidth()
        val toX: Int
        // With RIGHT, the text stops with its right edge at the screen edge when it fits (screen
        // 1080, text 400 gives 680), else at 0 so its start shows. With LEFT it always stops at 0.
        when (alignment) {
            AdView.Alignment.RIGHT -> toX =
                when {
                    calcTextDistance() > getDisplayWidth() -> 0
                    else -> getDisplayWidth() - calcTextDistance()
                }
            AdView.Alignment.LEFT -> toX = 0
        }
        val duration = calcScrollDuration(abs(toX - fromX), displayDuration)
        val current = animator
        if (current != null && current.isRunning) {
            current.cancel()
        }
        animator = ObjectAnimator.ofFloat(this, "x", fromX.toFloat(), toX.toFloat()).apply {
            interpolator = LinearInterpolator()
            this.duration = duration.toLong()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    displayPause()
                }
            })
        }
        animator?.start()
    }

    private fun displayPause() {
        val distance = calcTextDistance()
        // Stops once the set number of scrolls is done and shows any queued text, which starts a
        // new cycle through setText.
        if (numScroll > 0 && scrollCount >= numScroll) {
            endScroll()
            nextText?.let {
                setText(it)
                nextText = null
            }
            return
        }
        // Text that fits the screen never scrolls off. The cycle ends with the text resting in
        // place unless queued text replaces it.
        if (distance > getDisplayWidth()) {
            scrollTimer?.cancel()
            scrollTimer = null
            scrollTimer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        post {
                            scroll()
                        }
                    }
                }, displayPauseDuration.toLong())
            }
        } else {
            endScroll()
            if (nextText != null) {
                post {
                    setText(nextText)
                    nextText = null
                }
            }
        }
    }

    private fun endPause() {
        scrollTimer?.cancel()
        scrollTimer = null
        scrollTimer = Timer(true).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // Queued text replaces the current text instead of sliding it in again;
                    // without queued text the same text repeats from display.
                    if (null != nextText) {
                        post {
                            isScrolling = false
                            setText(nextText)
                            nextText = null
                        }
                    } else {
                        post {
                            display()
                        }
                    }
                }
            }, scrollEndPauseDuration.toLong())
        }
    }

    private fun scroll() {
        scrollTimer?.cancel()
        scrollTimer = null
        val toX = -calcTextDistance()
        val fromX: Int
        when (alignment) {
            AdView.Alignment.RIGHT -> fromX =
                when {
                    calcTextDistance() > getDisplayWidth() -> 0
                    else -> getDisplayWidth() - calcTextDistance()
                }
            AdView.Alignment.LEFT -> fromX = 0
        }
        val duration = calcScrollDuration(abs(toX - fromX), scrollDuration)
        val current = animator
        if (current != null && current.isRunning) {
            current.cancel()
        }
        animator = ObjectAnimator.ofFloat(this, "x", fromX.toFloat(), toX.toFloat()).apply {
            this.duration = duration.toLong()
            interpolator = LinearInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Only a pass with no text waiting counts toward numScroll. Waiting text is
                    // swapped in at once, with isScrolling cleared so setText starts a fresh
                    // cycle.
                    if (nextText == null) {
                        scrollCount++
                        post {
                            endPause()
                        }
                    } else {
                        post {
                            isScrolling = false
                            setText(nextText)
                            nextText = null
                        }
                    }
                }
            })
        }
        animator?.start()
    }

    /**
     * Clears the flag first, so the setText that follows skips endScroll, and startScroll returns
     * on the empty text.
     */
    fun resetText() {
        isScrolling = false
        nextText = null
        setText("")
    }

    fun setDisplayDuration(duration: Int) {
        // Negative values become 0.
        displayDuration = when (duration < 0) {
            true -> 0
            else -> duration
        }
    }

    fun setDisplayPauseDuration(duration: Int) {
        displayPauseDuration = when (duration < 0) {
            true -> 0
            else -> duration
        }
    }

    override fun setEllipsize(where: TextUtils.TruncateAt) {
        super.setEllipsize(where)
    }

    override fun setMaxLines(maxlines: Int) {
        super.setMaxLines(maxlines)
    }

    /**
     * Empty text clears the view. Other text waits while a cycle runs, or is shown and started at
     * once.
     */
    fun setNextText(text: String?) {
        if (TextUtils.isEmpty(text)) {
            resetText()
        } else if (isScrolling) {
            // 現在流れている文字がある時は流れ終わったあとのために後ろに白い空白をつける。
            nextText = "$text "
        } else {
            setText("$text ")
        }
    }

    fun setNumScroll(numScroll: Int) {
        this.numScroll = numScroll
    }

    fun setScrollDuration(duration: Int) {
        scrollDuration = when (duration < 0) {
            true -> 0
            else -> duration
        }
    }

    fun setScrollEndPauseDuration(duration: Int) {
        scrollEndPauseDuration = when (duration < 0) {
            true -> 0
            else -> duration
        }
    }

    /**
     * Every text change resizes the view to the measured text and restarts the cycle from display.
     * startScroll ignores empty text.
     */
    override fun setText(text: CharSequence, type: TextView.BufferType) {
        super.setText(text, type)
        setWidth(calcTextDistance())
        if (isScrolling) {
            endScroll()
        }
        startScroll()
    }

    fun startScroll() {
        if (isScrolling || TextUtils.isEmpty(text)) {
            return
        }
        scrollCount = 0
        // Lets the single line lay out past the view's edge instead of wrapping.
        setHorizontallyScrolling(true)
        isScrolling = true
        display()
    }
}
