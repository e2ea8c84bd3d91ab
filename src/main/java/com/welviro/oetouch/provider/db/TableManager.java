package com.welviro.oetouch.provider.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * A small helper class to make table management almost painless.
 *
 */
public class TableManager {

    private final SQLiteDatabase database;

    /**
     * Contructor.
     *
     * @param database
     *      The database being managed.
     */
    public TableManager(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Creates a table with the given column specifications.
     *
     * @param tableDef
     *      A collection of column definitions, as formatted with the {@link SqlColumns}
     *      helpers.
     */
    public void createTable(String tableName, String... tableDef) {
        StringBuilder sb = new StringBuilder();

        // There is no IF NOT EXISTS, so calling this for a table that already exists throws.
        sb.append("CREATE TABLE ").append(tableName).append(" (");
        appendColumns(sb, tableDef);
        sb.append(")");

        database.execSQL(sb.toString());
    }

    /**
     * Drops a table.
     *
     * @param tableName the name of the table to drop
     */
    public void dropTable(String tableName) {
        database.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * Adds the given column to an existing table. Note that the column will be added at the end of the
     * column list; columns may not be reordered or removed.
     *
     * @param tableName the name of the table
     * @param columnData the column definition (generated with {@link SqlColumns} helpers)
     */
    public void addColumn(String tableName, String columnData) {
        database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnData);
    }

    /**
     * Each definition runs as its own ALTER TABLE. If one fails, the columns added before it
     * remain unless the caller wraps this in a transaction.
     */
    public void addColumns(String tableName, String ... columnDefs) {
        for (String def : columnDefs) {
            addColumn(tableName, def);
        }
    }

    /**
     * Commas go only between entries, e.g. {"_id INTEGER", "name TEXT"} becomes "_id INTEGER,name
     * TEXT".
     */
    private void appendColumns(StringBuilder sb, String[] tableDef) {
        boolean startWithComma = false;

        for (String s : tableDef) {
            if (startWithComma) {
                sb.append(',');
            }
            startWithComma = true;

            sb.append(s);
        }
    }

}
