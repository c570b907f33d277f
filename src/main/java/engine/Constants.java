package engine;

public class Constants {

	/**
	 * Surface of a map tile. An object fits on a tile whose type equals its "surface".
	 */
	public static enum TileType {
		LAND,
		BEACH,
		SHORE,
		WATER
	}
}
