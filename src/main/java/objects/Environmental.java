package objects;

import com.sparklingsociety.cigbasis.R;

import engine.GameActivity;

/**
 * Community buildings and decorations: they add happiness (environmental points) to the city.
 */
public class Environmental extends GridObject
{
	public Environmental(Integer id, String key, int state)
	{
		super(id, key, state);
	}

	@Override
	public String getSummary()
	{
		String summary = super.getSummary();
		return summary.equals("") ? GameActivity.instance.getResources().getString(R.string.happiness) + ": " + getEnvironmentalPoints() : summary;
	}
}
