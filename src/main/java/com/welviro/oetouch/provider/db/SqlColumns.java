package com.welviro.oetouch.provider.db;

/**
 * Defines static helper functions to generate column definitions for {@code CREATE TABLE} statements.
 *
 */
public class SqlColumns {

    /**
     * Creates a primary key column.
     *
     * @param columnName
     *          The column name (typically {@link android.provider.BaseColumns#_ID})
     * @return
     *          the completed column specification,
     *          ie: {@code 'columnName' INTEGER PRIMARY KEY AUTOINCREMENT}
     */
    public static String primaryKey(String columnName) {
        return columnName + " INTEGER PRIMARY KEY AUTOINCREMENT";
    }

    /**
     * Creates a text column.
     *
     * @param columnName
     *            the column name
     * @return the completed column specification, ie: {@code 'columnName' TEXT}
     */
    public static String text(String columnName) {
        return columnName + " TEXT";
    }

    /**
     * Shorthand for integerColumn(columnName, true): a bare INTEGER column with no constraint, so
     * unset values stay NULL.
     */
    public static String nullableIntegerColumn(String columnName) {
        return integer(columnName, true);
    }

    /**
     * With nullAllowed false the result is e.g. "qty INTEGER NOT NULL DEFAULT 0". The default lets
     * inserts omit the column, and lets SQLite accept it in ALTER TABLE ADD COLUMN.
     */
    public static String integer(String columnName, boolean nullAllowed) {
        StringBuilder sb = new StringBuilder();
        sb.append(columnName).append(" INTEGER");
        if (!nullAllowed) {
            sb.append(" NOT NULL DEFAULT 0");
        }
        return sb.toString();
    }

    /**
     * Same rule as integerColumn, but with REAL affinity.
     */
    public static String realColumn(String columnName, boolean nullAllowed) {
        StringBuilder sb = new StringBuilder();
        sb.append(columnName).append(" REAL");
        if (!nullAllowed) {
            sb.append(" NOT NULL DEFAULT 0");
        }
        return sb.toString();
    }

    /**
     * Same rule as integerColumn, for text columns that hold amounts: "price TEXT NOT NULL DEFAULT '0'".
     */
    public static String text(String columnName, boolean nullAllowed) {
        return nullAllowed ? text(columnName) : columnName + " TEXT NOT NULL DEFAULT '0'";
    }

    /**
     * Creates a date/time column, stored as epoch milliseconds: {@code 'columnName' INTEGER}.
     */
    public static String dateTime(String columnName) {
        return columnName + " INTEGER";
    }
}
