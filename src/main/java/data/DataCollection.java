/*
 * Wraps one SQLite table in the shared static database. Rows go in and out as Records, which are
 * maps from column names to string values. update inserts a row or replaces the existing one, and
 * getAllRecords reads every row back in id order. The database must be opened before fromSqLite is
 * called.
 */
package data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One SQLite table whose rows are keyed by an integer id column.
 */
public class DataCollection
{
	/** The game's database, opened by DataCollectionManager.init. */
	public static SQLiteDatabase database;

	/**
	 * The table and column names are pasted into SQL text, not bound, so they must be valid SQL
	 * identifiers.
	 */
	private final String table;
	private final String idColumn;

	private DataCollection(String table, String idColumn)
	{
		this.table = table;
		this.idColumn = idColumn;
	}

	/**
	 * createSql runs on every call, so it must tolerate an existing table, e.g. CREATE TABLE IF
	 * NOT EXISTS; otherwise execSQL throws.
	 */
	public static DataCollection fromSqLite(String table, String idColumn, String createSql)
	{
		database.execSQL(createSql);
		return new DataCollection(table, idColumn);
	}

	public int getNewId()
	{
		// This is the current highest id plus one: a maximum of 7 gives 8, and an empty table
		// gives MAX NULL, which IFNULL turns into 0, so the result is 1.
		return (int) DatabaseUtils.longForQuery(database, "SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM " + table, null);
	}

	/** Inserts the record, or replaces the row with the same id. */
	public void update(Record record)
	{
		ContentValues values = new ContentValues();
		for (String name : record.values.keySet()) values.put(name, record.values.get(name));
		// CONFLICT_REPLACE deletes any row that clashes on a unique or primary key before
		// inserting, so the record must carry its id column for the replace to happen.
		database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void delete(String id)
	{
		database.delete(table, idColumn + "=?", new String[] { id });
	}

	public int size()
	{
		return (int) DatabaseUtils.queryNumEntries(database, table);
	}

	public int count(String column, String value)
	{
		return (int) DatabaseUtils.queryNumEntries(database, table, column + "=?", new String[] { value });
	}

	public void truncateData()
	{
		database.delete(table, null, null);
	}

	public ArrayList<Record> getAllRecords()
	{
		ArrayList<Record> records = new ArrayList<Record>();
		// Rows come sorted by the id column; try-with-resources closes the cursor even when
		// reading fails.
		try (Cursor cursor = database.query(table, null, null, null, null, null, idColumn))
		{
			while (cursor.moveToNext())
			{
				Record record = new Record();
				// Every column is read with getString, whatever its SQL type, and a NULL column
				// gives a null value.
				for (int i = 0; i < cursor.getColumnCount(); i++) record.values.put(cursor.getColumnName(i), cursor.getString(i));
				records.add(record);
			}
		}
		return records;
	}

	public static class Record
	{
		private final HashMap<String, String> values = new HashMap<String, String>();

		/**
		 * This does the same as setValue; the id column is just another entry.
		 */
		public void setId(String name, String value)
		{
			values.put(name, value);
		}

		public void setValue(String name, String value)
		{
			values.put(name, value);
		}

		public String getValue(String name)
		{
			return values.get(name);
		}

		public HashMap<String, String> toHashMap()
		{
			// Returns a copy, so changes to the returned map leave the record unchanged.
			return new HashMap<String, String>(values);
		}
	}
}
