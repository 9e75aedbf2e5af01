package com.zenvovan.keyboard.sdk.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.common.collect.Lists;
import com.zenvovan.keyboard.sdk.database.ColumnInfo;

import java.util.Calendar;
import java.util.List;

public class UserInfo {
  public static final String TABLE_NAME = "UserInfo";
  /** Lotteries a user may get in one day. */
  public static final int LOTTERY_COUNT_PER_DAY = 3;
  /** Time between two lotteries. */
  public static final long LOTTERY_INTERVAL = DateUtils.HOUR_IN_MILLIS;

  private final String userId;
  private final boolean isDoneActivateKeyboard;
  private final long loginBonusTime;
  private final long lotteryTime;
  private final int lotteryCount;

  public UserInfo(Cursor cursor) {
    this.userId = cursor.getString(cursor.getColumnIndex(Column.USER_ID.getName()));
    this.isDoneActivateKeyboard = cursor.getInt(cursor.getColumnIndex(Column.IS_DONE_ACTIVATE_KEYBOARD.getName())) != 0;
    this.loginBonusTime = cursor.getLong(cursor.getColumnIndex(Column.LOGIN_BONUS_TIME.getName()));
    this.lotteryTime = cursor.getLong(cursor.getColumnIndex(Column.LOTTERY_TIME.getName()));
    this.lotteryCount = cursor.getInt(cursor.getColumnIndex(Column.LOTTERY_COUNT.getName()));
  }

  public String getUserId() {
    return userId;
  }

  public boolean isLogin() {
    return !TextUtils.isEmpty(userId);
  }

  public boolean isDoneActivateKeyboard() {
    return isDoneActivateKeyboard;
  }

  /** The login bonus is given once a day: it is time when none was given today. */
  public boolean isLoginBonusTime() {
    return !isToday(loginBonusTime);
  }

  public boolean isLotteryTime() {
    return System.currentTimeMillis() - lotteryTime >= LOTTERY_INTERVAL;
  }

  /** Lotteries left today. */
  public int getLotteryCount() {
    return isToday(lotteryTime) ? LOTTERY_COUNT_PER_DAY - lotteryCount : LOTTERY_COUNT_PER_DAY;
  }

  /** Whether [time] falls on today's date. */
  public static boolean isToday(long time) {
    Calendar then = Calendar.getInstance();
    then.setTimeInMillis(time);
    Calendar now = Calendar.getInstance();
    return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
        && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
  }

  public static List<ColumnInfo> getColumns() {
    return Lists.newArrayList(
        Column.USER_ID, Column.IS_DONE_ACTIVATE_KEYBOARD, Column.LOGIN_BONUS_TIME,
        Column.LOTTERY_TIME, Column.LOTTERY_COUNT);
  }

  public interface Column {
    ColumnInfo USER_ID = ColumnInfo.of("user_id", ColumnInfo.Type.TEXT, true);
    ColumnInfo IS_DONE_ACTIVATE_KEYBOARD = ColumnInfo.of("is_done_activate_keyboard", ColumnInfo.Type.INTEGER, true);
    /** The last time a login bonus was given, in milliseconds; 0 = never. */
    ColumnInfo LOGIN_BONUS_TIME = ColumnInfo.of("login_bonus_time", ColumnInfo.Type.INTEGER, true);
    /** The last time a lottery was given, in milliseconds; 0 = never. */
    ColumnInfo LOTTERY_TIME = ColumnInfo.of("lottery_time", ColumnInfo.Type.INTEGER, true);
    /** Lotteries given on the day of LOTTERY_TIME. */
    ColumnInfo LOTTERY_COUNT = ColumnInfo.of("lottery_count", ColumnInfo.Type.INTEGER, true);
  }
}
