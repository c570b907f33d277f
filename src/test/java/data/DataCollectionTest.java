/*
 * Runs DataManager against its SQLite store under Robolectric: object rows are inserted or updated
 * by id, the warehouse replaces records that share an id, properties written by one manager are
 * read by another on the same context, SequenceGenerator keeps its rotation in the game state, and
 * outgoing friend gifts stay out of the received lists.
 */
package data;

import static org.junit.Assert.*;

import android.content.Context;

import common.SequenceGenerator;

import engine.SSActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import managers.DataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SQLite store under the save game: object rows, game state, warehouse. */
@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {

	private Context context;
	private DataManager dcm;

	@Before
	public void open() {
		context = RuntimeEnvironment.getApplication();
		dcm = new DataManager();
		dcm.init(context);
	}

	/**
	 * Every row sits on grid tile 12,9, so rows differ only by key and state.
	 */
	private static HashMap<String, String> row(String key, String state) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("key", key);
		row.put("state", state);
		row.put("gridX", "12");
		row.put("gridY", "9");
		return row;
	}

	@Test
	public void objectRowsAreUpsertedAndNewIdsFollowTheHighest() {
		assertEquals(0, dcm.getObjectCount());
		// The first object saved to an empty store gets id 1.
		assertEquals("1", dcm.saveObject(null, row("farm", "2")));
		assertEquals("5", dcm.saveObject("5", row("smallhouse1", "3")));
		// A new id is the highest id plus one, so 6 follows 5 and id 2 is never used.
		assertEquals("6", dcm.saveObject(null, row("farm", "3")));

		// An existing id updates its row instead of adding one, so the count stays at 3.
		dcm.saveObject("1", row("farm", "3"));
		ArrayList<DataCollection.Record> records = dcm.getObjects();
		assertEquals(3, records.size());
		assertEquals("1", records.get(0).getValue("id"));
		assertEquals("3", records.get(0).getValue("state"));
		assertEquals("12", records.get(0).getValue("gridX"));
		// Columns that were never given read back as null.
		assertNull(records.get(0).getValue("profitTimeStamp"));
		assertEquals(2, dcm.objectCount("farm"));
		assertEquals(0, dcm.objectCount("hospital"));

		dcm.warehouse.update(record("3", "bakery"));
		// Same id 3, so the donutcafe record replaces the bakery one.
		dcm.warehouse.update(record("3", "donutcafe"));
		assertEquals(1, dcm.warehouse.size());
		assertEquals("donutcafe", dcm.warehouse.getAllRecords().get(0).getValue("key"));
		assertEquals(4, dcm.warehouse.getNewId());
		dcm.removeFromWarehouse(3);
		assertEquals(0, dcm.warehouse.size());
		// Once the warehouse is empty, new ids start again at 1.
		assertEquals(1, dcm.warehouse.getNewId());

		dcm.truncateAllData();
		assertEquals(0, dcm.getObjectCount());
		// truncateAllData clears the ids too, so numbering starts again at 1.
		assertEquals("1", dcm.saveObject(null, row("farm", "3")));
	}

	private static DataCollection.Record record(String id, String key) {
		DataCollection.Record r = new DataCollection.Record();
		r.setId("id", id);
		r.setValue("key", key);
		return r;
	}

	@Test
	public void propertiesAreStoredAtOnceAndSeenByASecondManager() {
		assertNull(dcm.getGameStateProperty("cash"));
		assertEquals("0", dcm.getGameStateProperty("cash", "0"));
		// A long value is stored and read back as its decimal text.
		dcm.setGameStateProperty("cash", 99500L);
		dcm.setGameStateProperty("userKey", "abc");
		dcm.setApiProperty("video_rewards_max", "6");

		// A second manager sees the values at once, so each set reaches storage without a separate
		// save.
		DataManager other = new DataManager();
		other.init(context);
		assertEquals("99500", other.getGameStateProperty("cash", "0"));
		assertEquals("6", other.getApiProperty("video_rewards_max", "4"));
		other.setGameStateProperty("cash", 2);
		assertEquals("2", dcm.getGameStateProperty("cash"));
		assertEquals("abc", dcm.getGameStateProperty("userKey", ""));
		assertNull(dcm.getApiProperty("missing"));
	}

	@Test
	public void weightedRotationIsKeptInGameStateAndRebuiltWhenWeightsChange() {
		// SequenceGenerator reads and writes its position through SSActivity.dcm, so the test
		// manager must be installed first.
		SSActivity.dcm = dcm;
		ArrayList<String> items = new ArrayList<String>(Arrays.asList("tapjoy", "admob"));
		ArrayList<Integer> weights = new ArrayList<Integer>(Arrays.asList(2, 1));
		ArrayList<String> drawn = new ArrayList<String>();
		// Each draw uses a new generator under the name "seq", so the rotation must continue from
		// the game state.
		for (int i = 0; i < 6; i++) drawn.add(new SequenceGenerator("seq", items, weights, false).getItem());
		assertEquals(4, Collections.frequency(drawn, "tapjoy"));
		assertEquals(2, Collections.frequency(drawn, "admob"));
		// With weights 2:1 every run of three draws holds one admob, making 4 and 2 over six
		// draws.
		assertEquals(1, Collections.frequency(drawn.subList(0, 3), "admob"));

		// Changing the weights rebuilds the sequence; with tapjoy at weight 0 only admob can come
		// out.
		weights = new ArrayList<Integer>(Arrays.asList(0, 1));
		assertEquals("admob", new SequenceGenerator("seq", items, weights, true).getItem());
		assertEquals("admob", new SequenceGenerator("seq", items, weights, false).getItem());
	}

	@Test
	public void friendGiftsAreQueuedOutgoingAndOnlyReceivedOnesAreListed() {
		// "SendToFriend" is an outgoing gift, so nothing is counted as received or unread.
		dcm.addFriendGift("SendToFriend", "f1", "Ann", "ship");
		assertEquals(0, dcm.countGifts());
		assertTrue(dcm.getFriendGifts().isEmpty());
		assertEquals(0, dcm.countUnreadMessages());
	}
}
