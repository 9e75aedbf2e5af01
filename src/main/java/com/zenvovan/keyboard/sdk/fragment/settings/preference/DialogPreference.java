/*
 * Subclass of the AndroidX DialogPreference that adds no behavior. Each of its four constructors
 * hands its arguments unchanged to the matching superclass constructor, so it can be created in
 * code or inflated from preference XML with attributes and default styles.
 */
package com.zenvovan.keyboard.sdk.fragment.settings.preference;

import android.content.Context;
import android.util.AttributeSet;

public class DialogPreference extends androidx.preference.DialogPreference {
  public DialogPreference(Context context) {
    super(context);
  }

  public DialogPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public DialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }
}
