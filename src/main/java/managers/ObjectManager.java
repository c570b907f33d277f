/*
 * Turns object keys into shop, image, cost and description answers by reading per-key properties
 * from ObjectDefinition and checking the key lists held in GridObject. It also rebuilds saved
 * objects from string maps and writes them back out. loadFromDb checks the key with exists, picks
 * a concrete type in getObject, restores timers in initGridObject, and places the object on the
 * grid in addToGame. getObjectProperties writes the same map keys (state, currentLevel, mirrored,
 * id, key, timestamps, gridX/gridY, employees, tenants) that the loaders read. Facility limits
 * combine GameState.countFacilities with WareHouse.countFacilities, so stored copies count like
 * placed ones.
 */
package managers;

import android.graphics.Bitmap;

import com.sparklingsociety.cigbasis.R;

import common.Alert;
import common.F;

import definitions.ObjectDefinition;

import engine.Constants.TileType;
import engine.GameActivity;
import engine.Tile;

import game.Game;
import game.GameState;

import gui.WareHouse;

import java.util.HashMap;

import objects.Commercial;
import objects.CurrencyExchangeOffice;
import objects.Environmental;
import objects.GoldMine;
import objects.GridObject;
import objects.Port;
import objects.Residential;
import objects.Road;
import objects.StaticUnit;
import objects.WishingWell;

public class ObjectManager {
	
	/**
	 * Passed as both the width and the height to ResourceManager.getBitmap for shop preview
	 * images.
	 */
	public static final int PREVIEW_SIZE = 150;

	// returns true for recently released objects until a fixed date
	public static boolean isNew(String key) {
		// A null key is never new; the listed keys match case-insensitively, and only while the
		// numeric yyyymmdd day from F.getYYYYMMDD is below the cutoff.
		if(key!=null)
			if(
					key.equalsIgnoreCase("jumping_ride") ||
					key.equalsIgnoreCase("cotton_candy") ||
					key.equalsIgnoreCase("bumper_cars") ||
					key.equalsIgnoreCase("bungy_trampoline") ||
					key.equalsIgnoreCase("shooting_gallery")
					)
				if(F.getYYYYMMDD()<20141014)
			return true;
		return false;
	}
	
	public static boolean isAvailableInShopMenu(String key) {
		// When the app id contains "winter", the listed beach items are hidden before any other
		// check; these keys are compared case-sensitively with equals.
		if(GameActivity.getAppId().contains("winter") &&
				(
						key.equals("beach_hotel") ||
						key.equals("hotel_on_water") ||
						key.equals("watercycling_rental") ||
						key.equals("floater_with_playing_kids") ||
						key.equals("salesman_on_the_beach")
				)
				)
			return false;
		// requires aggregated construction grid so invisible in shop
		if(F.toInt(ObjectDefinition.getProperty(key, "blocksX"), 0)==0)
			return false;
		// [special case] strict max flag
		String strict = ObjectDefinition.getProperty(key, "strictMax");
		// The flag counts only as "1" or "true" after trimming. With strictMax and a positive
		// maxFacilities, the result is just the placed-plus-warehoused count below the maximum,
		// and the Christmas and premium checks below are skipped; with a maximum of 0 the flag has
		// no effect.
		if(strict!=null && (strict.trim().equals("1") || strict.trim().equalsIgnoreCase("true"))) {
			int maximum = F.toInt(ObjectDefinition.getProperty(key, "maxFacilities"), 0);
			if(maximum>0) {
				// only up to the maximum can exist in the game state then
				return GameState.countFacilities(key) + WareHouse.countFacilities(key) < maximum;
			}
		}
		// check christmas
		if(isChristmas(key) && !Game.isChristmas()) {
			// Christmas objects are hidden while Game reports that it is not Christmas, even when
			// they are not premium.
			return false;
		}
		// core game objects
		if(!isPremium(key))
			return true;
		// premium objects: show only the first one in premium version
		else if(isPremium(key) && GameActivity.isPremium() && GameState.countFacilities(key) + WareHouse.countFacilities(key) < 1) {
			// A premium object is offered only in the premium app, and only while no copy exists
			// on the grid or in the warehouse, so the limit is one.
			return true;
		}
		// Reached only for premium keys when the app is not premium or a copy already exists.
		return false;
	}
	
