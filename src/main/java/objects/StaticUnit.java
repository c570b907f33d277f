/*
 * Holds the shared life of a building on the grid: its footprint, a state number that drives
 * image, depth and tint, the timers of construction, upgrade and demolition, and costs derived
 * from the object definition. Subclasses give the image name, hit mask and upgrade limits.
 * update() moves a unit on from state 2, 4 or 5 once its timer has run out, saving through
 * saveToDb. A relocation starts in relocate() and ends when setState(3) meets a set oldLocation,
 * which clears it and saves. onSceneUpdate places the sprite, its icon and its profit labels on
 * every frame.
 */
package objects;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sparklingsociety.cigbasis.R;

import common.Alert;
import common.F;
import common.Point;

import drawables.Image;
import drawables.ProfitLabel;

import engine.Constants.TileType;
import engine.Engine;
import engine.GameActivity;
import engine.IsometricShape;
import engine.SSActivity;
import engine.Scene;
import engine.Tile;

import game.Game;
import game.GameState;

import interfaces.Buildable;

import java.util.ArrayList;
import java.util.HashMap;

import managers.ObjectManager;

/**
 * A unit standing on the grid. States: 1 placing or dragging, 2 constructing, 3 active, 4 upgrading,
 * 5 demolishing.
 */
public abstract class StaticUnit extends SpriteHolder implements Buildable
{
	protected String key;
	protected int state;
	protected int gridX, gridY;
	protected int blocksX, blocksY;
	/** Depth of the icon above the unit */
	protected int labelZ = 1000;
	protected Icon icon;
	/** Set while the unit is being relocated */
	protected Point oldLocation;
	protected boolean constructionComplete;
	protected boolean checkForRoad;
	protected boolean disableOptionsUntilUnlocked = false;
	protected Alert constructionTimer, upgradeTimer, demolishTimer;

	private Integer id;
	private int currentUpgradeLevel = 0;
	private boolean markedForDemolishing = false;

	/**
	 * Sets the fields and the plain image (getImageFileName may only read key and grid position
	 * here); setState is left to the caller, once the subclass fields exist.
	 */
	public StaticUnit(Integer dbId, String key, int state)
	{
		this.id = dbId;
		this.key = key;
		this.state = state;
		// Units loaded in state 3, 4 or 5 count as built from the start.
		this.constructionComplete = state > 2;
		// Both sizes fall back to 1 when the definition gives no usable value.
		this.blocksX = F.toInt(SSActivity.game.getObjectProperty(key, "blocksX"), 1);
		this.blocksY = F.toInt(SSActivity.game.getObjectProperty(key, "blocksY"), 1);
		// Only land buildings that are not decorations need a road; Track sets this to false after
		// this constructor.
		this.checkForRoad = ObjectManager.getTileType(key) == TileType.LAND && !ObjectManager.isDecoration(key);
		// The icon must exist before the first scene update, which places it on every frame.
		this.icon = new Icon(this);
		// The grid coordinates are still 0 here, so placeSprite puts the image over tile (0,0)
		// until setCoordinates is called.
		refreshSprite();
	}

	public abstract String getImageFileName(Integer level, Integer imageIndex, Integer frame, boolean preview, boolean gray);
	/** Hit-test mask in image pixels, null for the whole image */
	public abstract Bitmap getAlphaBitmap();
	public abstract int getUpgradeMaxLevel();
	public abstract long getGoldCostWhenMaximumReached();

	// identity ---------------------------------------------------------------------

	public Integer getId() { return id; }
	public String getKey() { return key; }
	public String getName() { return ObjectManager.getName(key); }
	public int getState() { return state; }
	public int getUnlockLevel() { return ObjectManager.getUnlockLevel(key); }
	public boolean isLocked() { return ObjectManager.isLocked(key); }
	public TileType getTileType() { return ObjectManager.getTileType(key); }
	public boolean isRoad() { return false; }
	public Icon getIcon() { return icon; }

	// placement --------------------------------------------------------------------

	public int getGridX() { return gridX; }
	public int getGridY() { return gridY; }
	/** A mirrored unit covers the transposed footprint. */
	public int getBlocksSizeX() { return isMirrored() ? blocksY : blocksX; }
	public int getBlocksSizeY() { return isMirrored() ? blocksX : blocksY; }

	public void setCoordinates(int x, int y)
	{
		// The position is set before the tint, because tint() checks the location at these
		// coordinates.
		gridX = x;
		gridY = y;
		placeSprite();
		setZindex();
		if (state == 1)
			tint();
	}

	public void snapToTile(Tile tile)
	{
		setCoordinates(tile.getCoordX(), tile.getCoordY());
	}

