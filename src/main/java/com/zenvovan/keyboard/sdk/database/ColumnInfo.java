/*
 * Describes one SQLite column by its name, type and nullability. The model classes declare their
 * columns through of(), and DatabaseManager joins each getDefinition() into its CREATE TABLE
 * statements.
 */
package com.zenvovan.keyboard.sdk.database;

public final class ColumnInfo {

  public enum Type { TEXT, INTEGER }

  private final String name;
  private final Type type;
  private final boolean nullable;

  private ColumnInfo(String name, Type type, boolean nullable) {
    this.name = name;
    this.type = type;
    this.nullable = nullable;
  }

  public static ColumnInfo of(String name, Type type, boolean nullable) {
    return new ColumnInfo(name, type, nullable);
  }

  public String getName() {
    return name;
  }

  /** The column's definition in CREATE TABLE. */
  public String getDefinition() {
    // For example, "id TEXT NOT NULL" for a non-nullable column, or just "name TEXT" for a
    // nullable one.
    return name + " " + type.name() + (nullable ? "" : " NOT NULL");
  }
}
