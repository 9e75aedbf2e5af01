/*
 * Maps the single row of the AdInfo table to a read-only object. The constructor reads only
 * symbol, token, the two URLs and the debug flag from a cursor already on that row. The Column
 * constants and getColumns describe the full table that DatabaseManager creates and writes.
 * Columns with no getter here, such as the rates and unit ids, are written by DatabaseManager but
 * not read through this class.
 */
package com.zenvovan.keyboard.sdk.model;

import android.database.Cursor;

import com.google.common.collect.Lists;
import com.zenvovan.keyboard.sdk.database.ColumnInfo;

import java.util.List;

public class AdInfo {
  public static final String TABLE_NAME = "AdInfo";
  private final String symbol;
  private final String token;
  private final String termOfUseURL;
  private final String privacyPolicyURL;
  private final boolean isDebug;

  /**
   * The cursor must already be on a row. getColumnIndex gives -1 for a missing column, so each
   * column read here must also appear in getColumns.
   */
  public AdInfo(Cursor cursor) {
    this.symbol = cursor.getString(cursor.getColumnIndex(Column.SYMBOL.getName()));
    this.token = cursor.getString(cursor.getColumnIndex(Column.TOKEN.getName()));
    this.termOfUseURL = cursor.getString(cursor.getColumnIndex(Column.TERM_OF_USE_URL.getName()));
    this.privacyPolicyURL = cursor.getString(cursor.getColumnIndex(Column.PRIVACY_POLICY_URL.getName()));
    // Stored as 1 or 0; a NULL reads as 0 and so as false.
    this.isDebug = cursor.getInt(cursor.getColumnIndex(Column.IS_DEBUG.getName())) != 0;
  }

  public String getSymbol() {
    return symbol;
  }

  public String getToken() {
    return token;
  }

  public String getTermOfUseURL() {
    return termOfUseURL;
  }

  public String getPrivacyPolicyURL() {
    return privacyPolicyURL;
  }

  public boolean isDebug() {
    return isDebug;
  }

  /**
   * This order is the column order of CREATE TABLE. Every column is nullable, so a row inserted by
   * setAdRate alone is valid.
   */
  public static List<ColumnInfo> getColumns() {
    return Lists.newArrayList(
        Column.SYMBOL, Column.TOKEN, Column.MEDIA_ID, Column.ZONE_ID, Column.SDK_KEY, Column.UNIT_ID,
        Column.Y_UNIT_ID, Column.TERM_OF_USE_URL, Column.PRIVACY_POLICY_URL,
        Column.IS_SERVER_PRESET_CUSTOM_THEME_USED, Column.IS_DEBUG, Column.MAIO_RATE,
        Column.APPLOVIN_RATE);
  }

  public interface Column {
    ColumnInfo SYMBOL = ColumnInfo.of("symbol", ColumnInfo.Type.TEXT, true);
    ColumnInfo TOKEN = ColumnInfo.of("token", ColumnInfo.Type.TEXT, true);
    ColumnInfo MEDIA_ID = ColumnInfo.of("media_id", ColumnInfo.Type.TEXT, true);
    ColumnInfo ZONE_ID = ColumnInfo.of("zone_id", ColumnInfo.Type.TEXT, true);
    ColumnInfo SDK_KEY = ColumnInfo.of("sdk_key", ColumnInfo.Type.TEXT, true);
    ColumnInfo UNIT_ID = ColumnInfo.of("unit_id", ColumnInfo.Type.TEXT, true);
    ColumnInfo Y_UNIT_ID = ColumnInfo.of("y_unit_id", ColumnInfo.Type.TEXT, true);
    ColumnInfo TERM_OF_USE_URL = ColumnInfo.of("term_of_use_url", ColumnInfo.Type.TEXT, true);
    ColumnInfo PRIVACY_POLICY_URL = ColumnInfo.of("privacy_policy_url", ColumnInfo.Type.TEXT, true);
    ColumnInfo IS_SERVER_PRESET_CUSTOM_THEME_USED =
        ColumnInfo.of("is_server_preset_custom_theme_used", ColumnInfo.Type.INTEGER, true);
    ColumnInfo IS_DEBUG = ColumnInfo.of("is_debug", ColumnInfo.Type.INTEGER, true);
    ColumnInfo MAIO_RATE = ColumnInfo.of("maio_rate", ColumnInfo.Type.INTEGER, true);
    ColumnInfo APPLOVIN_RATE = ColumnInfo.of("applovin_rate", ColumnInfo.Type.INTEGER, true);
  }
}