	/**
	 * The category tests below all use the same method: a linear, case-insensitive scan of one
	 * GridObject key array, returning false when nothing matches.
	 */
	public static boolean isPremium(String key) {
		for(int i=0; i<GridObject.PREMIUM.length; i++) {
			if(GridObject.PREMIUM[i].equalsIgnoreCase(key))
				return true;
		}
		return false;
	}
	public static boolean isResidential(String key) {
		for(int i=0; i<GridObject.RESIDENTIAL.length; i++) {
			if(GridObject.RESIDENTIAL[i].equalsIgnoreCase(key))
				return true;
		}
		return false;
	}
	public static boolean isCommercial(String key) {
		for(int i=0; i<GridObject.COMMERCIAL.length; i++) {
			if(GridObject.COMMERCIAL[i].equalsIgnoreCase(key))
				return true;
		}
		return false;
	}
	public static boolean isCommunity(String key) {
		for(int i=0; i<GridObject.COMMUNITY.length; i++) {
			if(GridObject.COMMUNITY[i].equalsIgnoreCase(key))
				return true;
		}
		return false;
	}
	public static boolean isDecoration(String key) {
		for(int i=0; i<GridObject.DECORATION.length; i++) {
			if(GridObject.DECORATION[i].equalsIgnoreCase(key))
				return true;
		}
		return false;
	}
	public static boolean isChristmas(String key) {
		for(int i=0; i<GridObject.CHRISTMAS.length; i++) {
			if(GridObject.CHRISTMAS[i].equalsIgnoreCase(key))
				return true;
		}
		return false;
	}
	
	/**
	 * determines whether the object by key avails in the game i.e. with premium version
	 * @param key
	 * @return true, when avails in game
	 */
	public static boolean exists(String key) {
		// Premium keys count only in the premium app. Every other key must be "road" (exact match)
		// or belong to one of the residential, commercial, community or decoration lists;
		// loadFromDb uses this check to drop saved rows for unknown or unavailable keys.
		if(GameActivity.isPremium() || !ObjectManager.isPremium(key)) {
			if(key.equals("road")) {
				return true;
			}
			else if(isResidential(key)) {
				return true;
			}
			else if(isCommercial(key)) {
				return true;
			}
			else if(isCommunity(key)) {
				return true;
			}
			else if(isDecoration(key)) {
				return true;
			}
		}
		return false;
	}
	
	public static String getName(String key) {
		return ObjectDefinition.getProperty(key, "name");
	}
	
	/**
	 * The path is "images/" + category prefix + key + optional "_f<frame>" + optional "_gray" +
	 * ".png". For a commercial key with frame 2 it is "images/commercial/<key>_f2.png". level and
	 * imageIndex are not written into the name; level only decides whether the fallback below
	 * runs.
	 */
	public static String getImageFileName(String key, Integer level, Integer imageIndex, Integer frame, boolean preview, boolean gray) {
		String prefix = "";

		// The first list that matches wins, in the order residential, commercial, community,
		// decoration; a key in none of them gets an empty prefix, giving "images/<key>.png".
		if(isResidential(key))
			if(preview)
				prefix = "small/preview_residential_";
			else
				prefix = "residential/";
		else if(isCommercial(key))
			if(preview)
				prefix = "small/preview_commercial_";
			else
				prefix = "commercial/";
		else if(isCommunity(key))
			if(preview)
				prefix = "small/preview_community_";
			else
				prefix = "community/";
		else if(isDecoration(key))
			if(preview)
				prefix = "small/preview_decoration_";
			else
				prefix = "decoration/";
		
		if(preview) { // small preview image ignores image index and frame
			imageIndex = null;
			frame = null;
		}
	
		String image = F.toString("images/", prefix, key, (frame==null?"":"_f"+frame), gray?"_gray":"", ".png");
		// The fallback drops the frame first and tries again, which may then drop the level. If
		// the asset is still missing with both null, the last name built is returned anyway, so
		// callers can receive a path that does not exist.
		if(!ResourceManager.assetExists(image)) {
			// try other images, first without frame
			if(frame!=null) {
				image = getImageFileName(key, level, imageIndex, null, preview, gray);
			}
			// try other images, second without upgraded level
			else if(level!=null) {
				image = getImageFileName(key, null, imageIndex, frame, preview, gray);
			}
		}
		return image;
	}

	public static String getImageFileName(String key) {
		return getImageFileName(key, null, null, null, false, false);
	}
	
	public static String getImageFileName(String key, Integer imageIndex) {
		return getImageFileName(key, null, imageIndex, null, false, false);
	}
	
	public static String getImageFileName(String key, Integer imageIndex, Integer frame) {
		return getImageFileName(key, null, imageIndex, frame, false, false);
	}
	
	public static String getImageFileName(String key, int upgradeLevel) {
		// In this overload and the ones below that take an int level, level 0 means the base level
		// and is passed on as null, so no level fallback is tried for it.
		return getImageFileName(key, (upgradeLevel==0?null:upgradeLevel), null, null, false, false);
	}
	
