package com.zenvovan.keyboard.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A genre of preset themes as the server sends it, e.g.
 * {"n": "ダイナミック", "ts": [{"k": ..., "n": ..., "bg": ..., ...}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PresetCustomThemeGenre {
  @JsonProperty("n")
  public String name;
  @JsonProperty("ts")
  public List<PresetCustomTheme> presetCustomThemes;
}
