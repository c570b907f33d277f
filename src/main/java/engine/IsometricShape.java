package engine;

/**
 * Size of one isometric tile (a diamond) in scene pixels.
 */
public class IsometricShape {
	public static int TILE_WIDTH = 64;
	public static int TILE_HEIGHT = 32;
}