	public static String getImageFileName(String key, int upgradeLevel, Integer imageIndex, Integer frame) {
		return getImageFileName(key, (upgradeLevel==0?null:upgradeLevel), imageIndex, frame, false, false);
	}
	
	public static String getGrayImageFileName(String key) {
		return getImageFileName(key, null, null, null, false, true);
	}
	
	public static String getGrayImageFileName(String key, int upgradeLevel) {
		return getImageFileName(key, (upgradeLevel==0?null:upgradeLevel), null, null, false, true);
	}
	
	public static String getPreviewImageFileName(String key) {
		return getImageFileName(key, null, null, null, true, false);
	}
	
	public static String getPreviewImageFileName(String key, int upgradeLevel) {
		return getImageFileName(key, (upgradeLevel==0?null:upgradeLevel), null, null, true, false);
	}
	
	public static Bitmap getAlphaBitmapUnscaled(String key, int level) {
		String img = ObjectDefinition.getProperty(key, "images");
		String frm = ObjectDefinition.getProperty(key, "frames");
		// If a definition declares several images or frames, the first index and the first frame
		// (1) are requested; otherwise both are passed as null. Missing or unparsable counts fall
		// back to 1.
		int images = img==null?1:F.toInt(img, 1);
		int frames = frm==null?1:F.toInt(frm, 1);
		return ResourceManager.getAlphaBitmapUnscaled(ObjectManager.getImageFileName(key, level, images>1?1:null, frames>1?1:null));
	}
	
	public static Bitmap getBitmapUnscaled(String key, int level) {
		String img = ObjectDefinition.getProperty(key, "images");
		String frm = ObjectDefinition.getProperty(key, "frames");
		int images = img==null?1:F.toInt(img, 1);
		int frames = frm==null?1:F.toInt(frm, 1);
		return ResourceManager.getBitmapUnscaled(ObjectManager.getImageFileName(key, level, images>1?1:null, frames>1?1:null));
	}
	
	public static Bitmap getPreviewBitmap(String key) {
		return ResourceManager.getBitmap(getPreviewImageFileName(key),	PREVIEW_SIZE, PREVIEW_SIZE);
	}
	
	public static Bitmap getGrayPreviewBitmap(String key) {
		// The preview is loaded at the preview size first and then converted with F.toGrayscale.
		return F.toGrayscale(ResourceManager.getBitmap(getPreviewImageFileName(key), PREVIEW_SIZE, PREVIEW_SIZE), 0xFF);
	}
	
	public static TileType getTileType(String key) {
		// The "surface" property is matched case-insensitively to WATER, BEACH or SHORE; a missing
		// or unrecognised value leaves LAND.
		TileType tileType = TileType.LAND;
		String ttype = ObjectDefinition.getProperty(key, "surface");
		if(ttype!=null) {
			if(ttype.equalsIgnoreCase("water")) 
				tileType = TileType.WATER;
			else if(ttype.equalsIgnoreCase("beach")) 
				tileType = TileType.BEACH;
			else if(ttype.equalsIgnoreCase("shore")) 
				tileType = TileType.SHORE;
		}
		return tileType;
	}
	
	public static boolean isLocked(String key) {
		// An object is locked only while its unlockLevel is above the player's level and the
		// game-state flag "<key>_unlocked" is still "0", which is also the default when the flag
		// is absent. Setting the flag unlocks the object early.
		if(F.toInt(ObjectDefinition.getProperty(key, "unlockLevel"), 0)>GameState.getLevel() && GameActivity.dcm.getGameStateProperty(key+"_unlocked", "0").equals("0")) {
			return true;
		}
		return false;
	}
	
	public static int getUnlockLevel(String key) {
		return F.toInt(ObjectDefinition.getProperty(key, "unlockLevel"), 0);
	}
	
	public static int goldCost(String key) {
		return F.toInt(ObjectDefinition.getProperty(key, "constructionGold"), 0);
	}
	
	public static int cashCost(String key) {
		return F.toInt(ObjectDefinition.getProperty(key, "constructionCash"), 0);
	}
	
	/**
	 * returns gold coin cost required if maximum reached
	 */
	public static int getGoldCostWhenMaximumReached(String key) {
		// Integer arithmetic: unlockLevel 12 gives 12*2/5+2 = 4+2 = 6 gold, and unlockLevel 0
		// gives 2.
		return F.toInt(ObjectDefinition.getProperty(key, "unlockLevel"), 0)*2/5+2;
	}
	
