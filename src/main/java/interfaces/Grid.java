/*
 * Gives callers the map tile at an x, y grid position.
 */
package interfaces;

import engine.Tile;

public interface Grid {
	Tile getTile(int x, int y);
}
