package engine;

import engine.Constants.TileType;

import objects.StaticUnit;

/**
 * One diamond of the isometric map. Map coordinate (x, y) lies at scene pixel
 * ((x - y) * TILE_WIDTH / 2 + offsetX, (x + y) * TILE_HEIGHT / 2).
 */
public class Tile {
	private final int coordX;
	private final int coordY;
	private final int pixelX;
	private final int pixelY;
	private TileType type;
	private StaticUnit object;

	public Tile(int coordX, int coordY, int offsetX, TileType type) {
		this.coordX = coordX;
		this.coordY = coordY;
		this.pixelX = (coordX - coordY) * IsometricShape.TILE_WIDTH / 2 + offsetX;
		this.pixelY = (coordX + coordY) * IsometricShape.TILE_HEIGHT / 2;
		this.type = type;
	}

	public int getCoordX() {
		return coordX;
	}

	public int getCoordY() {
		return coordY;
	}

	/** Left edge of the tile's bounding box in scene pixels */
	public int getX() {
		return pixelX;
	}

	/** Top edge of the tile's bounding box in scene pixels */
	public int getY() {
		return pixelY;
	}

	public int getCenterPixelX() {
		return pixelX + IsometricShape.TILE_WIDTH / 2;
	}

	public int getCenterPixelY() {
		return pixelY + IsometricShape.TILE_HEIGHT / 2;
	}

	public TileType getType() {
		return type;
	}

	public void setType(TileType type) {
		this.type = type;
	}

	public StaticUnit getObject() {
		return object;
	}

	public void placeObject(StaticUnit unit) {
		object = unit;
	}

	public void removeObject() {
		object = null;
	}
}