	public static boolean maximumFacilitiesReached(String key) {
		// The facility cap applies only to objects that cost no gold to build; any object with a
		// positive constructionGold is never capped here.
		int goldcost = F.toInt(ObjectDefinition.getProperty(key, "constructionGold"), 0);
		if(goldcost<=0) {
			int maximum = F.toInt(ObjectDefinition.getProperty(key, "maxFacilities"), 0);
			// Otherwise the cap is reached when placed plus warehoused copies are at or above
			// maxFacilities; for example, 2 placed + 1 stored with a maximum of 3 returns true.
			if(maximum==0) // unlimited
				return false;
			return GameState.countFacilities(key) + WareHouse.countFacilities(key) >= maximum;
		}
		return false;
	}
	
	/**
	 * get construction and details description
	 */
	public static String getConstructionDetails(String key) {
		/* cash */
		long cc = F.toLong(ObjectDefinition.getProperty(key, "constructionCash"), 0);
		/* gold */
		long cg = F.toInt(ObjectDefinition.getProperty(key, "constructionGold"), 0);
		/* diamonds */
		long cd = F.toInt(ObjectDefinition.getProperty(key, "constructionDiamonds"), 0);
		/* experience */
		int cxp = F.toInt(ObjectDefinition.getProperty(key, "constructionXP"), 0);
		/* time */
		int ctime = F.toInt(ObjectDefinition.getProperty(key, "constructionTime"), 0);
		
		// Every numeric property falls back to 0 when it is missing, so the optional lines further
		// down are left out for such objects.
		int max = F.toInt(ObjectDefinition.getProperty(key, "maxFacilities"), 0);
		int tenants = F.toInt(ObjectDefinition.getProperty(key, "maxTenants"), 0);
		
		int blocksX = F.toInt(ObjectDefinition.getProperty(key, "blocksX"), 0);
		int blocksY = F.toInt(ObjectDefinition.getProperty(key, "blocksY"), 0);
		
		int level = F.toInt(ObjectDefinition.getProperty(key, "unlockLevel"), 0);
		
		int env = F.toInt(ObjectDefinition.getProperty(key, "envPoints"), 0);
		int pc = F.toInt(ObjectDefinition.getProperty(key, "profitCash"), 0);
		int pg = F.toInt(ObjectDefinition.getProperty(key, "profitGold"), 0);
		int ptime = F.toInt(ObjectDefinition.getProperty(key, "profitTime"), 0);
		int jobs = F.toInt(ObjectDefinition.getProperty(key, "maxEmployees"), 0);
		
		// get coin cost when coin maximum reached
		if(maximumFacilitiesReached(key)) {
			// Once the cap is reached, the shown price switches to gold only, using the
			// unlockLevel formula; cash is dropped so the price line below prints just gold.
			cc = 0;
			cg = getGoldCostWhenMaximumReached(key);
		}
		
		String gold = GameActivity.instance.getResources().getString(R.string.gold);
		String cash = GameActivity.instance.getResources().getString(R.string.cash);

		// price
		String price;
		// The first matching case picks the price: a diamond cost overrides everything, then cash
		// plus gold, then cash alone, then gold alone, and otherwise the "free" string. For
		// example, cc=500 and cg=3 give "500 <cash> + 3 <gold>", with the numbers formatted by
		// F.numberFormat.
		if(cd>0) {
			price = F.numberFormat(cd, false) + " diamonds";
		} else if(cc>0 && cg>0) {
			price = F.numberFormat(cc, false) + " " + cash + " + " + F.numberFormat(cg, false) + " " + gold;
		} else if(cc>0) {
			price = F.numberFormat(cc, false) + " " + cash;
		} else if(cg>0) {
			price = F.numberFormat(cg, false) + " " + gold;
		} else {
			// free
			price = GameActivity.string("free");
		}
		// profit
		String profit = "";
		// profit stays empty when neither profitCash nor profitGold is positive; the gold mine and
		// commercial layouts still insert it into the profit_within string.
		if(pc>0 && pg>0) {
			profit = F.numberFormat(pc, false) + " " + cash + " + " + F.numberFormat(pg, false) + " " + gold;
		} else if(pc>0) {
			profit = F.numberFormat(pc, false) + " " + cash;
		} else if(pg>0) {
			profit = F.numberFormat(pg, false) + " " + gold;
		}
		
		String extra = "";
		// unlock level
		if(isLocked(key)) {
			// Only one of these notes is shown: the unlock level while locked, otherwise the
			// max-facilities gold note, otherwise the plain maximum when maxFacilities is
			// positive.
			extra = "\n" + GameActivity.instance.getResources().getString(R.string.building_unlocked_at, level);
		}
		else if(maximumFacilitiesReached(key)) {
			extra = "\n" + GameActivity.instance.getResources().getString(R.string.building_costs_gold_max_facilities, max);
		}
		else if(max>0) {
			extra = "\n" + GameActivity.instance.getResources().getString(R.string.building_max_facilities, max);
		}
		
		// note on environmental object tile types
		if(getTileType(key)==TileType.BEACH )
			extra += "\n" + GameActivity.instance.getResources().getString(R.string.building_tile_type_beach);
		else if(getTileType(key)==TileType.SHORE )
			extra += "\n" + GameActivity.instance.getResources().getString(R.string.building_tile_type_shore);
		else if(getTileType(key)==TileType.WATER )
			extra += "\n" + GameActivity.instance.getResources().getString(R.string.building_tile_type_water);
		
		// The special keys are tested before the residential and commercial lists, so these three
		// objects always get their own layout whatever list they are in.
		if(key.equalsIgnoreCase("currency_exchange_office")) {
			return Game.string(R.string.price) + ": " +
					price + "\n" +
					Game.string(R.string.currency_exchange_office_description) + "\n" +
					Game.string(R.string.size) + ": " +
					blocksX + "x" + blocksY + "\n" + 
					(cxp>0?Game.string(R.string.experience) + ": " + cxp + " XP\n":"") +
					extra
					;
		} else if(key.equalsIgnoreCase("gold_mine")) {
			return GameActivity.instance.getResources().getString(R.string.price) + ": " +
				price + "\n" +
				GameActivity.instance.getResources().getString(R.string.profit_within, profit, F.timeFormat(ptime)) + "\n" +
				GameActivity.instance.getResources().getString(R.string.size) + ": " +
				blocksX + "x" + blocksY + "\n" + 
				GameActivity.instance.getResources().getString(R.string.experience) + ": " + cxp + " XP\n" +
				GameActivity.instance.getResources().getString(R.string.construction_time) + ": " + F.timeFormat(ctime) +
				extra
				;
		} else if(key.equalsIgnoreCase("wishing_well")) {
			return GameActivity.instance.getResources().getString(R.string.price) + ": " +
				price + "\n" +
				GameActivity.instance.getResources().getString(R.string.wishingwell_description) + "\n" +
				GameActivity.instance.getResources().getString(R.string.size) + ": " +
				blocksX + "x" + blocksY + "\n" + 
				GameActivity.instance.getResources().getString(R.string.experience) + ": " + cxp + " XP\n" +
				GameActivity.instance.getResources().getString(R.string.construction_time) + ": " + F.timeFormat(ctime) +
				extra
				;
		} else if(isResidential(key)) {
			// Residential layout: shows the maxTenants capacity as people and always prints
			// experience and construction time, even when they are 0.
			return GameActivity.instance.getResources().getString(R.string.price) + ": " +
				price + "\n" +
				GameActivity.instance.getResources().getString(R.string.people) + ": " +
				tenants + "\n" +
				GameActivity.instance.getResources().getString(R.string.size) + ": " +
				blocksX + "x" + blocksY + "\n" + 
				GameActivity.instance.getResources().getString(R.string.experience) + ": " + cxp + " XP\n" +
				GameActivity.instance.getResources().getString(R.string.construction_time) + ": " + F.timeFormat(ctime) +
				extra
				;
		} 
		else if(isCommercial(key)) {
			// Commercial layout: shows profit per profitTime and maxEmployees as jobs.
			return GameActivity.instance.getResources().getString(R.string.price) + ": " +
				price + "\n" +
				GameActivity.instance.getResources().getString(R.string.profit_within, profit, F.timeFormat(ptime)) + "\n" +
				GameActivity.instance.getResources().getString(R.string.jobs) + ": " +
				jobs + "\n" +
				GameActivity.instance.getResources().getString(R.string.size) + ": " +
				blocksX + "x" + blocksY + "\n" + 
				GameActivity.instance.getResources().getString(R.string.experience) + ": " + cxp + " XP\n" +
				GameActivity.instance.getResources().getString(R.string.construction_time) + ": " + F.timeFormat(ctime) +
				extra
				;
		}
		else
			return GameActivity.instance.getResources().getString(R.string.price) + ": " +
			price + "\n" +
			(env>0?GameActivity.instance.getResources().getString(R.string.happiness) + ": " + env + "\n":"") +
			GameActivity.instance.getResources().getString(R.string.size) + ": " +
			blocksX + "x" + blocksY + "\n" + 
			(cxp>0?GameActivity.instance.getResources().getString(R.string.experience) + ": " + cxp + " XP\n":"") +
			(ctime>0?GameActivity.instance.getResources().getString(R.string.construction_time) + ": " + F.timeFormat(ctime):"") +
			extra
			;
	}
	
