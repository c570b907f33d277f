/*
 * Keeps the game's persistent data in one SQLite database shared through the static
 * DataCollection.database, so every instance and the static helpers use the same connection. init
 * has to run before any other method: it opens the database when none is open at this path and
 * creates any missing tables. Objects go through a DataCollection wrapper; game state and API
 * properties are name/value tables read and written one row at a time. Gifts share one table, with
 * outgoing=1 for gifts queued for friends and 0 for gifts received, and sync sends the queued ones
 * through ApiManager.syncGifts and stores what comes back.
 */
package managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import data.DataCollection;

import items.Gift;

import java.util.ArrayList;
import java.util.HashMap;

import objects.StaticUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's SQLite database: placed objects, game state and API properties (name/value), friend
 * gifts and messages. Every write goes to the database at once.
 */
public class DataCollectionManager
{
	private static final String DATABASE_NAME = "game.db";

	/**
	 * Wrapper over the objects table, set by init and null until then.
	 */
	protected DataCollection objects;
	private Context context;

	public void init(Context context)
	{
		// The application context is kept rather than the caller's, so a passed-in activity is not
		// held here.
		this.context = context.getApplicationContext();
		String path = context.getDatabasePath(DATABASE_NAME).getPath();
		SQLiteDatabase db = DataCollection.database;
		// The shared connection is reused unless it is missing, closed or opened on another file,
		// in which case a new one replaces it.
		if (db == null || !db.isOpen() || !db.getPath().equals(path))
		{
			// Version 1 with empty onCreate and onUpgrade: the tables come from the CREATE TABLE
			// IF NOT EXISTS statements below, run on every init.
			DataCollection.database = new SQLiteOpenHelper(this.context, DATABASE_NAME, null, 1) {
				public void onCreate(SQLiteDatabase db) {}
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
			}.getWritableDatabase();
		}
		db = DataCollection.database;
		// All object columns except the integer id are TEXT, so numbers are stored as strings.
		objects = DataCollection.fromSqLite("objects", "id", "CREATE TABLE IF NOT EXISTS objects (id INTEGER PRIMARY KEY, key TEXT, state TEXT, gridX TEXT, gridY TEXT, currentLevel TEXT, mirrored TEXT, currentEmployees TEXT, currentTenants TEXT, constructionTimeStamp TEXT, upgradeTimeStamp TEXT, demolishTimeStamp TEXT, profitTimeStamp TEXT)");
		// name is the primary key, so setProperty's replace keeps one row per name.
		db.execSQL("CREATE TABLE IF NOT EXISTS gamestate (name TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS apiproperties (name TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS gifts (id INTEGER PRIMARY KEY, outgoing INTEGER, action TEXT, friend_id TEXT, friend_name TEXT, gift TEXT)");
		// New messages start unread through the column default.
		db.execSQL("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY, text TEXT, isRead INTEGER DEFAULT 0)");
	}

	public void initData()
	{
	}

	// ---- objects ----

	/** Inserts or replaces the object row; a null id takes a new one. Returns the id used. */
	public String saveObject(String id, HashMap<String, String> record)
	{
		DataCollection.Record row = new DataCollection.Record();
		for (String name : record.keySet()) row.setValue(name, record.get(name));
		// A null id takes DataCollection's next id before the row is written, so the caller learns
		// the new id from the return value.
		if (id == null) id = String.valueOf(objects.getNewId());
		row.setId("id", id);
		objects.update(row);
		return id;
	}

	public void removeObject(StaticUnit object)
	{
		// An object that was never saved has a null id and is left alone.
		if (object.getId() != null) objects.delete(String.valueOf(object.getId()));
	}

	public ArrayList<DataCollection.Record> getObjects()
	{
		return objects.getAllRecords();
	}

	public int getObjectCount()
	{
		return objects.size();
	}

	public int objectCount(String key)
	{
		return objects.count("key", key);
	}

	public void truncateAllData()
	{
		// Objects, game state, gifts and messages are cleared, while API properties are kept until
		// the next check rewrites them.
		objects.truncateData();
		SQLiteDatabase db = DataCollection.database;
		db.delete("gamestate", null, null);
		db.delete("gifts", null, null);
		db.delete("messages", null, null);
	}

	// ---- name/value properties ----

	private static String getProperty(String table, String name, String defaultValue)
	{
		// Try-with-resources closes the cursor; when no row has the name, the default is returned.
		try (Cursor cursor = DataCollection.database.query(table, new String[] { "value" }, "name=?", new String[] { name }, null, null, null))
		{
			return cursor.moveToFirst() ? cursor.getString(0) : defaultValue;
		}
	}

	private static void setProperty(String table, String name, Object value)
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		// Any value is stored as its String.valueOf text, e.g. 1 becomes "1" and a null becomes
		// "null".
		values.put("value", String.valueOf(value));
		// CONFLICT_REPLACE deletes an old row with this name before inserting, so one call serves
		// as both insert and update.
		DataCollection.database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public String getGameStateProperty(String name)
	{
		return getProperty("gamestate", name, null);
	}

