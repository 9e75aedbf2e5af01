// Stand-in for Mozc's UserDictionaryToolActivity (the user dictionary editor): a list of
// reading/word entries kept in SharedPreferences and a form that adds one; no dictionary engine.
package com.zenvovan.keyboard.sdk.mozc.userdictionary

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.zenvovan.keyboard.sdk.R

/**
 * Each entry is saved only as a reading, a tab and a word, and the list can only grow. Mozc's tool
 * also keeps a part of speech and a comment for each entry, and can edit and delete entries.
 */
open class UserDictionaryToolActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.pref_dictionary_user_dictionary_tool_title)
        val preferences = getSharedPreferences("user_dictionary", MODE_PRIVATE)
        val entries = preferences.getStringSet("entries", null).orEmpty().sorted().toMutableList()
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, entries)
        val reading = EditText(this).apply { setHint(R.string.user_dictionary_tool_reading) }
        val word = EditText(this).apply { setHint(R.string.user_dictionary_tool_word) }
        val add = Button(this).apply { setText(R.string.user_dictionary_tool_add) }
        add.setOnClickListener {
            if (reading.text.isBlank() || word.text.isBlank()) return@setOnClickListener
            adapter.add("${reading.text}\t${word.text}")
            preferences.edit().putStringSet("entries", entries.toSet()).apply()
            reading.text.clear()
            word.text.clear()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(reading)
            addView(word)
            addView(add)
            addView(ListView(context).apply { this.adapter = adapter })
        })
    }
}
