package objects;

/**
 * Premium building whose profit is gold (profitGold in its definition).
 */
public class GoldMine extends Commercial
{
	public static final String KEY = "gold_mine";

	public GoldMine(Integer id, int state)
	{
		super(id, KEY, state);
	}
}
