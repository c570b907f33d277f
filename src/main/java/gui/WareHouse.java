/*
 * Shows the player's warehouse of stored buildings as a grid window and handles buying extra
 * storage slots. A single static instance is created lazily by checkInstance, filled by update
 * from the warehouse records in the data manager, and discarded by hide, so each open rebuilds the
 * list. The grid holds one cell per storage slot, either a stored building or an empty slot. While
 * the size is below MAX_SIZE, two purchase cells follow: the cash price first and the gold price
 * second, both read from the upgrades table at row size minus INITIAL_SIZE. Tapping a stored
 * building moves it onto the map for placement, and tapping a purchase cell opens a confirmation
 * dialog.
 */
package gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import data.DataCollection;

import definitions.ObjectDefinition;
import definitions.RewardDefinition;

import engine.GameActivity;

import game.Game;
import game.GameState;

import java.util.ArrayList;
import java.util.HashMap;

import managers.DataManager;
import managers.ObjectManager;
import managers.ResourceManager;
import managers.RewardManager;
import managers.WindowManager;

import objects.GridObject;

public class WareHouse extends Window {

	/**
	 * The one live window; set by checkInstance and cleared by hide, so null means the warehouse
	 * is not open.
	 */
	private static WareHouse instance;
	
	/**
	 * Lower bound on slots; getSize raises any smaller stored value to this, and it is the offset
	 * into the price table.
	 */
	public static final int INITIAL_SIZE = 2;
	/**
	 * Purchase cells are offered only below this size, so the price row never passes 16 - 2 - 1 =
	 * 13, the last of the table's 14 rows.
	 */
	public static final int MAX_SIZE = 16;
	private GridView grid;
	private ImageView close;
	
	// Indexed by current size minus initial size
	 
	 // Cash price, gold price
	 private static final int[][] upgrades = { {40000,2},{75000,3},{120000,4},{175000,5},{240000,6},{325000,8}, 
		 									   {450000,10},{550000,12},{675000,14},{875000,16},{1200000,20},
		 									   {1600000,25},{2200000,30},{5000000,35} };
	
	/**
	 * Time in milliseconds of the last accepted purchase confirmation, used to ignore taps that
	 * come within 500 ms of it.
	 */
	private long lastAction;
	
	// *************************************
	// Constructs
	// *************************************
	
	private WareHouse() {
		
		super(R.layout.warehouse,false);
		
		lastAction = 0;
	}
	
	// *************************************
	// Statics
	// *************************************	
	
	public static void open(){		
		
		// Opening an already visible warehouse does nothing; otherwise the list is rebuilt before
		// the window is shown.
		if (!isOpen()) {
			
			WareHouse.checkInstance();
			instance.update();
			instance.show();
		}
	}
	
	// -------------------------------------
	
	public static void close() {
		
		if (instance != null) {
		
			instance.hide();
		}
	}
	
	// -------------------------------------
	
	public void hide() {
		
		super.hide();
		// Dropping the instance makes the next open build a fresh window and re-read the records.
		instance = null;
	}
	
	// -------------------------------------
	
	public static void checkInstance() {
		
		if (instance == null) {
				instance = new WareHouse();
				instance.inflate();
		}
	}
	
	// -------------------------------------

	public static boolean isOpen() {
		
		// Both checks are needed, because the instance can exist while the window manager does not
		// report it visible.
		return instance != null && WindowManager.isVisible(WareHouse.class.getName());
	}

	// *************************************
	// Overrides
	// *************************************
	
	@Override
	public void getElements() {

		View view = getView();
		
		grid = (GridView)view.findViewById(R.id.warehouse_grid);
		close = (ImageView)view.findViewById(R.id.warehouse_close);
	}

	// -------------------------------------
	
