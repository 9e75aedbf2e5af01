/*
 * Renders a keyboard preview whose look comes from a Skin. The constructor maps the keyboard
 * specification to a layout for the base class, and init builds a preview skin from the initial
 * colors, font, set ids, transparency and size, falling back to a default skin. Each property
 * setter writes its value into that skin, stores it and calls invalidateSelf. invalidateSelf
 * clears the cached bitmap before redrawing so the change appears. Width follows the screen width
 * and height the input frame dimension, both 0 without resources.
 */
package com.zenvovan.keyboard.sdk.graphics

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable

import com.google.common.base.Optional
import com.zenvovan.keyboard.sdk.R
import com.zenvovan.keyboard.sdk.model.InteractiveImageSet
import com.zenvovan.keyboard.sdk.model.KeyBackgroundSet
import com.zenvovan.keyboard.sdk.mozc.keyboard.Keyboard
import com.zenvovan.keyboard.sdk.mozc.keyboard.KeyboardViewBackgroundSurface
import com.zenvovan.keyboard.sdk.mozc.preference.ClientSidePreference.KeyboardLayout
import com.zenvovan.keyboard.sdk.mozc.view.Skin
import com.zenvovan.keyboard.sdk.mozc.view.SkinType

class KeyboardPreviewDrawable(resources: Resources?, specification: Keyboard.KeyboardSpecification, initialTextColor: Int, initialLineColor: Int, initialFontFamily: String?, initialKeyBackgroundSetId: Int, initialInteractiveImageSetId: Int, initialTransparency: Int, initialFontSize: Int) : com.zenvovan.keyboard.sdk.mozc.preference.KeyboardPreviewDrawable(resources, toKeyboardLayout(specification), specification) {

	/**
	 * Backing fields start at defaults and are not filled from the constructor's initial values,
	 * which go only to the skin. A property read before any set returns its default.
	 */
	var textColor: Int = 0
		set(v) {
			skin.setTextColor(v)
			field = v
			invalidateSelf()
		}

	var lineColor: Int = 0
		set(color) {
			// Each line color change also sets the window background to transparent, so no solid
			// background is drawn behind the keys.
			skin.windowBackgroundDrawable = ColorDrawable(Color.TRANSPARENT)
			skin.setLineColor(color)
			field = color
			invalidateSelf()
		}

	var font: String? = null
		set(font) {
			skin.setTypefaceName(font)
			// Stores the skin's resulting typeface name rather than the argument, so the property
			// reflects what the skin accepted.
			field = skin.typefaceName
			invalidateSelf()
		}

	var keyBackgroundSet: KeyBackgroundSet? = null
		set(keyBackgroundType) {
			// Null falls back to the first entry of KeyBackgroundSet.set, and the field then holds
			// the set the skin uses.
			skin.keyBackgroundSet = (
				keyBackgroundType ?:
				// default keyBackgroundSet
				KeyBackgroundSet.set.get(0)
			)
			field = skin.keyBackgroundSet
			invalidateSelf()
		}

	var interactiveImageSet: InteractiveImageSet? = null
		set(imageType) {
			// Uses the same null fallback as keyBackgroundSet, taking the first
			// InteractiveImageSet.
			skin.interactiveImageSet = (
				imageType ?:
				// default interactiveImageSet
				InteractiveImageSet.set.get(0)
			)
			field = skin.interactiveImageSet
			invalidateSelf()
		}

	var fontSize: Int = 0
		set(size) {
			skin.fontSize = size
			field = size
			invalidateSelf()
		}

	/**
	 * Starts at 255, while the other numeric properties start at 0.
	 */
	var transparency: Int = 255
		set(transparency) {
			skin.transparency = transparency
			field = transparency
			invalidateSelf()
		}

	init {
		val swanSkin = SkinType.ANYTYPE.getPreviewSkin(
			resources, initialTextColor, initialLineColor, initialFontFamily,
			initialKeyBackgroundSetId, initialInteractiveImageSetId, initialTransparency, initialFontSize
		)
		// A null preview skin falls back to Skin.getFallbackInstance, so skin is assigned on both
		// paths once init ends.
		if (swanSkin != null) {
			skin = swanSkin
		} else {
			skin = Skin.getFallbackInstance()
		}
	}

	/**
	 * Draw width and intrinsic width both use the full screen width in pixels, for example 1080 on
	 * a 1080-pixel-wide display.
	 */
	override fun getDrawWidth(): Int {
		return resources?.displayMetrics?.widthPixels ?: 0
	}
	override fun getIntrinsicHeight(): Int {
		return resources?.getDimensionPixelSize(R.dimen.input_frame_height) ?: 0
	}
	override fun getIntrinsicWidth(): Int {
		return resources?.displayMetrics?.widthPixels ?: 0
	}

	/**
	 * The cache is cleared before super so the redraw that super requests rebuilds the bitmap with
	 * the updated skin.
	 */
	override fun invalidateSelf() {
		resetBitmapCache()
		super.invalidateSelf()
	}

	override fun resetBackgroundSurface(backgroundSurface: KeyboardViewBackgroundSurface, keyboard: Keyboard) {
		// Resets the surface with this keyboard, an empty set and the current skin, so the
		// background reflects the latest skin changes.
		backgroundSurface.reset(Optional.of(keyboard), emptySet(), skin)
	}

	companion object {
		/**
		 * Sits in the companion so it can run inside the superclass constructor call, before this
		 * instance exists.
		 */
		private fun toKeyboardLayout(specification: Keyboard.KeyboardSpecification): KeyboardLayout {
			// Every twelve-key variant maps to TWELVE_KEYS, the three QWERTY variants to QWERTY,
			// and GODAN_KANA to GODAN. Any other specification also falls back to TWELVE_KEYS.
			return when(specification) {
				Keyboard.KeyboardSpecification.TWELVE_KEY_TOGGLE_KANA,
				Keyboard.KeyboardSpecification.TWELVE_KEY_TOGGLE_ALPHABET,
				Keyboard.KeyboardSpecification.TWELVE_KEY_TOGGLE_QWERTY_ALPHABET,
				Keyboard.KeyboardSpecification.TWELVE_KEY_FLICK_KANA,
				Keyboard.KeyboardSpecification.TWELVE_KEY_FLICK_KANA_NO_FLICK_GUIDE,
				Keyboard.KeyboardSpecification.TWELVE_KEY_FLICK_ALPHABET,
				Keyboard.KeyboardSpecification.TWELVE_KEY_TOGGLE_FLICK_KANA,
				Keyboard.KeyboardSpecification.TWELVE_KEY_TOGGLE_FLICK_KANA_NO_FLICK_GUIDE,
				Keyboard.KeyboardSpecification.TWELVE_KEY_TOGGLE_FLICK_ALPHABET -> KeyboardLayout.TWELVE_KEYS

				Keyboard.KeyboardSpecification.QWERTY_KANA,
				Keyboard.KeyboardSpecification.QWERTY_ALPHABET,
				Keyboard.KeyboardSpecification.QWERTY_ALPHABET_NUMBER -> KeyboardLayout.QWERTY

				Keyboard.KeyboardSpecification.GODAN_KANA -> KeyboardLayout.GODAN

				else -> KeyboardLayout.TWELVE_KEYS
			}
		}

	}
}
