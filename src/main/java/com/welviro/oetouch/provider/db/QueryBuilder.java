/*
 * Collects a table and a selection through chained setters, then runs one SQLiteDatabase query,
 * delete or update with them; nothing is cleared after a run, so the same builder repeats its
 * selection on the next call.
 */
package com.welviro.oetouch.provider.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the table and selection of one provider call and runs it as a query, delete or update.
 */
public class QueryBuilder {
    private String table;
    private String selection;
    private String[] selectionArgs;

    public QueryBuilder setTable(String table) {
        this.table = table;
        return this;
    }

    /**
     * Without this call the selection stays null and matches every row of the table.
     */
    public QueryBuilder where(String selection, String[] selectionArgs) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String sortOrder) {
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public int delete(SQLiteDatabase db) {
        // With a null selection every row in the table is removed.
        return db.delete(table, selection, selectionArgs);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, selection, selectionArgs);
    }
}
