/*
 * Reads go through field accessors that fall back to their defaults. Writes go through the editor
 * returned by edit(), whose fields use the same keys over the same preferences file.
 */
package com.norbemex.sdk.pref;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

/** The ad SDK's preferences, in the form AndroidAnnotations generates for a @SharedPref. */
public final class AdNetworkPreferences_ extends SharedPreferencesHelper {

  public AdNetworkPreferences_(Context context) {
    // Mode 0 is Context.MODE_PRIVATE, so the file stays private to the app.
    super(context.getSharedPreferences("AdNetworkPreferences", 0));
  }

  public AdNetworkPreferencesEditor_ edit() {
    return new AdNetworkPreferencesEditor_(getSharedPreferences());
  }

  /** On by default, as the keyboard's "pref_use_animation_key" switch. */
  public BooleanPrefField isAnimationEnabled() {
    return booleanField("isAnimationEnabled", true);
  }

  public static final class AdNetworkPreferencesEditor_ extends EditorHelper<AdNetworkPreferencesEditor_> {

    AdNetworkPreferencesEditor_(SharedPreferences sharedPreferences) {
      super(sharedPreferences);
    }

    public BooleanPrefEditorField<AdNetworkPreferencesEditor_> isAnimationEnabled() {
      // This key must match the reader's key in isAnimationEnabled() above, or writes and reads
      // would use different entries.
      return booleanField("isAnimationEnabled");
    }
  }
}