	public String getGameStateProperty(String name, String defaultValue)
	{
		return getProperty("gamestate", name, defaultValue);
	}

	public void setGameStateProperty(String name, Object value)
	{
		setProperty("gamestate", name, value);
	}

	public String getApiProperty(String name)
	{
		return getProperty("apiproperties", name, null);
	}

	public String getApiProperty(String name, String defaultValue)
	{
		return getProperty("apiproperties", name, defaultValue);
	}

	public void setApiProperty(String name, String value)
	{
		setProperty("apiproperties", name, value);
	}

	// ---- friend gifts and messages ----

	/** Queues a gift for the friend; sync() sends it. */
	public void addFriendGift(String action, String friendId, String friendName, String gift)
	{
		// outgoing 1 marks a gift to send; such rows stay until sync gets an answer with success.
		insertGift(1, action, friendId, friendName, gift);
	}

	private static void insertGift(int outgoing, String action, String friendId, String friendName, String gift)
	{
		ContentValues values = new ContentValues();
		values.put("outgoing", outgoing);
		values.put("action", action);
		values.put("friend_id", friendId);
		values.put("friend_name", friendName);
		values.put("gift", gift);
		DataCollection.database.insert("gifts", null, values);
	}

	/** Gifts received from friends. */
	public ArrayList<Gift> getFriendGifts()
	{
		ArrayList<Gift> gifts = new ArrayList<Gift>();
		// Only received gifts (outgoing 0), oldest id first.
		try (Cursor cursor = DataCollection.database.query("gifts", new String[] { "id", "friend_id", "friend_name", "gift" }, "outgoing=0", null, null, null, "id"))
		{
			while (cursor.moveToNext())
			{
				Gift gift = new Gift();
				gift.id = cursor.getString(0);
				gift.friend_id = cursor.getString(1);
				gift.friend_name = cursor.getString(2);
				gift.gift = cursor.getString(3);
				gifts.add(gift);
			}
		}
		return gifts;
	}

	public void removeFriendGift(String id)
	{
		// Deletes by row id whatever the gift's direction, so sync also uses it for gifts it has
		// sent.
		DataCollection.database.delete("gifts", "id=?", new String[] { id });
	}

	public long countGifts()
	{
		// Counts received gifts only, matching getFriendGifts.
		return DatabaseUtils.queryNumEntries(DataCollection.database, "gifts", "outgoing=0");
	}

	public long countUnreadMessages()
	{
		return DatabaseUtils.queryNumEntries(DataCollection.database, "messages", "isRead=0");
	}

	/**
	 * Sends the queued gifts to the game server off the UI thread and stores the gifts and messages
	 * it answers with. Queued gifts stay queued when the server can't be reached.
	 */
	public void sync()
	{
		// Runs on its own thread because syncGifts posts on the caller's thread.
		new Thread(new Runnable() {
			public void run()
			{
				SQLiteDatabase db = DataCollection.database;
				JSONArray outgoing = new JSONArray();
				ArrayList<String> ids = new ArrayList<String>();
				try (Cursor cursor = db.query("gifts", new String[] { "id", "action", "friend_id", "friend_name", "gift" }, "outgoing=1", null, null, null, "id"))
				{
					while (cursor.moveToNext())
					{
						ids.add(cursor.getString(0));
						outgoing.put(new JSONObject().put("action", cursor.getString(1)).put("friend_id", cursor.getString(2))
								.put("friend_name", cursor.getString(3)).put("gift", cursor.getString(4)));
					}
					// The queued rows are read first and deleted only after the server answers
					// with success, using the ids collected here.
					JSONObject answer = ApiManager.syncGifts(context, outgoing);
					if (answer == null) return;
					// Gifts queued after the read above have ids missing from this list, so they
					// stay queued for the next sync.
					for (String id : ids) removeFriendGift(id);
					JSONArray gifts = answer.optJSONArray("gifts");
					for (int i = 0; gifts != null && i < gifts.length(); i++)
					{
						JSONObject gift = gifts.getJSONObject(i);
						// Received gifts are stored with outgoing 0, so getFriendGifts and
						// countGifts pick them up.
						insertGift(0, gift.optString("action"), gift.optString("friend_id"), gift.optString("friend_name"), gift.optString("gift"));
					}
					JSONArray messages = answer.optJSONArray("messages");
					for (int i = 0; messages != null && i < messages.length(); i++)
					{
						// Each message row gets only its text; isRead defaults to 0, so
						// countUnreadMessages counts it.
						ContentValues values = new ContentValues();
						values.put("text", messages.getJSONObject(i).optString("text"));
						db.insert("messages", null, values);
					}
				}
				catch (Exception e)
				{
					// Any exception ends this run; nothing is retried until sync is called again.
					common.F.debug(e);
				}
			}
		}).start();
	}
}
