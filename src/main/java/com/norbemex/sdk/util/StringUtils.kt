package com.norbemex.sdk.util

import java.text.Normalizer

object StringUtils {

    /**
     * Width and compatibility forms folded (NFKC) and outer spaces trimmed; blank text gives null.
     */
    fun normalizeSuggest(text: String?): String? {
        val normalized = Normalizer.normalize(text ?: return null, Normalizer.Form.NFKC).trim()
        return if (normalized.isEmpty()) null else normalized
    }

    /**
     * The form stored in normalized_keyword: NFKC, lower case, katakana as hiragana, no spaces.
     */
    fun normalizeSuggestForMatching(text: String): String {
        val sb = StringBuilder()
        for (c in Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase()) {
            when {
                c.isWhitespace() -> {}
                c in '\u30A1'..'\u30F6' -> sb.append(c - 0x60)
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