	/**
	 * build a residential object from database properties
	 */
	private static Residential getResidentialObject(int state, HashMap<String, String> props) {
		// state is handed to the constructor and set again after the upgrade level. initGridObject
		// then installs the timers before the completion checks below run.
		Residential building = new Residential(F.toInt(props.get("id"), 0), props.get("key"), state);
		building.setCoordinates(F.toInt(props.get("gridX"), 0), F.toInt(props.get("gridY"), 0));
		building.setCurrentUpgradeLevel(F.toInt(props.get("currentLevel"), 0)); // [IMPORTANT]
		building.setCurrentTenants(F.toInt(props.get("currentTenants"), 0));
		building.setState(state);
		initGridObject(building, props);
		// A construction that has finished by load time is switched to active (3) and filled to
		// half capacity. (int)(floor(room)/2) truncates, so 7 rooms give 3.5 and then 3 tenants.
		if(building.getState()==2 && building.checkConstruction()) {
			// activate completely
			building.setCurrentTenants((int)(Math.floor(building.getRoomForPeople()) / 2));
			building.checkTenants();
			building.setState(3);
		}
		// A finished upgrade also becomes active, but tenants are only rechecked and not reset.
		if(building.getState()==4 && building.checkUpgrade()) {
			// activate completely
			building.checkTenants();
			building.setState(3);
		}
		return building;
	}
	
