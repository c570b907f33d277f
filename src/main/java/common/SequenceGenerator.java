package common;

import engine.SSActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Weighted rotation of items: each item appears as often as its weight in a shuffled sequence kept
 * in game state under the sequence name. The sequence is rebuilt when it runs out or the weights
 * change.
 */
public class SequenceGenerator
{
	private final String sequenceName;
	private final ArrayList<String> items;
	private final ArrayList<Integer> weightFactors;
	private final boolean weightFactorsChanged;

	public SequenceGenerator(String sequenceName, ArrayList<String> items, ArrayList<Integer> weightFactors, boolean weightFactorsChanged)
	{
		this.sequenceName = sequenceName;
		this.items = items;
		this.weightFactors = weightFactors;
		this.weightFactorsChanged = weightFactorsChanged;
	}

	public String getItem()
	{
		String stored = SSActivity.dcm.getGameStateProperty(sequenceName, "");
		ArrayList<String> sequence = new ArrayList<String>();
		if (!weightFactorsChanged && stored.length() > 0) sequence.addAll(Arrays.asList(stored.split(",")));
		if (sequence.isEmpty())
		{
			for (int i = 0; i < items.size(); i++)
				for (int n = 0; n < weightFactors.get(i); n++) sequence.add(items.get(i));
			Collections.shuffle(sequence);
		}
		String item = sequence.remove(0);
		SSActivity.dcm.setGameStateProperty(sequenceName, F.toString(sequence, ","));
		return item;
	}
}