	@Override
	public void addListeners() {
		
		close.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View v) {
				// Taps are ignored unless this window has focus.
				if (hasFocus()) {
					hide();
				}
			}
		});
	}

	// *************************************
	// Publics
	// *************************************
	
	public static int getSize() {
		
		// Storage size comes from the STORAGE_SPACE reward value, falling back to INITIAL_SIZE
		// when that reward is not defined.
		long size = INITIAL_SIZE;
		
		RewardDefinition def = RewardDefinition.get("STORAGE_SPACE");
		
		if (def != null) {
		
			size = def.getCurrentValue();
			
			// A stored value below 2 is raised to 2 and written back, so later reads see the
			// corrected size.
			if (size < INITIAL_SIZE) {
				def.setCurrentValue(INITIAL_SIZE, false);
				size = INITIAL_SIZE;
			}
		}
		
		return (int)size;
	}
	
	// -------------------------------------
	
	public static boolean isFull() {

		long usedSpace = ((DataManager)GameActivity.dcm).warehouse.size();
		
		// Full when the record count reaches the size or passes it; for example, 4 records in 4
		// slots leaves 0 free, which counts as full.
		return getSize() - usedSpace <= 0;
	}

	// -------------------------------------
	
	public static void enlarge(int amountCashCost, int amountGoldCost) {
				
		// Zero costs skip the deduction, so the cash option charges only cash and the gold option
		// charges only gold.
		if (amountCashCost > 0) {
			GameState.substractCash(amountCashCost);
		}
		
		if (amountGoldCost > 0) {
			GameState.substractGold(amountGoldCost);
		}
		
		// Balances are not checked here; the caller must make sure the funds suffice, as the
		// purchase dialog in update does.
		RewardManager.storageUpgraded();
		
		ErrorMessage.show(GameActivity.instance.getResources().getString(R.string.warehouse_enlarged));
	}
	
	// ----------------------------------------
	
	public static int countFacilities(String key) {

		// Counts stored records whose key matches the given key ignoring case; returns 0 when the
		// warehouse collection is null.
		int amount = 0;
		
		if (((DataManager)GameActivity.dcm).warehouse != null) {

			ArrayList<DataCollection.Record> records = ((DataManager)GameActivity.dcm).warehouse.getAllRecords();
					
			for(DataCollection.Record record : records) {
	
				if (record.getValue("key").equalsIgnoreCase(key)) {
					amount++;
				}
			}
			
			records.clear();	
		}
		
		return amount;
	}
	
	// *************************************
	// Privates
	// *************************************
	
	private void update() {
		
		// Final so the click listener can map a grid position back to its entry; a null entry
		// marks an empty slot or a purchase cell.
		final ArrayList<WarehouseItem> items = new ArrayList<WarehouseItem>();
		
		WareHouse.checkInstance();
		
		// Get warehouse records
		
		ArrayList<DataCollection.Record> records = ((DataManager)GameActivity.dcm).warehouse.getAllRecords();
		
		for(DataCollection.Record record : records) {

			WarehouseItem item = new WarehouseItem(F.toInt(record.getValue("id"),0),record.getValue("key"), F.toInt(record.getValue("currentLevel"),0));
			
			items.add(item);
		}
		
		records.clear();
		
		// Fill empty spaces with nulls
		
		int size = getSize();
		
		// Pads with nulls up to the storage size; for example, 3 records in a size-5 warehouse
		// gain empty slots at positions 3 and 4.
		for(int i = items.size();i < size;i++) {
						
			items.add(null);
		}
		
		// Add empty spaces with upgrade options
		
		if (size < MAX_SIZE) {
			
			// Two extra cells: position size is the cash purchase and position size + 1 is the
			// gold purchase, matching ImageAdapter.getView.
			items.add(null);
			items.add(null);
		}
		
		// Create adapter
		
		grid.setAdapter(new ImageAdapter(Game.instance,items));
		
		// On item click handler
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				
				if (hasFocus()) {
					
					// The position indexes the same list the adapter draws, so each entry lines up
					// with its cell.
					WarehouseItem item = items.get(position);
										
					// A null entry below size is an empty slot; it matches neither branch, so the
					// tap does nothing.
					if (item != null) {
						
						// Stored building: place it on the map
						
						HashMap<String,String> props = new HashMap<String,String>();
						
						props.put("key", item.getKey());
						
						// Builds a map object from the stored key, then copies the record id and
						// upgrade level onto it before adding it to the game state.
						GridObject object = (GridObject)ObjectManager.getObject(1, props);
											
						if (object != null) {
							
							object.setWarehouseId(item.getId());
							object.setCurrentUpgradeLevel(item.getUpgradeLevel());
							
							GameState.addUnit(object);
							
							object.centerOnViewport();
							object.findSuitableBuildSpot();
													
							// The warehouse closes and the HUD switches to confirm icons, with a
							// hint to drag the building to an empty space.
							WareHouse.close();
							
							GameActivity.hud.hideActionIcons();
							GameActivity.hud.showConfirmIcons(true);
							GameActivity.hud.showHelpDescription(GameActivity.instance.getResources().getString(R.string.help_building_drag_to_empty_space));	
						}
						
					} else if (position >= size) {
						
						// Buy warehouse upgrade
						
						int upgradeIndex = size - INITIAL_SIZE;	
						
						// For size 5 the row is 3, so position 5 costs 175000 cash and position 6
						// costs 5 gold; the other currency stays zero.
						int cashCost = position == size ? WareHouse.upgrades[upgradeIndex][0] : 0;
						int goldCost = position == size ? 0 : WareHouse.upgrades[upgradeIndex][1];
						
						// The price text shows whichever cost is non-zero: cash with a dollar
						// sign, or gold followed by the gold label.
						String priceText = cashCost > 0 ? "$ " + F.numberFormat(cashCost,false) : F.numberFormat(goldCost,false) + " " + GameActivity.instance.getResources().getString(R.string.gold);
						
						Dialog.setTitle(GameActivity.instance.getResources().getString(R.string.warehouse_buy_extra_space, priceText));
						
						Dialog.setOkListener(new View.OnClickListener() {
														
							public void onClick(View v) {

								// Ignores repeated OK taps within 500 ms, so one confirmation
								// cannot charge twice.
								if (System.currentTimeMillis() - lastAction < 500) {
									return;
								}
								
								lastAction = System.currentTimeMillis();
								
								// With too little money the bank window opens with the shortfall;
								// for example, a 40000 cash price against 30000 held opens it with
								// 10000. The warehouse is enlarged only when both balances
								// suffice.
								if (cashCost > GameState.getAmountCash()) {
									
									GoToBank.open(cashCost - GameState.getAmountCash(),0);
									
								} else if (goldCost > GameState.getAmountGold()) {
									
									GoToBank.open(0,goldCost - GameState.getAmountGold());
									
								} else {
									
									WareHouse.enlarge(cashCost,goldCost);									
								}
								
								// The dialog and the warehouse close in every case, so the new
								// size shows on the next open.
								Dialog.close();
								WareHouse.this.hide();
							}
						});
						
						Dialog.open();
					}
				}
			}
		});
	}
	
	// *************************************
	// Sub-classes
	// *************************************
	
	public class ImageAdapter extends BaseAdapter {

		/**
		 * Storage size is read once at construction, giving the same value update used to build
		 * the list.
		 */
		private int size;
		private ArrayList<WarehouseItem> items;
		
		// -------------------------------------
		
		public ImageAdapter(Context c, ArrayList<WarehouseItem> items) {
						
			this.items = items;
			
			size = getSize();
		}

		// -------------------------------------
		
		public int getCount() {
			return this.items.size();
		}

		// -------------------------------------
		
		public Object getItem(int position) {
			// Returns the position itself rather than the entry; the click listener reads the
			// entry list directly.
			return position;
		}

		// -------------------------------------
		
		public long getItemId(int position) {
			return position;
		}

		// -------------------------------------
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A recycled cell is reused when one is given, so every field below is reset on each
			// call to clear what an earlier position set.
			View view = convertView;
			
			if (view == null) {
				
				LayoutInflater inflater = (LayoutInflater) Game.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				view = inflater.inflate(R.layout.building, null);
			}

			View back = view.findViewById(R.id.building_background);
			TextView title = (TextView)view.findViewById(R.id.building_title);
			TextView currencyValue = (TextView)view.findViewById(R.id.building_currency_value);
			ImageView currencyImage = (ImageView)view.findViewById(R.id.building_currency_image);
			ImageView preview = (ImageView)view.findViewById(R.id.building_preview);
			ImageView lock = (ImageView)view.findViewById(R.id.building_lock);
			ImageView sale = (ImageView)view.findViewById(R.id.building_sale);
			
			sale.setImageResource(R.drawable.transparent);
			
			title.setTypeface(ResourceManager.getBoldFont());
			currencyValue.setTypeface(ResourceManager.getFont());
			
			back.setBackgroundResource(R.drawable.buildingoption_back);
			
			WarehouseItem item = items.get(position);

			// Positions below size are storage slots; the remaining positions are the cash
			// purchase cell and then the gold purchase cell.
			if (position < size) {
				
				// Storage slot
				
				lock.setImageBitmap(null);
				currencyImage.setVisibility(View.GONE);
				currencyValue.setText("");
				
				if (item != null) {
					
					// Building in warehouse
					
					title.setText(ObjectDefinition.getProperty(item.getKey(), "name"));
					
					// Goes through the window's setDirtyBitmap while the warehouse is open;
					// otherwise sets the preview directly.
					if (WareHouse.instance != null) {
						WareHouse.instance.setDirtyBitmap(preview,ObjectManager.getPreviewBitmap(item.getKey()));
					} else {
						preview.setImageBitmap(ObjectManager.getPreviewBitmap(item.getKey()));
					}
					
					currencyValue.setText(R.string.warehouse_place_object);					
					
				} else {
					
					// Empty space			
					
					title.setText("");
					preview.setImageBitmap(null);
					lock.setImageResource(R.drawable.warehouse_empty_space);
					currencyValue.setText(R.string.warehouse_empty);
				}

			} else {
				
				// Upgrade option
				
				currencyImage.setVisibility(View.VISIBLE);
				title.setText(R.string.warehouse_unlock);
				lock.setImageResource(R.drawable.lock);
				
				preview.setImageBitmap(null);
				
				// Uses the same price row as the click handler, so the price shown matches the
				// price charged.
				int[] upgrade = upgrades[size - INITIAL_SIZE];
				
				if (position == size) {
					
					currencyImage.setImageResource(R.drawable.cash);
					currencyValue.setText(F.numberFormat(upgrade[0],false));
					
				} else {

					currencyImage.setImageResource(R.drawable.gold);
					currencyValue.setText(F.numberFormat(upgrade[1],false));	
				}				
			}
			
			return view;
		}
	}

	// -------------------------------------
		
	public class WarehouseItem {
		
		/**
		 * Value holder for one warehouse record: its key, numeric id and upgrade level, as parsed
		 * in update.
		 */
		private String key;
		private int id;
		private int upgradeLevel;
		
		// -------------------------------------
		
		public WarehouseItem(int id, String key, int upgradeLevel) {
			
			this.id = id;
			this.key = key;
			this.upgradeLevel = upgradeLevel;			
		}
		
		// -------------------------------------
		
		public int getId() {
			return this.id;
		}
		
		public int getUpgradeLevel() {
			return this.upgradeLevel;
		}
		
		public String getKey() {
			return this.key;
		}
	}
}