	@Override
	public void mirror()
	{
		super.mirror();
		placeSprite();
		if (state == 1)
			tint();
	}

	/** A unit being placed is drawn above everything else. */
	public void setZindex()
	{
		// Depth is the sum of the far corner tile's coordinates: a 2x2 unit at (4,5) has its far
		// corner at (5,6) and gets 4+5+2+2-2 = 11, so units further along the grid are drawn over
		// nearer ones.
		setZindex(state == 1 ? 99999999 : gridX + gridY + getBlocksSizeX() + getBlocksSizeY() - 2);
	}

	public void centerOnViewport()
	{
		Tile tile = Game.grid.getTileAt(Engine.viewport.getCenterSceneX(), Engine.viewport.getCenterSceneY());
		if (tile != null)
			setCoordinates(tile.getCoordX() - (getBlocksSizeX() - 1) / 2, tile.getCoordY() - (getBlocksSizeY() - 1) / 2);
	}

	public void findSuitableBuildSpot()
	{
		centerOnViewport();
	}

	public void focus()
	{
		focus(true);
	}

	public void focus(boolean animate)
	{
		Engine.viewport.scrollTo(getX() + getWidth() / 2, getY() + getHeight() / 2);
	}

	public boolean isValidLocation()
	{
		return isValidLocation(gridX, gridY);
	}

	/** Every footprint tile is on the map, free (or ours) and of the unit's surface. */
	public boolean isValidLocation(int x, int y)
	{
		TileType surface = getTileType();
		for (int tx = x; tx < x + getBlocksSizeX(); tx++)
			for (int ty = y; ty < y + getBlocksSizeY(); ty++)
			{
				Tile tile = Game.grid.getTile(tx, ty);
				// A null tile lies outside the map.
				if (tile == null || tile.getType() != surface
						|| (tile.getObject() != null && tile.getObject() != this))
					return false;
			}
		return true;
	}

	public boolean checkClick(int x, int y)
	{
		// The bounds test is half-open, so a tap exactly on the right or bottom edge misses.
		if (!isVisible() || getWidth() == 0 || getHeight() == 0
				|| x < getX() || y < getY() || x >= getX() + getWidth() || y >= getY() + getHeight())
			return false;
		Bitmap alpha = getAlphaBitmap();
		// The tap is scaled from sprite to mask pixels: with a sprite 200 wide and a mask 100
		// wide, a tap 50 pixels in reads mask column 25. A fully transparent pixel counts as a
		// miss.
		if (alpha != null && Color.alpha(alpha.getPixel((x - getX()) * alpha.getWidth() / getWidth(), (y - getY()) * alpha.getHeight() / getHeight())) == 0)
			return false;
		return click();
	}

	public boolean click() { return false; }

	public Point getOldLocation() { return oldLocation; }

	/** Lifts the unit off the map to be dragged elsewhere; build() or putBack() ends it. */
	public void relocate()
	{
		if (!mayRelocate())
			return;
		// The old spot is stored before the tiles are freed, because putBack() needs it to restore
		// them.
		oldLocation = new Point(gridX, gridY);
		freeTiles();
		// State 1 lifts the depth above everything else and tints the unit green or red.
		setState(1);
		SSActivity.instance.setMode(SSActivity.Mode.DRAGGING);
		GameActivity.hud.hideActionIcons();
		GameActivity.hud.showConfirmIcons(true);
		GameActivity.hud.showHelpDescription(GameActivity.instance.getResources().getString(R.string.help_building_drag_to_empty_space));
	}

	public void putBack()
	{
		if (oldLocation == null)
			return;
		// The unit is still in state 1 here, so it is tinted again, and then the tiles are claimed
		// once more.
		setCoordinates(oldLocation.x, oldLocation.y);
		for (int x = gridX; x < gridX + getBlocksSizeX(); x++)
			for (int y = gridY; y < gridY + getBlocksSizeY(); y++)
				if (Game.grid.getTile(x, y) != null)
					Game.grid.getTile(x, y).placeObject(this);
		// Because oldLocation is still set, setState(3) clears it and saves the unit.
		setState(3);
	}

	// costs ------------------------------------------------------------------------

	private long property(String name)
	{
		return F.toLong(SSActivity.game.getObjectProperty(key, name), 0);
	}

