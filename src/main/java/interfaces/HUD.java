package interfaces;

/**
 * The heads-up display over the map, as the game and its windows reach it.
 */
public interface HUD {

	void createView();

	void drop();

	void update();

	void update(boolean force);

	void showActionIcons();

	void hideActionIcons();

	void showConfirmIcons(boolean showMirrorIcon);

	void hideConfirmIcons();

	void showHelpDescription(String text);

	void showHelpDescriptionForced(String text);

	void hideHelpDescription();
}
