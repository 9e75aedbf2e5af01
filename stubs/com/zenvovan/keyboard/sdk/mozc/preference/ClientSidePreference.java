// Stand-in for Mozc's ClientSidePreference: the keyboard
// settings of one orientation, read from the SharedPreferences the settings screens write.
package com.zenvovan.keyboard.sdk.mozc.preference;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Carries only these six settings; the real class also holds others, such as the haptic and sound
 * feedback settings.
 */
public class ClientSidePreference {

  public enum KeyboardLayout { TWELVE_KEYS, QWERTY, GODAN }

  public enum InputStyle { TOGGLE, FLICK, TOGGLE_FLICK }

  private final KeyboardLayout keyboardLayout;
  private final InputStyle inputStyle;
  private final boolean qwertyLayoutForAlphabet;
  private final int flickSensitivity;
  private final int keyboardHeightRatio;
  private final boolean popupFeedbackEnabled;

  /** Landscape reads the landscape keys unless the portrait settings are used for landscape. */
  public ClientSidePreference(SharedPreferences sharedPreferences, Resources resources, int orientation) {
    String prefix =
        orientation == Configuration.ORIENTATION_LANDSCAPE
                && !sharedPreferences.getBoolean("pref_use_portrait_keyboard_settings_for_landscape_key", true)
            ? "pref_landscape_" : "pref_portrait_";
    keyboardLayout = PreferenceUtil.getEnum(sharedPreferences, prefix + "keyboard_layout_key",
        KeyboardLayout.class, KeyboardLayout.TWELVE_KEYS, KeyboardLayout.GODAN);
    inputStyle = PreferenceUtil.getEnum(sharedPreferences, prefix + "input_style_key",
        InputStyle.class, InputStyle.TOGGLE_FLICK, InputStyle.TOGGLE_FLICK);
    qwertyLayoutForAlphabet = sharedPreferences.getBoolean(prefix + "qwerty_layout_for_alphabet_key", false);
    flickSensitivity = sharedPreferences.getInt(prefix + "flick_sensitivity_key", 0);
    keyboardHeightRatio = sharedPreferences.getInt(prefix + "keyboard_height_ratio_key", 100);
    popupFeedbackEnabled = sharedPreferences.getBoolean("pref_popup_feedback_key", true);
  }

  public KeyboardLayout getKeyboardLayout() {
    return keyboardLayout;
  }

  public InputStyle getInputStyle() {
    return inputStyle;
  }

  public boolean isQwertyLayoutForAlphabet() {
    return qwertyLayoutForAlphabet;
  }

  public int getFlickSensitivity() {
    return flickSensitivity;
  }

  /** In percent of the standard keyboard height. */
  public int getKeyboardHeightRatio() {
    return keyboardHeightRatio;
  }

  public boolean isPopupFeedbackEnabled() {
    return popupFeedbackEnabled;
  }
}
