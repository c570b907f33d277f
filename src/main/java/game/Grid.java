package game;

import definitions.ExpansionDefinition;

import engine.Constants.TileType;
import engine.IsometricShape;
import engine.Tile;

/**
 * The island map: SIZE x SIZE tiles. Land is a rectangle that grows by one row and one column
 * with every expansion; around it lie one ring of beach, two rings of shore, then water.
 */
public class Grid implements interfaces.Grid {
	public static final int SIZE = 69;
	private static final int LAND_X = 8, LAND_Y = 7, LAND_SIZE = 24;

	private final Tile[][] tiles = new Tile[SIZE][SIZE];
	private int landX2, landY2;

	public Grid() {
		int expansions = ExpansionDefinition.expansionsExecuted();
		landX2 = LAND_X + LAND_SIZE - 1 + expansions;
		landY2 = LAND_Y + LAND_SIZE - 1 + expansions;
		int offsetX = (SIZE - 1) * IsometricShape.TILE_WIDTH / 2;
		for (int x = 0; x < SIZE; x++)
			for (int y = 0; y < SIZE; y++)
				tiles[x][y] = new Tile(x, y, offsetX, typeOf(x, y));
	}

	private TileType typeOf(int x, int y) {
		int dx = Math.max(Math.max(LAND_X - x, x - landX2), 0);
		int dy = Math.max(Math.max(LAND_Y - y, y - landY2), 0);
		int ring = Math.max(dx, dy);
		return ring == 0 ? TileType.LAND : ring == 1 ? TileType.BEACH : ring <= 3 ? TileType.SHORE : TileType.WATER;
	}

	@Override
	public Tile getTile(int x, int y) {
		return isWithinBounds(x, y) ? tiles[x][y] : null;
	}

	public boolean isWithinBounds(int x, int y) {
		return x >= 0 && y >= 0 && x < SIZE && y < SIZE;
	}

	/**
	 * The tile whose diamond holds the scene point, or null off the map.
	 */
	public Tile getTileAt(int sceneX, int sceneY) {
		float a = (sceneX - (SIZE - 1) * IsometricShape.TILE_WIDTH / 2f - IsometricShape.TILE_WIDTH / 2f) / (IsometricShape.TILE_WIDTH / 2f);
		float b = (sceneY - IsometricShape.TILE_HEIGHT / 2f) / (IsometricShape.TILE_HEIGHT / 2f);
		return getTile(Math.round((a + b) / 2), Math.round((b - a) / 2));
	}

	/**
	 * Grows the land by one column and one row. Objects keep their tiles.
	 */
	public void expand() {
		landX2++;
		landY2++;
		for (int x = 0; x < SIZE; x++)
			for (int y = 0; y < SIZE; y++)
				tiles[x][y].setType(typeOf(x, y));
	}

	public int getLandCenterX() {
		return (LAND_X + landX2) / 2;
	}

	public int getLandCenterY() {
		return (LAND_Y + landY2) / 2;
	}

	/**
	 * Percentage of land tiles that hold no object.
	 */
	public static int getPercentageFreeSpace() {
		Grid grid = Game.grid;
		if (grid == null) return 100;
		int land = 0, free = 0;
		for (int x = LAND_X; x <= grid.landX2; x++)
			for (int y = LAND_Y; y <= grid.landY2; y++) {
				land++;
				if (grid.tiles[x][y].getObject() == null) free++;
			}
		return land == 0 ? 0 : free * 100 / land;
	}
}
