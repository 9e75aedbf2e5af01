/*
 * A preference that stores an int through a SeekBar row showing the current value, an optional
 * unit and up to three labels. readAttributes takes the offset, maximum, start value and texts
 * from XML. The offset shifts the bar's zero-based progress into the stored range, so progress p
 * means value p + offset. onBindViewHolder pushes this state into the row's views.
 * ProgressListener updates the text while dragging and, on release, commits the value through
 * setValue, which persists it and notifies.
 */
package com.zenvovan.keyboard.sdk.fragment.settings.preference

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.zenvovan.keyboard.sdk.R

@Suppress("kotlin:S110")
class SeekbarPreference : Preference {

    /**
     * Upper bound in stored-value units; the bar's own max is this minus offset.
     */
    private var maxValue: Int = 0

    private var offset: Int = 0

    /**
     * Current value in stored units, that is, bar progress plus offset.
     */
    private var value: Int = 0

    private var unit: String? = null

    private var lowText: String? = null

    private var middleText: String? = null

    private var highText: String? = null

    /**
     * This constructor skips readAttributes, so the fields keep 0/null and the custom layout is
     * not set.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs)
    }


    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        readAttributes(context, attrs)
    }

    @SuppressLint("ResourceType")
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val custAttributes =
            context.theme
                .obtainStyledAttributes(attrs, R.styleable.SeekBarPreference, 0, 0)
        try {
            offset = custAttributes.getInt(R.styleable.SeekBarPreference_seekbar_offset, 0)
            unit = custAttributes.getString(R.styleable.SeekBarPreference_seekbar_unit)
            lowText = custAttributes.getString(R.styleable.SeekBarPreference_seekbar_low_text)
            middleText = custAttributes.getString(R.styleable.SeekBarPreference_seekbar_middle_text)
            highText = custAttributes.getString(R.styleable.SeekBarPreference_seekbar_high_text)
        } finally {
            custAttributes.recycle()
        }

        val androidAttributes = context.obtainStyledAttributes(
            attrs,
            intArrayOf(android.R.attr.max, android.R.attr.progress)
        )
        try {
            maxValue = androidAttributes.getInt(0, 0)
            // android:progress is taken in bar units and shifted by offset, while android:max is
            // kept in value units; with progress 2 and offset 1, value becomes 3.
            value = androidAttributes.getInt(1, 0) + offset
        } finally {
            androidAttributes.recycle()
        }

        // The view IDs looked up in onBindViewHolder come from this layout.
        layoutResource = R.layout.pref_seekbar
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val valueTextView = holder
            .findViewById(R.id.pref_seekbar_value) as AppCompatTextView?
        val seekbar = holder
            .findViewById(R.id.pref_seekbar_seekbar) as SeekBar?
        seekbar?.max = maxValue - offset
        seekbar?.progress = value - offset
        seekbar?.setOnSeekBarChangeListener(ProgressListener(valueTextView))

        // Shows the stored value, not the raw bar progress.
        valueTextView?.text = "$value"

        val unitTextView = holder
            .findViewById(R.id.pref_seekbar_unit) as AppCompatTextView?
        if (unit == null) {
            // GONE removes the unit view from the layout, so it takes no space.
            unitTextView?.visibility = View.GONE
        } else {
            unitTextView?.visibility = View.VISIBLE
            unitTextView?.text = unit
        }

        // A null label leaves that view's existing text as it is.
        bindText(lowText, holder, R.id.pref_seekbar_low_text)
        bindText(middleText, holder, R.id.pref_seekbar_middle_text)
        bindText(highText, holder, R.id.pref_seekbar_high_text)
    }

    override fun onGetDefaultValue(attributes: TypedArray, index: Int): Any {
        // The XML default is read as an int, or 0 when it is absent.
        return attributes.getInt(index, 0)
    }

    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        // Restoring falls back to the value from attributes when nothing is persisted; either way
        // setValue persists the result.
        setValue(
            if (restoreValue) getPersistedInt(value) else {
                defaultValue as Int
            }
        )
    }

    /**
     * Persists the value first, then notifies dependents and calls notifyChanged so the row
     * rebinds with the new value; it does not consult the change listener.
     */
    fun setValue(value: Int) {
        this.value = value
        persistInt(this.value)
        notifyDependencyChange(shouldDisableDependents())
        notifyChanged()
    }

    inner class ProgressListener(private val textView: TextView?) :
        SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Only the text follows the drag; nothing is stored until the touch ends.
            textView?.text = "${progress + offset}"
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // Stores the new value as setValue does, unless the change listener refuses it; then
            // the bar goes back to the stored value.
            if (callChangeListener((seekBar.progress + offset))) setValue(seekBar.progress + offset)
            else seekBar.progress = value - offset
        }
    }

    companion object{
        @Suppress("SameParameterValue")
        private fun bindText(text: String?, holder: PreferenceViewHolder, id: Int) {
            if (text == null) {
                return
            }

            // Returns silently when the layout has no view with this id.
            val textView = holder.findViewById(id) as AppCompatTextView? ?: return
            textView.text = text
        }
    }
}
