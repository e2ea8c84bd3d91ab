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
    public static String primaryKeyColumn(String columnName) {
        return columnName + " INTEGER PRIMARY KEY AUTOINCREMENT";
    }

    /**
     * Creates a text column.
     *
     * @param columnName
     *            the column name
     * @return the completed column specification, ie: {@code 'columnName' TEXT}
     */
    public static String textColumn(String columnName) {
        return columnName + " TEXT";
    }

    /**
     * Shorthand for integerColumn(columnName, true): a bare INTEGER column with no constraint, so
     * unset values stay NULL.
     */
    public static String nullableIntegerColumn(String columnName) {
        return integerColumn(columnName, true);
    }

    /**
     * With nullAllowed false the result is e.g. "qty INTEGER NOT NULL DEFAULT 0". The default lets
     * inserts omit the column, and lets SQLite accept it in ALTER TABLE ADD COLUMN.
     */
    public static String integerColumn(String columnName, boolean nullAllowed) {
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
}
