/*
 * Extends the collection manager with a second SQLite-backed collection, warehouse, which holds
 * one row per stored unit with its key and current upgrade level. init must run before
 * putInWarehouse, removeFromWarehouse or truncateAllData, because it is where warehouse is
 * created. initData seeds the main store with one starting record.
 */
package managers;

import android.content.Context;
import android.os.StrictMode;

import data.DataCollection;

import java.util.HashMap;

import objects.StaticUnit;

public class DataManager extends DataCollectionManager
{
	public  DataCollection warehouse;
	@Override
	public void init(Context context)
	{
 		super.init(context);
		// The current thread policy is saved so that disk reads and writes are allowed only while
		// the table is opened, and the old policy is put back right after.
		StrictMode.ThreadPolicy policy=StrictMode.getThreadPolicy();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(policy).permitDiskWrites().permitDiskReads().build());
  		warehouse=DataCollection.fromSqLite("warehouse","id","CREATE TABLE IF NOT EXISTS warehouse\t\n(\t\t\t\t\t\t\t\t\t\t\n\t  id INTEGER PRIMARY KEY\t\t\t\n\t, key TEXT\t\t\t\t\t\t\t\n\t, currentLevel TEXT\t\t\t\t\t\n)");
		StrictMode.setThreadPolicy(policy);
	}

	@Override
	public void initData()
	{

		HashMap<String,String> record=new HashMap<String, String>();
		record.put("key","port");
		record.put("state","3");
		record.put("currentEmployees","2");
		record.put("gridX","10");
		record.put("gridY","4");
		saveObject(String.valueOf(objects.getNewId()),record);

	}


	public void putInWarehouse(StaticUnit object)
	{
		DataCollection.Record record=new DataCollection.Record();
		// The row id comes from warehouse.getNewId(), and removeFromWarehouse later deletes by
		// that same id.
		record.setId("id",String.valueOf(warehouse.getNewId()));
		record.setValue("key",object.getKey());
		record.setValue("currentLevel",String.valueOf(object.getCurrentUpgradeLevel()));
		warehouse.update(record);
	}

	public void removeFromWarehouse(int id)
	{
		warehouse.delete(String.valueOf(id));
	}

	public void truncateAllData()
	{
		super.truncateAllData();
		warehouse.truncateData();
	}
}
