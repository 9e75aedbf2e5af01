/*
 * Read-only row model for a one-column table that stores a date as text. The constructor copies
 * the value from the cursor's current row, and getColumns supplies the Column definitions used to
 * describe the table.
 */
package com.zenvovan.keyboard.sdk.model;

import android.database.Cursor;

import com.google.common.collect.Lists;
import com.zenvovan.keyboard.sdk.database.ColumnInfo;

import java.util.List;

public class OpenKeyboardDate {
  public static final String TABLE_NAME = "OpenKeyboardDate";
  private final String openKeyboardDate;


  /**
   * The cursor must already be positioned on a row whose result includes the open_keyboard_date
   * column, since the index is looked up by name.
   */
  public OpenKeyboardDate(Cursor cursor) {
    this.openKeyboardDate = cursor
        .getString(cursor.getColumnIndex(Column.OPEN_KEYBOARD_DATE.getName()));
  }

  public String getOpenKeyboardDate() {
    return openKeyboardDate;
  }

  public static List<ColumnInfo> getColumns() {
    return Lists.newArrayList(
        Column.OPEN_KEYBOARD_DATE);
  }

  public interface Column {

    String NAME_STRING_OPEN_KEYBOARD_DATE = "open_keyboard_date";


    ColumnInfo OPEN_KEYBOARD_DATE = ColumnInfo
        .of(NAME_STRING_OPEN_KEYBOARD_DATE, ColumnInfo.Type.TEXT, true);

  }
}
