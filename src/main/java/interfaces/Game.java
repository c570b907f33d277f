package interfaces;

import android.content.res.AssetManager;

/**
 * The running game as the engine, managers and objects reach it (SSActivity.game).
 */
public interface Game {
	void startUp();

	void runThreadedTask();

	void postScoreToGameLeaderboard();

	AssetManager getAssetManager();

	Grid getGrid();

	String getObjectProperty(String key, String property);

	void addXP(long amount);

	void substractCash(long amount);

	void substractGold(long amount);

	void substractDiamonds(long amount);

	int getUserLevel();

	String getUserKey();

	/** The user id the game's server gave this player; null before it answered */
	Integer getServerUserId();

	long getTotalMinutesPlayed();

	long getMinutesPlayedInThisSession();

	boolean mayShowInterstital();
}