	/**
	 * build a commercial object from database properties
	 */
	private static GridObject getCommercialObject(int state, HashMap<String, String> props) {
		GridObject building;
		// A missing or unparsable id becomes 0; getObjectProperties leaves id out when it is 0, so
		// such objects keep id 0 across saves.
		int id = F.toInt(props.get("id"), 0);
		// Four special keys get dedicated classes; any other commercial key becomes a plain
		// Commercial with that key. The key is required here, since equalsIgnoreCase is called on
		// it.
		if(props.get("key").equalsIgnoreCase("currency_exchange_office"))
			building = new CurrencyExchangeOffice(id, state);
		else if(props.get("key").equalsIgnoreCase("gold_mine"))
			building = new GoldMine(id, state);
		else if(props.get("key").equalsIgnoreCase("wishing_well"))
			building = new WishingWell(id, state);
		else if(props.get("key").equalsIgnoreCase("port"))
			building = new Port(id, state);
		else
			building = new Commercial(id, props.get("key"), state);
		building.setCoordinates(F.toInt(props.get("gridX"), 0), F.toInt(props.get("gridY"), 0));
		building.setCurrentUpgradeLevel(F.toInt(props.get("currentLevel"), 0)); // [IMPORTANT]
		if(building instanceof Commercial) {
			((Commercial)building).setCurrentEmployees(F.toInt(props.get("currentEmployees"), 0));
		}
		building.setState(state);
		initGridObject(building, props);
		// Stays 0 unless a construction or upgrade has completed during load; then it holds the
		// seconds between that stored expiry timestamp and now.
		long reduceProfitTimeSeconds = 0;
		if(building.getState()==2 && building.checkConstruction()) {
			// set reduce time by time past since construction timestamp
			long constructionTimeStamp = F.toLong(props.get("constructionTimeStamp"), 0);
			// For example, if construction ended 600 seconds before this load, a profit timer of
			// 3600 seconds is shortened to 3000, so profit counts from when construction ended
			// rather than from the load.
			reduceProfitTimeSeconds = F.getSecondsDiff(constructionTimeStamp, F.getYYYYMMDDHHSS());
			if(building instanceof Commercial) {
				// activate completely (set half the jobs)
				((Commercial)building).setCurrentEmployees((int)(Math.floor(((Commercial)building).getJobs()) / 2));
			}
			// activate completely
			building.setState(3);
		}
		if(building.getState()==4 && building.checkUpgrade()) {
			// set reduce time by time past since upgrade timestamp
			long upgradeTimeStamp = F.toLong(props.get("upgradeTimeStamp"), 0);
			reduceProfitTimeSeconds = F.getSecondsDiff(upgradeTimeStamp, F.getYYYYMMDDHHSS());
			// activate completely
			building.setState(3);
		}
		// Only active buildings get a profit timer, including those just switched to active above.
		if(building.getState()==3) {
			// setup profit alert here
			if(F.toLong(props.get("profitTimeStamp"), 0)>0) {
				// The specific types are tested before Commercial so that each one's own
				// setProfitTimer is called. A stored expiry timestamp is moved earlier by the
				// seconds that passed since completion.
				if(building instanceof WishingWell)
					((WishingWell)building).setProfitTimer(new Alert(F.reduceSeconds(F.toLong(props.get("profitTimeStamp"), 0), reduceProfitTimeSeconds)));
				else if(building instanceof CurrencyExchangeOffice)
					((CurrencyExchangeOffice)building).setProfitTimer(new Alert(F.reduceSeconds(F.toLong(props.get("profitTimeStamp"), 0), reduceProfitTimeSeconds)));
				else if(building instanceof GoldMine)
					((GoldMine)building).setProfitTimer(new Alert(F.reduceSeconds(F.toLong(props.get("profitTimeStamp"), 0), reduceProfitTimeSeconds)));
				else if(building instanceof Commercial)
					((Commercial)building).setProfitTimer(new Alert(F.reduceSeconds(F.toLong(props.get("profitTimeStamp"), 0), reduceProfitTimeSeconds)));
			} else {
				// no stored profit timestamp: start a new profit timer
				if(building instanceof GoldMine)
					((GoldMine)building).setProfitTimer(Alert.setRelativeExpirationSeconds(((GoldMine)building).getProfitTime()-reduceProfitTimeSeconds));
				else if(building instanceof Commercial)
					((Commercial)building).setProfitTimer(Alert.setRelativeExpirationSeconds(((Commercial)building).getProfitTime()-reduceProfitTimeSeconds));
			}
		}
		return building;
	}
	