	/**
	 * Once the maximum number of these facilities is reached, the cash price drops to 0 and the
	 * gold price comes from the subclass.
	 */
	public long getConstructionCash() { return ObjectManager.maximumFacilitiesReached(key) ? 0 : property("constructionCash"); }
	public long getConstructionGold() { return ObjectManager.maximumFacilitiesReached(key) ? getGoldCostWhenMaximumReached() : property("constructionGold"); }
	public long getConstructionDiamonds() { return property("constructionDiamonds"); }
	public long getConstructionXP() { return property("constructionXP"); }
	public long getConstructionTime() { return property("constructionTime"); }

	public boolean iCanAffordToBuildThis()
	{
		return getConstructionCash() <= GameState.getAmountCash() && getConstructionGold() <= GameState.getAmountGold()
				&& getConstructionDiamonds() <= GameState.getAmountDiamonds();
	}

	public int getCurrentUpgradeLevel() { return currentUpgradeLevel; }
	public void setCurrentUpgradeLevel(int level) { currentUpgradeLevel = level; }

	/** Each level costs half the building price more; gold buildings count 1000 cash per gold. */
	public long getUpgradeCostCash()
	{
		// With 2000 construction cash, level 0 costs 1*2000/2 = 1000 and level 2 costs 3*2000/2 =
		// 3000; a building priced at 5 gold counts as 5000 cash, so its first upgrade costs 2500.
		return (currentUpgradeLevel + 1) * Math.max(getConstructionCash(), getConstructionGold() * 1000) / 2;
	}

	public long getUpgradeCostGold() { return 0; }
	public long getUpgradeCostDiamonds() { return 0; }
	public long getUpgradeXP() { return (currentUpgradeLevel + 1) * getConstructionXP() / 2; }
	public long getUpgradeTime() { return (currentUpgradeLevel + 1) * getConstructionTime() / 2; }
	/**
	 * Integer division: 10 seconds of construction give 2 seconds of demolition.
	 */
	public long getDemolishTime() { return getConstructionTime() / 4; }

	public boolean allowUpgrades() { return true; }
	public boolean mayUpgrade() { return allowUpgrades() && currentUpgradeLevel < getUpgradeMaxLevel(); }
	public boolean mayDemolish() { return true; }
	public boolean mayRelocate() { return true; }

	// state machine ----------------------------------------------------------------

	public void setState(int state)
	{
		this.state = state;
		if (state > 2)
			constructionComplete = true;
		// refreshSprite drops any tint, so the state 1 tint has to be applied after it.
		refreshSprite();
		setZindex();
		if (state == 1)
			tint();
		// the end of a relocation
		if (state == 3 && oldLocation != null)
		{
			oldLocation = null;
			saveToDb();
		}
	}

	public void startConstruction()
	{
		// Only the timer is set here; the state change is left to the caller.
		constructionTimer = Alert.setRelativeExpirationSeconds(getConstructionTime());
	}

	public boolean startUpgrade()
	{
		long cash = getUpgradeCostCash(), gold = getUpgradeCostGold(), diamonds = getUpgradeCostDiamonds();
		// Upgrades start only from the active state, and nothing is paid unless all three amounts
		// are covered.
		if (state != 3 || !mayUpgrade() || cash > GameState.getAmountCash() || gold > GameState.getAmountGold()
				|| diamonds > GameState.getAmountDiamonds())
			return false;
		GameState.substractCash(cash);
		GameState.substractGold(gold);
		GameState.substractDiamonds(diamonds);
		upgradeTimer = Alert.setRelativeExpirationSeconds(getUpgradeTime());
		setState(4);
		// The save follows setState so the stored state is 4.
		saveToDb();
		return true;
	}

	public boolean startDemolish()
	{
		if (!mayDemolish() || state == 5)
			return false;
		demolishTimer = Alert.setRelativeExpirationSeconds(getDemolishTime());
		// Clearing the mark restores the original colours before the unit enters state 5.
		setMarkForDemolishing(false);
		setState(5);
		saveToDb();
		return true;
	}

	public boolean checkConstruction()
	{
		// A missing timer counts as finished, so a unit in state 2 without a timer completes on
		// its next update.
		if (constructionTimer != null && !constructionTimer.isExpired())
			return false;
		constructionTimer = null;
		return true;
	}

	/** A finished upgrade raises the level and pays its XP with a label. */
	public boolean checkUpgrade()
	{
		if (upgradeTimer != null && !upgradeTimer.isExpired())
			return false;
		upgradeTimer = null;
		long xp = getUpgradeXP();
		// The level is capped at the subclass maximum, even if the timer completes more than once.
		currentUpgradeLevel = Math.min(currentUpgradeLevel + 1, getUpgradeMaxLevel());
		if (xp > 0)
		{
			GameState.addXP(xp);
			ArrayList<ProfitLabel> labels = new ArrayList<ProfitLabel>();
			labels.add(new ProfitLabel(Image.fromCache("images/icon_xp.png"), xp));
			createLabels(labels);
			animateProfitLabels();
		}
		return true;
	}

