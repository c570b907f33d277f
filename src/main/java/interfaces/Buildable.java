package interfaces;

/**
 * Anything placed on the map and kept in the game state.
 */
public interface Buildable
{
	Integer getId();
	String getKey();
	String getName();
	int getState();
	boolean isVisible();
	void setVisible(boolean visible);
	boolean disableOptions();
	boolean checkForRoad();
	boolean hasRoad();
	void update(boolean force);
	boolean build();
	void mirror();
	void focus();
}
