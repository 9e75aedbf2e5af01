// Stand-in for Mozc's keyboard.KeyboardFactory: builds the plain keyboard of a specification for a
// size, each row split into equal keys.
package com.zenvovan.keyboard.sdk.mozc.keyboard

import android.content.res.Resources
import android.graphics.Rect
import com.zenvovan.keyboard.sdk.R

class KeyboardFactory {

    /**
     * Builds each keyboard anew from the row strings, unlike the real factory, which reads each
     * specification's layout from an XML resource.
     */
    fun get(resources: Resources, specification: Keyboard.KeyboardSpecification, width: Int, height: Int): Keyboard {
        val rows = specification.rows
        val keys = ArrayList<Keyboard.Key>()
        rows.forEachIndexed { r, row ->
            val tokens = row.split(' ')
            tokens.forEachIndexed { c, token ->
                val bounds = Rect(width * c / tokens.size, height * r / rows.size,
                    width * (c + 1) / tokens.size, height * (r + 1) / rows.size)
                keys.add(when (token) {
                    "BACKSPACE" -> Keyboard.Key(resources.getInteger(R.integer.key_backspace), "⌫", true, bounds)
                    "ENTER" -> Keyboard.Key(resources.getInteger(R.integer.key_enter), "⏎", true, bounds)
                    "SPACE" -> Keyboard.Key(' '.code, "space", true, bounds)
                    "SYMBOL" -> Keyboard.Key(resources.getInteger(R.integer.key_symbol_punctuation), "記号", true, bounds)
                    "CHARTYPE" -> Keyboard.Key(resources.getInteger(R.integer.key_chartype), "あ/A", true, bounds)
                    else -> Keyboard.Key(token.codePointAt(0), token, false, bounds)
                })
            }
        }
        return Keyboard(width, height, keys)
    }
}
