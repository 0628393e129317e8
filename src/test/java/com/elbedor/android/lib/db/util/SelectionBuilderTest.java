/*
 * Checks SelectionBuilder against an in-memory SQLite table t holding three rows. It covers how
 * where clauses are combined with AND and bound to their arguments in order, and that empty
 * clauses add nothing. It also covers the counts returned by update and delete, mapped columns
 * read as expressions, and distinct, group by, having and limit queries.
 */
package com.elbedor.android.lib.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SelectionBuilderTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // Passing null opens a new in-memory database, so every test starts from the same three
        // rows.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table t(_id integer primary key, a text, b integer)");
        // The rows are (1, x, 1), (2, x, 2) and (3, y, 2).
        db.execSQL("insert into t values (1, 'x', 1), (2, 'x', 2), (3, 'y', 2)");
    }

    /**
     * Joins the value at the given index from every row with commas, then closes the cursor.
     */
    private static String column(Cursor c, int index) {
        StringBuilder values = new StringBuilder();
        while (c.moveToNext()) {
            values.append(values.length() > 0 ? "," : "").append(c.getString(index));
        }
        c.close();
        return values.toString();
    }

    @Test
    public void clausesAreAndedWithTheirArgumentsInOrderAndEmptyOnesAddNothing() {
        SelectionBuilder builder = new SelectionBuilder().table("t")
                .where("a=? or a=?", "x", "z").where(null, (String[]) null).where("", new String[0]).where("b=?", "2");
        assertEquals("(a=? or a=?) AND (b=?)", builder.getSelection());
        // a is x or z and b is 2: only row 2 matches.
        assertEquals("2", column(builder.query(db, new String[]{"_id"}, null), 0));

        // Sets b to 5 on the two rows where a is x, which are ids 1 and 2.
        assertEquals(2, new SelectionBuilder().table("t").where("a=?", "x").update(db, values(5)));
        // b = 5 now matches ids 1 and 2, and _id > 1 leaves only id 2 to delete, so rows 1 and 3
        // remain.
        assertEquals(1, new SelectionBuilder().table("t").where("b=?", "5").where("_id>?", "1").delete(db));
        assertEquals("1,3", column(new SelectionBuilder().table("t").query(db, new String[]{"_id"}, "_id"), 0));

        try {
            new SelectionBuilder().table("t").where(null, "1");
            fail("arguments without a clause");
        } catch (IllegalArgumentException expected) {
            // the caller's arguments would bind to nothing
        }
    }

    @Test
    public void mappedColumnsAreReadAsTheirClauseAndDistinctQueriesFold() {
        // Reading label runs the mapped expression instead. For row 1, a = x and b = 1 give "x1".
        SelectionBuilder builder = new SelectionBuilder().table("t").map("label", "coalesce(null, a || b)");
        assertEquals("x1,x2,y2", column(builder.query(db, new String[]{"_id", "label"}, "_id"), 1));
        // The distinct query folds x, x, y into x, y.
        assertEquals("x,y", column(new SelectionBuilder().table("t").query(db, true, new String[]{"a"}, null, null, "a", null), 0));
        // Grouping by a with count(*) > 1 keeps only x, which has two rows; the limit is "1".
        assertEquals("x", column(new SelectionBuilder().table("t").query(db, false, new String[]{"a"}, "a", "count(*)>1", null, "1"), 0));
    }

    private static ContentValues values(int b) {
        ContentValues cv = new ContentValues();
        cv.put("b", b);
        return cv;
    }
}
