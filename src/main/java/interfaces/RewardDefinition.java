/*
 * Describes next-level rewards in cash, gold, diamonds and XP, plus progress.
 */
package interfaces;

public interface RewardDefinition
{
	long getNextLevelCash();

	long getNextLevelGold();

	long getNextLevelDiamonds();

	long getNextLevelXP();

	String getProgressAsString();

	int getProgressRelative(long max);
}
