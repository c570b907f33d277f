package engine;

/**
 * Size of one isometric tile (a diamond) in scene pixels.
 */
public class IsometricShape {
	public static final int TILE_WIDTH = 64;
	public static final int TILE_HEIGHT = 32;
}