	/**
	 * build an environmental object from database properties
	 */
	private static Environmental getEnvironmentalObject(int state, HashMap<String, String> props) {
		// Environmental objects are also the fallback for any key that is not a road, residential
		// or commercial, such as decorations and community objects.
		Environmental building = new Environmental(F.toInt(props.get("id"), 0), props.get("key"), state);
		building.setCoordinates(F.toInt(props.get("gridX"), 0), F.toInt(props.get("gridY"), 0));
		building.setCurrentUpgradeLevel(F.toInt(props.get("currentLevel"), 0)); // [IMPORTANT]
		building.setState(state);
		initGridObject(building, props);
		return building;
	}
	
	/**
	 * Public so that other loaders can apply the same mirroring and timer restoration. The
	 * building's state must already be set, because it picks which timer is restored.
	 */
	public static void initGridObject(GridObject building, HashMap<String, String> props) {
		// Only the stored value 1 mirrors the building; a missing flag reads as 0.
		if(F.toInt(props.get("mirrored"), 0)==1)
			building.mirror();
		
		// construction state - set construction time from last timestamp saved
		if(building.getState()==2) {
			// In each timed state, a positive saved expiry timestamp recreates the Alert at that
			// moment. Without one, a new timer starts now and runs for the full duration from the
			// definition. States other than 2, 4 and 5 get no timer.
			if(F.toLong(props.get("constructionTimeStamp"), 0)>0)
				building.setConstructionTimer(new Alert(F.toLong(props.get("constructionTimeStamp"), 0)));
			else
				building.setConstructionTimer(Alert.setRelativeExpirationSeconds(building.getConstructionTime()));
		}
		// upgrade state - set upgrade time from last timestamp saved
		else if(building.getState()==4) {
			if(F.toLong(props.get("upgradeTimeStamp"), 0)>0)
				building.setUpgradeTimer(new Alert(F.toLong(props.get("upgradeTimeStamp"), 0)));
			else
				building.setUpgradeTimer(Alert.setRelativeExpirationSeconds(building.getUpgradeTime()));
		}
		// demolish state - set demolish time from last timestamp saved
		else if(building.getState()==5) {
			if(F.toLong(props.get("demolishTimeStamp"), 0)>0)
				building.setDemolishTimer(new Alert(F.toLong(props.get("demolishTimeStamp"), 0)));
			else
				building.setDemolishTimer(Alert.setRelativeExpirationSeconds(building.getDemolishTime()));
		}
	}
	
	public static Road getRoad(HashMap<String, String> props) {
		// A road keeps only its id and grid position; no state, level, mirroring or timers are
		// restored.
		Road road = new Road(F.toInt(props.get("id"), 0));
		// set coordinates (important)
		road.setCoordinates(F.toInt(props.get("gridX"), 0), F.toInt(props.get("gridY"), 0));
		return road;
	}
	
	/**
	 * The anchor tile must exist and the unit must report a valid location. Otherwise its sprite
	 * is cleared and it is neither registered in GameState nor placed on any tile.
	 */
	public static void addToGame(StaticUnit building) {
		// exclude invalid coordinates
		if(Game.grid.getTile(building.getGridX(), building.getGridY())==null || !building.isValidLocation()) {
			building.setSprite(null);
			return;
		}
		GameState.addUnit(building);
		// Every tile in the blocksX by blocksY footprint gets the object; a unit at (10,4) with
		// size 2x3 covers x 10..11 and y 4..6, which is 6 tiles. Footprint tiles that fall outside
		// the grid are skipped without notice.
		for (int x = building.getGridX(); x < building.getGridX()+building.getBlocksSizeX(); x++) {
			for (int y = building.getGridY(); y < building.getGridY()+building.getBlocksSizeY(); y++) {
				if(Game.grid.getTile(x, y)!=null) {
					Game.grid.getTile(x, y).placeObject(building);
				}
			}
		}
	}
	
