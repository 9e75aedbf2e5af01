// Stand-in for Mozc's SessionExecutor, without a conversion engine:
// it keeps the composing text, offers it with the learned words it starts as candidates, learns
// each submitted text as user history and prediction, and keeps these and the generic storages
// (symbol, emoticon and emoji history) in SharedPreferences. Callbacks run at once.
package com.zenvovan.keyboard.sdk.mozc.session

import android.content.Context
import com.google.common.base.Optional
import com.zenvovan.keyboard.sdk.mozc.KeycodeConverter
import com.zenvovan.keyboard.sdk.mozc.protobuf.ProtoCandidates
import com.zenvovan.keyboard.sdk.mozc.protobuf.ProtoCommands

class SessionExecutor private constructor(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("mozc_session", Context.MODE_PRIVATE)
    private val composing = StringBuilder()

    interface EvaluationCallback {
        fun onCompleted(commandOptional: Optional<ProtoCommands.Command>?, keyEventOptional: Optional<KeycodeConverter.KeyEventInterface>?)
    }

    /**
     * touchEventList is ignored here, while Mozc sends the touch events to its engine along with
     * the key.
     */
    fun sendKey(mozcKeyEvent: ProtoCommands.KeyEvent, triggeringKeyEvent: KeycodeConverter.KeyEventInterface?, touchEventList: List<ProtoCommands.Input.TouchEvent>?, callback: EvaluationCallback?) {
        when {
            !mozcKeyEvent.hasSpecialKey() -> composing.appendCodePoint(mozcKeyEvent.keyCode)
            mozcKeyEvent.specialKey == ProtoCommands.KeyEvent.SpecialKey.ENTER -> return submit(callback)
            // Every special key other than ENTER deletes the last code point here, and does
            // nothing when the composing text is empty. Mozc's engine gives keys such as SPACE and
            // the arrows their own meaning, converting the text or moving the cursor.
            composing.isNotEmpty() -> composing.setLength(composing.offsetByCodePoints(composing.length, -1))
        }
        val text = composing.toString()
        val candidates = if (text.isEmpty()) null else ProtoCandidates.CandidateList(
            (listOf(text) + words(USER_PREDICTION).filter { it.startsWith(text) && it != text }.sorted()).map { ProtoCandidates.CandidateWord(it) }
        )
        callback?.onCompleted(Optional.of(ProtoCommands.Command(ProtoCommands.Output(candidates))), Optional.fromNullable(triggeringKeyEvent))
    }

    /** Commits the composing text. */
    fun submit(callback: EvaluationCallback?) {
        if (composing.isNotEmpty()) {
            val text = composing.toString()
            preferences.edit().putStringSet(USER_HISTORY, words(USER_HISTORY) + text).putStringSet(USER_PREDICTION, words(USER_PREDICTION) + text).apply()
            composing.setLength(0)
        }
        callback?.onCompleted(Optional.of(ProtoCommands.Command(ProtoCommands.Output(null))), Optional.absent())
    }

    fun resetContext() {
        composing.setLength(0)
    }

    fun clearUserHistory() {
        preferences.edit().remove(USER_HISTORY).apply()
    }

    fun clearUserPrediction() {
        preferences.edit().remove(USER_PREDICTION).apply()
    }

    fun clearStorage(storageType: ProtoCommands.GenericStorageEntry.StorageType) {
        preferences.edit().remove(storageType.name).apply()
    }

    private fun words(key: String): Set<String> = preferences.getStringSet(key, null) ?: emptySet()

    companion object {
        private const val USER_HISTORY = "user_history"
        private const val USER_PREDICTION = "user_prediction"
        private var instance: SessionExecutor? = null

        @JvmStatic
        fun createInstance(context: Context): SessionExecutor = SessionExecutor(context)

        @JvmStatic
        fun getInstanceInitializedIfNecessary(factory: SessionHandlerFactory, context: Context?): SessionExecutor =
            instance ?: SessionExecutor(checkNotNull(factory.context ?: context)).also { instance = it }
    }
}
