/*
 * Row model for a one-column table holding one integer value. The constructor reads
 * send_adjust_log_open_tutorial_1 from the cursor's current row, and getColumns returns that
 * column's ColumnInfo for defining the table.
 */
package com.zenvovan.keyboard.sdk.model;

import android.database.Cursor;

import com.google.common.collect.Lists;
import com.zenvovan.keyboard.sdk.database.ColumnInfo;

import java.util.List;

public class SendAdjustLog {

  public static final String TABLE_NAME = "SendAdjustLog";

  private final Integer sendAdjustLog;

  /**
   * Cursor.getInt returns a primitive that is auto-boxed, so this Integer field is never null.
   */
  public SendAdjustLog(Cursor cursor) {
    this.sendAdjustLog = cursor
        .getInt(cursor.getColumnIndex(Column.SEND_ADJUST_LOG_OPEN_TUTORIAL_1.getName()));
  }

  public Integer getSendAdjustLog() {
    return sendAdjustLog;
  }

  public static List<ColumnInfo> getColumns() {
    return Lists.newArrayList(
        Column.SEND_ADJUST_LOG_OPEN_TUTORIAL_1);
  }

  public interface Column {

    String NAME_INTEGER_SEND_ADJUST_LOG_OPEN_TUTORIAL_1 = "send_adjust_log_open_tutorial_1";

    ColumnInfo SEND_ADJUST_LOG_OPEN_TUTORIAL_1 = ColumnInfo
        .of(NAME_INTEGER_SEND_ADJUST_LOG_OPEN_TUTORIAL_1, ColumnInfo.Type.INTEGER, true);
  }
}