	/**
	 * get the proper GridObject type from properties container
	 * @param state determines the state to load the object into
	 */
	public static StaticUnit getObject(int state, HashMap<String, String> props) {
		// Roads are matched by key prefix, so any key starting with "road" is loaded as a Road.
		// Residential and commercial are checked next, and everything else falls through to
		// Environmental.
		if(props.get("key").startsWith("road"))
			return getRoad(props);
		else if(isResidential(props.get("key")))
			return getResidentialObject(state, props);
		else if(isCommercial(props.get("key")))
			return getCommercialObject(state, props);
		return getEnvironmentalObject(state, props);
	}
	
	/**
	 * load an object from database key value rows
	 */
	public static void loadFromDb(HashMap<String, String> props) {
		// Rows with no key, or a key that exists rejects (such as premium objects in the free
		// app), are ignored.
		if(props.get("key")==null || !ObjectManager.exists(props.get("key")))
			return;
		// do not load something in a non accessible place from db
		Tile tile = Game.grid.getTile(F.toInt(props.get("gridX"), 0), F.toInt(props.get("gridY"), 0));
		// Only one object loads per anchor tile: a later row whose anchor tile already holds an
		// object, or lies off the grid, is dropped.
		if(tile!=null && tile.getObject()==null) {
			// state 1 is loaded as active
			int state = F.toInt(props.get("state"), 3);
			if(state==1)
				state = 3;
			addToGame(getObject(state, props));
		}
	}
	
	/**
	 * get the properties container from a grid object
	 */
	public static HashMap<String, String> getObjectProperties(StaticUnit object) {
		// Produces the map that loadFromDb and getObject read back. state, currentLevel, mirrored
		// and the grid position are always written; the other entries are written only when they
		// have a value.
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("state", ""+object.getState());
		props.put("currentLevel", ""+object.getCurrentUpgradeLevel());
		props.put("mirrored", object.isMirrored()?"1":"0");
		// Ids that are null or 0 are left out; on load a missing id parses to 0 again.
		if(object.getId()!=null && object.getId()!=0) props.put("id", ""+object.getId());
		if(object.getKey()!=null) props.put("key", ""+object.getKey());
		// The stored values are expiry timestamps, which initGridObject turns straight back into
		// Alerts on load.
		if(object.getConstructionExpirationTimeStamp()!=null) props.put("constructionTimeStamp", ""+object.getConstructionExpirationTimeStamp());
		if(object.getUpgradeExpirationTimeStamp()!=null) props.put("upgradeTimeStamp", ""+object.getUpgradeExpirationTimeStamp());
		if(object.getDemolishExpirationTimeStamp()!=null) props.put("demolishTimeStamp", ""+object.getDemolishExpirationTimeStamp());
		props.put("gridX", ""+object.getGridX());
		props.put("gridY", ""+object.getGridY());
		// CurrencyExchangeOffice is tested before Commercial, so the more specific type's getter
		// is used first. Only the Commercial branch also saves currentEmployees.
		if(object instanceof CurrencyExchangeOffice) {
			if(((CurrencyExchangeOffice)object).getProfitExpirationTimeStamp()!=null) props.put("profitTimeStamp", ""+((CurrencyExchangeOffice)object).getProfitExpirationTimeStamp());
		} else if(object instanceof Commercial) {
			if(((Commercial)object).getProfitExpirationTimeStamp()!=null) props.put("profitTimeStamp", ""+((Commercial)object).getProfitExpirationTimeStamp());
			props.put("currentEmployees", ""+((Commercial)object).getCurrentEmployees());
		} else if(object instanceof GoldMine) {
			if(((GoldMine)object).getProfitExpirationTimeStamp()!=null) props.put("profitTimeStamp", ""+((GoldMine)object).getProfitExpirationTimeStamp());
		} else if(object instanceof WishingWell) {
			if(((WishingWell)object).getProfitExpirationTimeStamp()!=null) props.put("profitTimeStamp", ""+((WishingWell)object).getProfitExpirationTimeStamp());
		}
		// A separate check from the chain above, so residential tenants are saved whatever profit
		// branch ran; null tenants are left out and load back as 0.
		if(object instanceof Residential) {
			if(((Residential)object).getCurrentTenants()!=null) props.put("currentTenants", ""+((Residential)object).getCurrentTenants());
		}
		return props;
	}

}
