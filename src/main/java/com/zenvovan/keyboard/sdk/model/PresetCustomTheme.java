/*
 * Serializable theme description filled from JSON whose keys are short codes, such as "bg" for
 * backgroundImage. Jackson skips unknown keys instead of failing. Most fields are public; genreId,
 * type and typeface go through accessors, and getTypefaceName turns the stored typeface into a
 * font asset path.
 */
package com.zenvovan.keyboard.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class PresetCustomTheme implements Serializable {
  @JsonProperty("k")
  public String key;
  @JsonProperty("g")
  private String genreId;
  /**
   * Stays 0 when the JSON has no "t" key.
   */
  @JsonProperty("t")
  private long type;
  @JsonProperty("lc")
  public String lineColor;
  @JsonProperty("bg")
  public String backgroundImage;
  @JsonProperty("tn")
  public String thumbnailImage;
  @JsonProperty("n")
  public String name;
  @JsonProperty("tc")
  public String textColor;

  @JsonProperty("tf")
  private String typeface;

  public final String getGenreId() {
    return genreId;
  }

  public final long getType() {
    return type;
  }

  public final void setType(long value) {
    type = value;
  }

  public final void setGenreId(String genreId) {
    this.genreId = genreId;
  }

  public final String getTypeface() {
    return typeface;
  }

  /**
   * Null or empty typeface gives null; otherwise "Sans" becomes "fonts/Sans-compressed.ttf".
   */
  public final String getTypefaceName() {
    return !Strings.isNullOrEmpty(typeface) ? "fonts/"+typeface+"-compressed.ttf" : null;
  }

  public final void setTypeface(String typeface) {
    this.typeface = typeface;
  }
}
