package engine;

import java.util.ArrayList;

import objects.Road;
import objects.Track;

/**
 * Track laying: in BUILD_TRACK mode the finger plans tracks of the chosen type on free tiles;
 * they are then built or dropped together.
 */
public class IsometricGame {
	private static String trackType = "road";
	private static final ArrayList<Track> planned = new ArrayList<Track>();

	public static void setTrackType(String type) {
		trackType = type;
	}

	/**
	 * Plans a track on a free tile where it may lie and none is planned yet.
	 */
	public static void planTrack(Tile tile) {
		if (tile == null || tile.getObject() != null || !"road".equals(trackType)) return;
		synchronized (planned) {
			for (Track track : planned)
				if (track.getGridX() == tile.getCoordX() && track.getGridY() == tile.getCoordY()) return;
			Track track = new Road(null);
			track.setCoordinates(tile.getCoordX(), tile.getCoordY());
			if (track.isValidLocation()) planned.add(track);
			else track.clear();
		}
	}

	/**
	 * Builds every planned track that can be built (placed and paid); the others are dropped.
	 * @return the number built
	 */
	public static int buildPlannedTracks() {
		int built = 0;
		synchronized (planned) {
			for (Track track : planned) {
				if (track.build()) built++;
				else track.clear();
			}
			planned.clear();
		}
		return built;
	}

	public static void clearPlannedTracks() {
		synchronized (planned) {
			for (Track track : planned) track.clear();
			planned.clear();
		}
	}
}
