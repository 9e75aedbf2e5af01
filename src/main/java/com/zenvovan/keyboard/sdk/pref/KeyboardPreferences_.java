/*
 * Gives typed access to the SharedPreferences file named KeyboardPreferences through three keys:
 * two int tutorial values and a boolean terms-of-use flag. Reads go through the outer class, whose
 * field methods carry defaults of 0 and false. Writes go through edit(), whose editor returns
 * itself from each field so several puts can be chained before the EditorHelper base applies them.
 */
package com.zenvovan.keyboard.sdk.pref;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

/** The SDK's preferences, in the form AndroidAnnotations generates for a @SharedPref. */
public final class KeyboardPreferences_ extends SharedPreferencesHelper {

  /**
   * The file name is fixed, so every instance reads and writes the same stored values.
   */
  public KeyboardPreferences_(Context context) {
    super(context.getSharedPreferences("KeyboardPreferences", 0));
  }

  public KeyboardPreferencesEditor_ edit() {
    return new KeyboardPreferencesEditor_(getSharedPreferences());
  }

  public IntPrefField tutorialStep() {
    return intField("tutorialStep", 0);
  }

  public IntPrefField tutorialStepDetail() {
    return intField("tutorialStepDetail", 0);
  }

  public BooleanPrefField isTermOfUseAgreed() {
    return booleanField("isTermOfUseAgreed", false);
  }

  /**
   * Its key strings must match the reader's exactly, or a write lands under a key no getter reads.
   */
  public static final class KeyboardPreferencesEditor_ extends EditorHelper<KeyboardPreferencesEditor_> {

    KeyboardPreferencesEditor_(SharedPreferences sharedPreferences) {
      super(sharedPreferences);
    }

    public IntPrefEditorField<KeyboardPreferencesEditor_> tutorialStep() {
      return intField("tutorialStep");
    }

    public IntPrefEditorField<KeyboardPreferencesEditor_> tutorialStepDetail() {
      return intField("tutorialStepDetail");
    }

    public BooleanPrefEditorField<KeyboardPreferencesEditor_> isTermOfUseAgreed() {
      return booleanField("isTermOfUseAgreed");
    }
  }
}
