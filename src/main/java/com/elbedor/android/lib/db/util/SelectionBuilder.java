/*
 * Collects a table name, an ANDed selection with its arguments, and column aliases, then hands
 * them to SQLiteDatabase for query, update or delete. Calls chain because every setter returns the
 * builder. table() must come before any of the three final calls, or they throw
 * IllegalStateException. State only accumulates, so each where() adds to what earlier calls built.
 */
package com.elbedor.android.lib.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the table, selection and projection of one SQLite statement step by step: each where clause is
 * ANDed in parentheses and its arguments collected in order; map() turns a requested column into
 * "clause AS column".
 */
public class SelectionBuilder {

    private String table = null;
    /**
     * Maps a requested column name to its full "clause AS column" projection entry; columns not in
     * the map pass through unchanged.
     */
    private final Map<String, String> projectionMap = new HashMap<String, String>();
    private final StringBuilder selection = new StringBuilder();
    private final ArrayList<String> selectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /** ANDs the given clause onto the selection; an empty clause adds nothing and must come without arguments. */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause from binding across the AND. For example,
        // where("a=? OR b=?") followed by where("c=?") gives "(a=? OR b=?) AND (c=?)", with the
        // arguments in call order.
        this.selection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    /** A requested column named fromColumn is read as toClause. */
    public SelectionBuilder map(String fromColumn, String toClause) {
        // For example, map("count", "COUNT(*)") turns a requested "count" into "COUNT(*) AS
        // count"; a second map() for the same column replaces the first.
        projectionMap.put(fromColumn, toClause + " AS " + fromColumn);
        return this;
    }

    public String getSelection() {
        return selection.toString();
    }

    public String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    private void assertTable() {
        if (table == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    private String[] mapColumns(String[] columns) {
        // A null projection stays null, so SQLite returns all columns.
        if (columns == null) {
            return null;
        }
        String[] mapped = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String target = projectionMap.get(columns[i]);
            mapped[i] = target != null ? target : columns[i];
        }
        return mapped;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return query(db, false, columns, null, null, orderBy, null);
    }

    public Cursor query(SQLiteDatabase db, boolean distinct, String[] columns, String groupBy, String having, String orderBy, String limit) {
        assertTable();
        return db.query(distinct, table, mapColumns(columns), getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        assertTable();
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        assertTable();
        return db.delete(table, getSelection(), getSelectionArgs());
    }
}
