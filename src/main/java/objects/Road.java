package objects;

/**
 * Road tile. A new road (id null) starts in state 1 as a planned road; loaded roads are active.
 */
public class Road extends Track
{
	public static final String KEY = "road";

	public Road(Integer id)
	{
		super(id, KEY, id == null ? 1 : 3);
	}

	@Override
	public boolean isRoad() { return true; }

	/** Straight along y (north-south), straight along x (east-west), or a crossing/end piece. */
	@Override
	public String getImageFileName(Integer level, Integer imageIndex, Integer frame, boolean preview, boolean gray)
	{
		boolean ns = false, ew = false;
		for (TrackNeighbour neighbour : getNeighbours())
			switch (neighbour.getDirection())
			{
				case NORTH: case SOUTH: ns = true; break;
				default: ew = true;
			}
		return ns == ew ? "images/road.png" : ns ? "images/road_ns.png" : "images/road_ew.png";
	}
}
