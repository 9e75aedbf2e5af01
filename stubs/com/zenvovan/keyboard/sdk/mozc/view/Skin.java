// Stand-in for Mozc's view.Skin: the colours, drawables and sizes the keyboard views draw with,
// as public fields (as in Mozc), plus the custom-theme values the SDK sets.
package com.zenvovan.keyboard.sdk.mozc.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.zenvovan.keyboard.sdk.model.InteractiveImageSet;
import com.zenvovan.keyboard.sdk.model.KeyBackgroundSet;

public class Skin {
  public int keyIconMainColor = Color.BLACK;
  public int customThemeLineColor = Color.GRAY;
  public Drawable windowBackgroundDrawable = new ColorDrawable(Color.LTGRAY);
  public Drawable symbolMajorCategoryBackgroundDrawable = new ColorDrawable(Color.LTGRAY);
  public float symbolMajorButtonPaddingDimension = 4f;
  public float symbolMajorButtonRoundDimension = 8f;
  public int symbolPressedFunctionKeyTopColor = Color.GRAY;
  public int symbolPressedFunctionKeyBottomColor = Color.DKGRAY;
  public int symbolPressedFunctionKeyHighlightColor = Color.LTGRAY;
  public int symbolPressedFunctionKeyShadowColor = Color.BLACK;
  public int symbolReleasedFunctionKeyTopColor = Color.WHITE;
  public int symbolReleasedFunctionKeyBottomColor = Color.LTGRAY;
  public int symbolReleasedFunctionKeyHighlightColor = Color.WHITE;
  public int symbolReleasedFunctionKeyShadowColor = Color.GRAY;
  public KeyBackgroundSet keyBackgroundSet;
  public InteractiveImageSet interactiveImageSet;
  /** Label size in percent of the default. */
  public int fontSize = 100;
  /** Alpha (0-255) of the key backgrounds. */
  public int transparency = 255;
  private String typefaceName;

  public static Skin getFallbackInstance() {
    return new Skin();
  }

  public void setTextColor(int color) {
    keyIconMainColor = color;
  }

  public void setLineColor(int color) {
    customThemeLineColor = color;
  }

  public void setTypefaceName(String name) {
    typefaceName = name;
  }

  public String getTypefaceName() {
    return typefaceName;
  }
}
