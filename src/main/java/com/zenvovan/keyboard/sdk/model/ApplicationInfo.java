/*
 * Wraps the single ApplicationInfo row: the stamp flags, the notice URLs and dates, and the stamp
 * server URLs, all read once from a positioned cursor. DatabaseManager writes these columns in
 * separate groups through its setters, so any of them can be NULL when read. hasNewNotice compares
 * the date stored by setNoticeInfo with the read date that readNewNotice copies over it.
 * isStampAvailable checks that setStampInfo has supplied the URLs it needs.
 */
package com.zenvovan.keyboard.sdk.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.zenvovan.keyboard.sdk.database.ColumnInfo;

import java.util.List;

public class ApplicationInfo {
  public static final String TABLE_NAME = "ApplicationInfo";
  private final boolean isStampSendEnabled;
  private final boolean isStampSaveEnabled;
  private final String noticeListURL;
  private final String newNoticeURL;
  private final Long noticeDate;
  private final Long noticeReadDate;
  private final String stampListURL;
  private final String stampRecommendsURL;
  private final String stampGetURL;

  public ApplicationInfo(Cursor cursor) {
    // A NULL flag, for example before setApplicationInfo has run, reads as 0 and so as false.
    this.isStampSendEnabled = cursor.getInt(cursor.getColumnIndex(Column.IS_STAMP_SEND_ENABLED.getName())) != 0;
    this.isStampSaveEnabled = cursor.getInt(cursor.getColumnIndex(Column.IS_STAMP_SAVE_ENABLED.getName())) != 0;
    this.noticeListURL = cursor.getString(cursor.getColumnIndex(Column.NOTICE_LIST_URL.getName()));
    this.newNoticeURL = cursor.getString(cursor.getColumnIndex(Column.NOTICE_URL.getName()));
    this.noticeDate = getLong(cursor, Column.NOTICE_DATE);
    this.noticeReadDate = getLong(cursor, Column.NOTICE_READ_DATE);
    this.stampListURL = cursor.getString(cursor.getColumnIndex(Column.STAMP_LIST_URL.getName()));
    this.stampRecommendsURL = cursor.getString(cursor.getColumnIndex(Column.STAMP_RECOMMENDS_URL.getName()));
    this.stampGetURL = cursor.getString(cursor.getColumnIndex(Column.STAMP_GET_URL.getName()));
  }

  /**
   * Keeps NULL apart from 0, which plain getLong would merge; hasNewNotice needs null to mean that
   * no date was stored.
   */
  private static Long getLong(Cursor cursor, ColumnInfo column) {
    int index = cursor.getColumnIndex(column.getName());
    return cursor.isNull(index) ? null : cursor.getLong(index);
  }

  public boolean isStampSendEnabled() {
    return isStampSendEnabled;
  }

  public boolean isStampSaveEnabled() {
    return isStampSaveEnabled;
  }

  public String getNoticeListURL() {
    return noticeListURL;
  }

  public String getNewNoticeURL() {
    return newNoticeURL;
  }

  /** A notice is new when its date is later than the one last read. */
  public boolean hasNewNotice() {
    // For example, a notice date of 2000 and a read date of 1000 give true. After readNewNotice
    // both are 2000, which gives false. With no date stored the result is always false; with a
    // date stored but never read it is true.
    return noticeDate != null && (noticeReadDate == null || noticeDate > noticeReadDate);
  }

  /** The stamp keyboard works once the config has given the stamp server's URLs. */
  public boolean isStampAvailable() {
    // TextUtils.isEmpty treats null and the empty string alike; the recommends URL is not
    // required.
    return !TextUtils.isEmpty(stampListURL) && !TextUtils.isEmpty(stampGetURL);
  }

  public String getStampListURL() {
    return stampListURL;
  }

  public String getStampRecommendsURL() {
    return stampRecommendsURL;
  }

  public String getStampGetURL() {
    return stampGetURL;
  }

  /**
   * IS_DEBUG is a column here but has no field; setApplicationInfo writes it.
   */
  public static List<ColumnInfo> getColumns() {
    return Lists.newArrayList(
        Column.IS_STAMP_SEND_ENABLED, Column.IS_STAMP_SAVE_ENABLED, Column.IS_DEBUG,
        Column.NOTICE_LIST_URL, Column.NOTICE_URL, Column.NOTICE_DATE, Column.NOTICE_READ_DATE,
        Column.STAMP_LIST_URL, Column.STAMP_RECOMMENDS_URL, Column.STAMP_GET_URL);
  }

  public interface Column {
    ColumnInfo IS_STAMP_SEND_ENABLED = ColumnInfo.of("is_stamp_send_enabled", ColumnInfo.Type.INTEGER, true);
    ColumnInfo IS_STAMP_SAVE_ENABLED = ColumnInfo.of("is_stamp_save_enabled", ColumnInfo.Type.INTEGER, true);
    ColumnInfo IS_DEBUG = ColumnInfo.of("is_debug", ColumnInfo.Type.INTEGER, true);
    ColumnInfo NOTICE_LIST_URL = ColumnInfo.of("notice_list_url", ColumnInfo.Type.TEXT, true);
    ColumnInfo NOTICE_URL = ColumnInfo.of("notice_url", ColumnInfo.Type.TEXT, true);
    ColumnInfo NOTICE_DATE = ColumnInfo.of("notice_date", ColumnInfo.Type.INTEGER, true);
    ColumnInfo NOTICE_READ_DATE = ColumnInfo.of("notice_read_date", ColumnInfo.Type.INTEGER, true);
    ColumnInfo STAMP_LIST_URL = ColumnInfo.of("stamp_list_url", ColumnInfo.Type.TEXT, true);
    ColumnInfo STAMP_RECOMMENDS_URL = ColumnInfo.of("stamp_recommends_url", ColumnInfo.Type.TEXT, true);
    ColumnInfo STAMP_GET_URL = ColumnInfo.of("stamp_get_url", ColumnInfo.Type.TEXT, true);
  }
}
