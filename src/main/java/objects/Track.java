package objects;

import android.graphics.Bitmap;

import common.Constants.Direction;
import common.F;

import drawables.Image;

import engine.SSActivity;
import engine.Tile;

import game.Game;
import game.GameState;

import interfaces.Buildable;

import java.util.ArrayList;

import managers.ResourceManager;

/**
 * A one-tile unit that vehicles drive over. Built at once, removed at once.
 */
public abstract class Track extends StaticUnit
{
	public static class TrackNeighbour
	{
		private final Track track;
		private final Direction direction;

		public TrackNeighbour(Track track, Direction direction)
		{
			this.track = track;
			this.direction = direction;
		}

		public Track getTrack() { return track; }
		public Direction getDirection() { return direction; }
	}

	public Track(Integer id, String key, int state)
	{
		super(id, key, state);
		this.checkForRoad = false;
	}

	/** A random built track of the given class, or null. */
	public static Track getRandom(Class<?> trackClass)
	{
		ArrayList<Track> tracks = new ArrayList<Track>();
		for (Buildable unit : GameState.getUnits())
			if (trackClass.isInstance(unit) && unit.getState() == 3)
				tracks.add((Track) unit);
		return tracks.isEmpty() ? null : tracks.get(F.getRandom(0, tracks.size() - 1));
	}

	/** Built tracks of the same class on the four sides: NORTH y-1, SOUTH y+1, WEST x-1, EAST x+1. */
	public ArrayList<TrackNeighbour> getNeighbours()
	{
		ArrayList<TrackNeighbour> neighbours = new ArrayList<TrackNeighbour>();
		addNeighbour(neighbours, gridX, gridY - 1, Direction.NORTH);
		addNeighbour(neighbours, gridX, gridY + 1, Direction.SOUTH);
		addNeighbour(neighbours, gridX - 1, gridY, Direction.WEST);
		addNeighbour(neighbours, gridX + 1, gridY, Direction.EAST);
		return neighbours;
	}

	private void addNeighbour(ArrayList<TrackNeighbour> neighbours, int x, int y, Direction direction)
	{
		Tile tile = Game.grid.getTile(x, y);
		if (tile != null && tile.getObject() != null && tile.getObject().getClass() == getClass() && tile.getObject().getState() == 3)
			neighbours.add(new TrackNeighbour((Track) tile.getObject(), direction));
	}

	public int getCenterPixelX()
	{
		return Game.grid.getTile(gridX, gridY).getCenterPixelX();
	}

	/** Pays and lays the track; false when the tile is taken or it can't be paid. */
	@Override
	public boolean build()
	{
		if (state != 1 || !isValidLocation() || !iCanAffordToBuildThis())
			return false;
		GameState.substractCash(getConstructionCash());
		GameState.substractGold(getConstructionGold());
		GameState.addXP(getConstructionXP());
		Game.grid.getTile(gridX, gridY).placeObject(this);
		setState(3);
		GameState.addUnit(this, false);
		saveToDb();
		return true;
	}

	/** A built track follows its neighbours: its image changes when one is built or removed. */
	@Override
	public void onSceneUpdate()
	{
		super.onSceneUpdate();
		if (state == 3 && getSprite() instanceof Image && !((Image) getSprite()).getAssetPath().equals(getImageFileName(null, null, null, false, false)))
			refreshSprite();
	}

	/** In destroy mode a tap toggles the demolish mark. */
	@Override
	public boolean click()
	{
		if (SSActivity.instance.getMode() == SSActivity.Mode.DESTROY && state == 3 && isVisible())
		{
			setMarkForDemolishing(!isMarkedForDemolishing());
			return true;
		}
		return false;
	}

	@Override
	public Bitmap getAlphaBitmap()
	{
		return ResourceManager.getAlphaBitmapUnscaled(getImageFileName(null, null, null, false, false));
	}

	@Override
	public int getUpgradeMaxLevel() { return 0; }

	@Override
	public long getGoldCostWhenMaximumReached() { return 0; }
}