	public void forceConstruction()
	{
		// Has an effect only while the unit is constructing.
		if (state == 2)
		{
			constructionTimer = null;
			finishConstruction();
		}
	}

	private void finishConstruction()
	{
		setState(3);
		saveToDb();
	}

	public void update(boolean force)
	{
		if (state == 2 && checkConstruction())
			finishConstruction();
		else if (state == 4 && checkUpgrade())
		{
			setState(3);
			saveToDb();
		}
		else if (state == 5 && (demolishTimer == null || demolishTimer.isExpired()))
			demolish();
	}

	/** Removes the unit from map, game state, scene and database at once. */
	public void demolish()
	{
		GameState.removeUnit(this);
		removeFromDb();
	}

	private Alert getRunningTimer()
	{
		// Each busy state has its own timer; states 1 and 3 have none, so the speed-up methods
		// below report nothing for them.
		return state == 2 ? constructionTimer : state == 4 ? upgradeTimer : state == 5 ? demolishTimer : null;
	}

	public boolean speedUp(long seconds)
	{
		Alert timer = getRunningTimer();
		if (timer == null)
			return false;
		timer.speedUpSeconds(seconds);
		return true;
	}

	/** Returns the seconds used from the given ones. */
	public long warpSeconds(long seconds)
	{
		Alert timer = getRunningTimer();
		if (timer == null)
			return 0;
		// With 120 seconds left and 300 offered, 120 are used and returned, leaving the caller 180
		// for other units.
		long used = Math.min(seconds, timer.getTimeLeftSeconds());
		timer.speedUpSeconds(used);
		return used;
	}

	public long getSpeedUpSeconds()
	{
		Alert timer = getRunningTimer();
		return timer == null ? 0 : timer.getTimeLeftSeconds();
	}

	/** 100 cash per started minute left */
	public long getSpeedUpCostCash()
	{
		// Rounds up to whole minutes: 61 seconds left give 120/60 = 2 minutes, which cost 200
		// cash; 0 seconds cost nothing.
		return (getSpeedUpSeconds() + 59) / 60 * 100;
	}

	/** 1 gold per started hour left */
	public long getSpeedUpCostGold()
	{
		// Rounds up to whole hours: 3601 seconds give 2 gold.
		return (getSpeedUpSeconds() + 3599) / 3600;
	}

	public long getSpeedUpProfitXP()
	{
		return getSpeedUpCostGold();
	}

	public long getConstructionTimeLeftSeconds() { return constructionTimer == null ? 0 : constructionTimer.getTimeLeftSeconds(); }
	public long getUpgradeTimeLeftSeconds() { return upgradeTimer == null ? 0 : upgradeTimer.getTimeLeftSeconds(); }
	public long getDemolishTimeLeftSeconds() { return demolishTimer == null ? 0 : demolishTimer.getTimeLeftSeconds(); }
	public void setConstructionTimer(Alert timer) { constructionTimer = timer; }
	public void setUpgradeTimer(Alert timer) { upgradeTimer = timer; }
	public void setDemolishTimer(Alert timer) { demolishTimer = timer; }
	public Long getConstructionExpirationTimeStamp() { return constructionTimer == null ? null : constructionTimer.getExpirationTimeStamp(); }
	public Long getUpgradeExpirationTimeStamp() { return upgradeTimer == null ? null : upgradeTimer.getExpirationTimeStamp(); }
	public Long getDemolishExpirationTimeStamp() { return demolishTimer == null ? null : demolishTimer.getExpirationTimeStamp(); }

	public boolean isMarkedForDemolishing() { return markedForDemolishing; }

	/** Marked units are drawn red. */
	public void setMarkForDemolishing(boolean mark)
	{
		markedForDemolishing = mark;
		if (mark)
			makeRed();
		else
			restoreOriginal();
	}

	// roads and options ------------------------------------------------------------

	public boolean checkForRoad() { return checkForRoad; }

	/** A built road touches one side of the footprint. */
	public boolean hasRoad()
	{
		// The scan covers the ring of tiles one step outside the footprint.
		for (int x = gridX - 1; x <= gridX + getBlocksSizeX(); x++)
			for (int y = gridY - 1; y <= gridY + getBlocksSizeY(); y++)
			{
				// side is true when exactly one coordinate lies outside, so the four diagonal
				// corners are skipped; a 1x1 unit at (5,5) checks (4,5), (6,5), (5,4) and (5,6).
				boolean side = (x < gridX || x >= gridX + getBlocksSizeX()) != (y < gridY || y >= gridY + getBlocksSizeY());
				Tile tile = side ? Game.grid.getTile(x, y) : null;
				// Roads that are only planned or still being dragged do not count.
				if (tile != null && tile.getObject() instanceof Road && tile.getObject().getState() == 3)
					return true;
			}
		return false;
	}

