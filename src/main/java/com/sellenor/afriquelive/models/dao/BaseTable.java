/*
 * Builds storm table helpers from a table name and "name TYPE" strings. The constructor derives
 * the column list, createSql joins the strings into CREATE TABLE, and the row-value methods walk
 * that list in the same order. Subclasses supply newEntity and the id accessors, and override read
 * and write to move fields. Both default values and filters are worked out by writing entities
 * through getEditableValues.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;

/**
 * Shared work of the hand-written storm tables (storm's generator is not used): each table is
 * named after its entity and has an "_id" key followed by the given "name TYPE" columns, named
 * after the entity's fields.
 */
public abstract class BaseTable<T> extends TableHelper<T> {

    /** A column whose toString() is its SQL name, as storm's queries expect. */
    public static class Col implements TableHelper.Column {

        private final String mName;

        Col(String name) {
            mName = name;
        }

        @Override
        public String asc() {
            return mName + " ASC";
        }

        @Override
        public String desc() {
            return mName + " DESC";
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    public static final String ID = "_id";

    private final String mTableName;
    private final String[] mDefs;
    private final Col[] mCols;

    protected BaseTable(String tableName, String... defs) {
        mTableName = tableName;
        mDefs = defs;
        // Slot 0 always holds _id, so the array is one longer than defs and index i+1 holds
        // defs[i].
        mCols = new Col[defs.length + 1];
        mCols[0] = new Col(ID);
        for (int i = 0; i < defs.length; i++) {
            // The column name is the text before the first space: "title TEXT" gives title, and a
            // def without a space is used whole.
            mCols[i + 1] = new Col(defs[i].split(" ")[0]);
        }
    }

    protected abstract T newEntity();

    /** Copies the non-id columns of the cursor's row into the entity. */
    protected void read(T obj, Cursor c) {
    }

    /** Puts the entity's non-id fields under their column names. */
    protected void write(T obj, ContentValues cv) {
    }

    @Override
    public Column[] getColumns() {
        return mCols;
    }

    @Override
    public String getTableName() {
        return mTableName;
    }

    @Override
    public Column getIdCol() {
        return mCols[0];
    }

    @Override
    protected String createSql() {
        // Each def is appended verbatim, so its type and constraints reach SQLite as written. Defs
        // {"title TEXT"} on table Feed give CREATE TABLE IF NOT EXISTS Feed(_id INTEGER PRIMARY
        // KEY AUTOINCREMENT, title TEXT).
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + mTableName
                + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String def : mDefs) {
            sql.append(", ").append(def);
        }
        return sql.append(")").toString();
    }

    @Override
    protected String dropSql() {
        return "DROP TABLE IF EXISTS " + mTableName;
    }

    @Override
    protected String upgradeSql(int oldVersion, int newVersion) {
        // Reruns the create statement, which IF NOT EXISTS turns into a no-op for an existing
        // table, so defs added later are not added as columns there.
        return createSql();
    }

    @Override
    public String[] getRowValues(Cursor c) {
        String[] values = new String[mCols.length];
        for (int i = 0; i < mCols.length; i++) {
            // A column the cursor lacks gets index -1 and yields null instead of being read.
            int idx = c.getColumnIndex(mCols[i].toString());
            values[i] = idx < 0 ? null : getStringOrNull(c, idx);
        }
        return values;
    }

    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
        for (int i = 0; i < mCols.length; i++) {
            int idx = insHelper.getColumnIndex(mCols[i].toString());
            if (rowValues[i] == null) {
                insHelper.bindNull(idx);
            } else {
                insHelper.bind(idx, rowValues[i]);
            }
        }
    }

    @Override
    public String[] getDefaultValues() {
        // Defaults are whatever write puts for a new entity; columns it does not put read back as
        // null through getAsString.
        ContentValues cv = getEditableValues(newEntity());
        String[] values = new String[mCols.length];
        for (int i = 0; i < mCols.length; i++) {
            values[i] = cv.getAsString(mCols[i].toString());
        }
        return values;
    }

    @Override
    public ContentValues getEditableValues(T obj) {
        ContentValues cv = new ContentValues();
        cv.put(ID, getId(obj));
        write(obj, cv);
        return cv;
    }

    @Override
    public T newInstance(Cursor c) {
        T obj = newEntity();
        // The cursor must include _id; the id is set before read fills the remaining fields.
        setId(obj, c.getLong(c.getColumnIndex(ID)));
        read(obj, c);
        return obj;
    }

    /** Filters on every field whose value differs from a new entity's. */
    @Override
    public Query<T> buildFilter(Query<T> filter, T obj) {
        ContentValues cv = getEditableValues(obj);
        ContentValues defaults = getEditableValues(newEntity());
        // A column enters the filter only when it is non-null and differs from a new entity's
        // value, so a field set to its default, such as 0 or false, is never filtered on. A stored
        // entity's nonzero _id adds an id match.
        for (Col col : mCols) {
            Object value = cv.get(col.toString());
            if (value != null && !value.equals(defaults.get(col.toString()))) {
                filter = filter.eq(col, cv.getAsString(col.toString()));
            }
        }
        return filter;
    }

    protected String getString(Cursor c, String col) {
        return getStringOrNull(c, c.getColumnIndex(col));
    }

    protected long getLong(Cursor c, String col) {
        Long value = getLongOrNull(c, c.getColumnIndex(col));
        // A null column reads as 0, so null and zero look the same to callers.
        return value == null ? 0 : value;
    }
}