	public boolean disableOptions() { return disableOptionsUntilUnlocked && isLocked(); }

	public String getSummary()
	{
		// The running timer takes precedence over the road warning, and an active unit with a road
		// gets an empty summary, which subclasses such as Environmental replace with their own
		// text.
		if (state == 2)
			return GameActivity.instance.getResources().getString(R.string.construction_time_left, F.timeFormat(getConstructionTimeLeftSeconds()));
		if (state == 4)
			return GameActivity.instance.getResources().getString(R.string.upgrading_to_level, currentUpgradeLevel + 1) + "\n\n"
					+ GameActivity.instance.getResources().getString(R.string.upgrade_time_left, F.timeFormat(getUpgradeTimeLeftSeconds()));
		if (state == 5)
			return GameActivity.instance.getResources().getString(R.string.destroy_time_left, F.timeFormat(getDemolishTimeLeftSeconds()));
		if (checkForRoad() && !hasRoad())
			return GameActivity.instance.getResources().getString(R.string.building_needs_road);
		return "";
	}

	// persistence ------------------------------------------------------------------

	public HashMap<String, String> getObjectProperties()
	{
		return ObjectManager.getObjectProperties(this);
	}

	public void saveToDb()
	{
		// An id of null or 0 is passed as null, so the database stores a new object, and the id it
		// returns is kept; a result that cannot be read as a number leaves 0.
		id = F.toInt(GameActivity.dcm.saveObject(id == null || id == 0 ? null : String.valueOf(id), getObjectProperties()), 0);
		GameState.islandChanged();
	}

	public void removeFromDb()
	{
		GameActivity.dcm.removeObject(this);
	}

	/** Takes the unit and its icon out of the scene. */
	public void clear()
	{
		Scene.remove(this);
		Scene.remove(icon);
	}

	// drawing ----------------------------------------------------------------------

	@Override
	public void onSceneUpdate()
	{
		super.onSceneUpdate();
		// The image is placed again on each frame, so a change of size or mirroring takes effect
		// right away.
		placeSprite();
		icon.setLocation(getIconLocationX(icon.getWidth()), getIconLocationY(icon.getHeight()));
		// labelZ keeps the icon above the unit and the units in front of it.
		icon.setZindex(getZindex() + labelZ);
		checkProfitLabels();
	}

	/** Sets the image of the current level, dropping any tint. */
	protected final void refreshSprite()
	{
		clearCache();
		// Level 0 is passed as a null level, which asks the subclass for its base image.
		setSprite(Image.fromCache(getImageFileName(currentUpgradeLevel == 0 ? null : currentUpgradeLevel, null, null, false, false)));
		placeSprite();
	}

	/** Green on a valid spot, red elsewhere. */
	private void tint()
	{
		// The original colours are restored first so that the green and red tints do not stack.
		restoreOriginal();
		if (isValidLocation())
			makeGreen();
		else
			makeRed();
	}

	/** Bottom of the image on the bottom corner of the footprint, centred across it. */
	private void placeSprite()
	{
		Tile tile = Game.grid.getTile(gridX, gridY);
		// The image is centred across the footprint and its bottom sits on the footprint's lowest
		// corner: a 1x1 unit is centred TILE_WIDTH/2 to the right of the tile and ends TILE_HEIGHT
		// below its top, and every extra block along x shifts the centre TILE_WIDTH/4 to the
		// right.
		if (tile != null)
			setLocation(tile.getX() + IsometricShape.TILE_WIDTH / 2 + (getBlocksSizeX() - getBlocksSizeY()) * IsometricShape.TILE_WIDTH / 4 - getWidth() / 2,
					tile.getY() + (getBlocksSizeX() + getBlocksSizeY()) * IsometricShape.TILE_HEIGHT / 2 - getHeight());
	}

	private void freeTiles()
	{
		// Only tiles that hold this unit are emptied, so the objects of any neighbours stay in
		// place.
		for (int x = gridX; x < gridX + getBlocksSizeX(); x++)
			for (int y = gridY; y < gridY + getBlocksSizeY(); y++)
				if (Game.grid.getTile(x, y) != null && Game.grid.getTile(x, y).getObject() == this)
					Game.grid.getTile(x, y).removeObject();
	}
}
