/*
 * Moves a fishing boat tile by tile from its port to a random tile north of the port that holds no
 * object, lets it wait there, then brings it back along the same path. Each onSceneUpdate call
 * checks whether the last MoveModifier has stopped and, if so, calls sail. sail builds the path on
 * first use and moves pathIndex forward or back by one tile. The State value drives each step:
 * SAILING_OUT walks forward, FISHING waits for an Alert, SAILING_IN walks backward, and IN_PORT
 * stays put. A static list of boats lets isOccupied stop two boats from choosing the same
 * destination.
 */
package vehicles;

import common.Alert;
import common.Constants;
import common.F;

import drawables.Image;

import engine.Tile;

import game.Game;

import java.util.ArrayList;

import objects.MoveModifier;
import objects.Port;
import objects.SpriteHolder;

/**
 * Randomly sails around the map 
 *
 */
public class Boat extends SpriteHolder
{
	/**
	 * All boats that have been created
	 */
	private static final ArrayList<Boat> boats 		= new ArrayList<Boat>();

	/**
	 * Last argument of every per-tile MoveModifier; it is static, so all boats share it.
	 */
	private static int SPEED						= 1100;
	
	/**
	 * Current heading; setDirection keeps it in step with the sprite image.
	 */
	private Constants.Direction direction = Constants.Direction.NORTH;
	private Port port;
	/**
	 * Tiles from the dock outward. It is null until sail builds it and null again after docking,
	 * so the next trip gets a new route.
	 */
	private ArrayList<Tile> path;
	/**
	 * Reserved end tile. It stays set after docking, so other boats keep avoiding it until this
	 * boat builds a new route and clears it.
	 */
	private Tile destinationTile;
	/**
	 * Index into path of the tile being left or reached. It rises while SAILING_OUT and falls
	 * while SAILING_IN, and 0 is the dock.
	 */
	private int pathIndex;
	
	/**
	 * Only leaving port depends on this flag; a boat already SAILING_IN keeps returning whatever
	 * its value.
	 */
	private boolean isAllowedToSail = true;
	private State state;
	/**
	 * Timer started on reaching the destination; onSceneUpdate switches to SAILING_IN once it
	 * expires.
	 */
	private Alert alert;
	/**
	 * Separate sprite placed above the boat while it is fishing.
	 */
	private SpriteHolder icon;
	
	public enum State
	{
		IN_PORT,
		SAILING_OUT,
		SAILING_IN,
		FISHING
	}
	
	/**
	 * Create a new boat for the given port
	 */
	public Boat(Port port)
	{
		pathIndex = 0;
		this.port = port;

		if(port.mayBeUsed()) {
			state = State.SAILING_OUT;
		}
		else {
			state = State.IN_PORT;
		}
		
		boats.add(this);
		
		// Set initial direction and start tile
		setDirection(direction);
		setFrame(2);

		// The dock tile is two columns right of and one row below the port origin. It is also the
		// first tile of every path sail builds, so the boat starts where its route begins.
		Tile currentTile = Game.grid.getTile(port.getGridX() + 2, port.getGridY() + 1);
		
		// Centres the sprite on the tile: a tile centre of (300, 200) with a 40x30 sprite gives
		// (280, 185).
		int startX = currentTile.getCenterPixelX() - this.getWidth()/2;
		int startY = currentTile.getCenterPixelY() - this.getHeight()/2;
		this.setLocation(startX, startY);
		
		// icon
		icon = new SpriteHolder();
		// setIcon makes the icon visible, so it is hidden straight after until the boat is
		// fishing.
		setIcon("images/icon_fishing.png");
		getIcon().setVisible(false);
	}
	
	/**
	 * Set/change the icon
	 * 
	 * @param assetPath
	 */
	public void setIcon(String assetPath)
	{
		if(assetPath != null)
		{
			Image img = (Image)icon.getSprite();
			
			// The image cache is only asked again when the asset path changes, so repeated calls
			// with the same path keep the current sprite.
			if(img == null || img.getAssetPath() == null || !img.getAssetPath().equals(assetPath)) {
				icon.setSprite(Image.fromCache(assetPath));
			}
			
			icon.setVisible(true);
		}
		else {
			icon.setSprite(null);
			icon.setVisible(false);
		}
	}
	
	/**
	 * Get the boat's icon
	 * 
	 * @return SpriteHolder
	 */
	public SpriteHolder getIcon() {
		return icon;
	}
	
	public Constants.Direction getDirection() {
		return direction;
	}
	
	public boolean isMoving() {
		// A null modifier means the boat has never moved and counts as not moving; progress of 100
		// or more also counts as stopped.
		return moveModifier != null && moveModifier.getProgress() < 100f;
	}
	
	/**
	 * Check if vehicle is done moving
	 */
	public boolean isFinishedMoving() {
		return moveModifier != null && moveModifier.isFinished();
	}
	
	/**
	 * Get the vehicle's current state
	 * 
	 * @return State
	 */
	public State getState()
	{
		return state;
	}
	
	/**
	 * Enable/prevent vehicle from sailing
	 * 
	 */
	public void setAllowToSail(boolean isAllowedToSail)
	{
		this.isAllowedToSail = isAllowedToSail;
		
		// Only a docked boat is switched to SAILING_OUT; passing false never recalls a boat that
		// is already out.
		if(port.mayBeUsed() && isAllowedToSail && state == State.IN_PORT) {
			this.state = State.SAILING_OUT;
		}
	}
	
	/**
	 * Let the boat sail
	 */
	public void sail()
	{
		// Outgoing boats need a usable port and permission on every step, while returning boats
		// step regardless. FISHING and IN_PORT boats do nothing.
		if((port.mayBeUsed() && isAllowedToSail && this.state == State.SAILING_OUT) || this.state == State.SAILING_IN)
		{
			if(path == null)
			{
				// Setting the state here also covers a SAILING_IN boat that has no path.
				this.state = State.SAILING_OUT;
				pathIndex  = 0;
				
				path = new ArrayList<Tile>();
				// The first four tiles run straight north from the dock, one row of decreasing Y
				// per tile, to clear the port.
				path.add(Game.grid.getTile(port.getGridX() + 2, port.getGridY() + 1));
				path.add(Game.grid.getTile(port.getGridX() + 2, port.getGridY()));
				path.add(Game.grid.getTile(port.getGridX() + 2, port.getGridY() - 1));
				path.add(Game.grid.getTile(port.getGridX() + 2, port.getGridY() - 2));
				
				
				destinationTile = null;
				
				// After 100 draws that all hit taken tiles the boat stays in port, and the next
				// call draws again.
				for(int tries = 0; destinationTile == null && tries < 100; tries++)
				{
					// Picks a random column from one left of the port to two past its right edge,
					// and a random row from 0 to four rows above the port. Math.max keeps the row
					// bound at 0 near the top edge.
					Tile tile = Game.grid.getTile(F.getRandom(port.getGridX() - 1, port.getGridX() + port.getBlocksSizeX() + 2), F.getRandom(0, Math.max(0, port.getGridY() - 4)));
					
					if(!isOccupied(tile)) {
						destinationTile = tile;
					}
				}
				if(destinationTile == null) {
					path = null;
					return;
				}
				
				// The route is one side step toward the destination column, then all vertical
				// steps, then the remaining horizontal steps. For a port at (10,20) the straight
				// run ends at (12,18); for destination (8,5) the boat steps to (11,18), goes north
				// to (11,5), then west to (8,5).
				Tile prev = path.get(path.size() - 1);
				
				if(destinationTile.getCoordX() < prev.getCoordX())
				{
					path.add(Game.grid.getTile(prev.getCoordX() - 1, prev.getCoordY()));
					prev = path.get(path.size() - 1);
				}
				
				if(destinationTile.getCoordX() > prev.getCoordX())
				{
					path.add(Game.grid.getTile(prev.getCoordX() + 1, prev.getCoordY()));
					prev = path.get(path.size() - 1);
				}
				
				while(destinationTile.getCoordY() < prev.getCoordY())
				{
					path.add(Game.grid.getTile(prev.getCoordX(), prev.getCoordY() - 1));
					prev = path.get(path.size() - 1);
				}
				
				while(destinationTile.getCoordY() > prev.getCoordY())
				{
					path.add(Game.grid.getTile(prev.getCoordX(), prev.getCoordY() + 1));
					prev = path.get(path.size() - 1);
				}
				
				while(destinationTile.getCoordX() < prev.getCoordX())
				{
					path.add(Game.grid.getTile(prev.getCoordX() - 1, prev.getCoordY()));
					prev = path.get(path.size() - 1);
				}
				
				while(destinationTile.getCoordX() > prev.getCoordX())
				{
					path.add(Game.grid.getTile(prev.getCoordX() + 1, prev.getCoordY()));
					prev = path.get(path.size() - 1);
				}
			}
			
			// Each call makes exactly one move, from path[pathIndex] to the neighbouring entry.
			Tile currentTile = path.get(pathIndex);
			
			// only increase index when sailing out, else decrease index
			if(this.state == State.SAILING_OUT)
			{
				pathIndex++;
				
				// FISHING is set as the move onto the last tile begins. onSceneUpdate shows the
				// icon only once that move has ended.
				if(pathIndex == path.size() - 1)
				{
					this.state = State.FISHING;
					alert = Alert.setRelativeExpirationSeconds(F.getRandom(5, 12)); 
				}
			}
			
			if(this.state == State.SAILING_IN) {
				pathIndex--;
			}
			
			Tile nextTile = path.get(pathIndex);
			
			int startX	  = currentTile.getCenterPixelX() - this.getWidth()/2;
			int startY	  = currentTile.getCenterPixelY() - this.getHeight()/2;
			
			int endX 	  = nextTile.getCenterPixelX() - this.getWidth()/2;
			int endY 	  = nextTile.getCenterPixelY() - this.getHeight()/2;
			
			// Snapping to the start tile first removes any offset left by the previous move.
			this.setLocation(startX, startY);
			
			// Inside the port's footprint the z-index is the column alone. Elsewhere it is column
			// plus row plus one, so tile (11,5) gives 17.
			if(nextTile.getCoordX() >= port.getGridX() && nextTile.getCoordX() <= port.getGridX() + port.getBlocksSizeX() &&
				nextTile.getCoordY() >= port.getGridY() && nextTile.getCoordY() <= port.getGridY() + port.getBlocksSizeY()) {
				this.setZindex(nextTile.getCoordX());
			}
			else {
				this.setZindex(nextTile.getCoordX() + nextTile.getCoordY() + 1);
			}

			// The heading comes from the step: a row increase gives SOUTH, a column decrease WEST
			// and a column increase EAST. Anything else, including a row decrease, keeps NORTH.
			Constants.Direction direction = Constants.Direction.NORTH;
			
			if(nextTile.getCoordY() > currentTile.getCoordY()) {
				direction = Constants.Direction.SOUTH;
			}
			else if(nextTile.getCoordX() < currentTile.getCoordX()) {
				direction = Constants.Direction.WEST;
			}
			else if(nextTile.getCoordX() > currentTile.getCoordX()) {
				direction = Constants.Direction.EAST;
			}
			
			setMoveModifier(new MoveModifier(startX, startY, endX, endY, SPEED));
			setDirection(direction);
			
			// Boat returned to dock
			if(pathIndex == 0)
			{
				this.state = State.IN_PORT;
				path = null;
			}
		}
	}
	
	/**
	 * Set the direction and update the boat's sprite
	 * 
	 * @param direction
	 */
	protected void setDirection(Constants.Direction direction)
	{
		// Each of the four directions has its own image; any other value is stored but leaves the
		// sprite unchanged.
		this.direction = direction;
		
        if(direction == Constants.Direction.WEST) {
	        setSprite(Image.fromCache("images/vehicles/fishingboat_w.png"));
        }
        else if(direction == Constants.Direction.NORTH) {
	        setSprite(Image.fromCache("images/vehicles/fishingboat_n.png"));
        }
        else if(direction == Constants.Direction.SOUTH) {
	        setSprite(Image.fromCache("images/vehicles/fishingboat_s.png"));
        }
        else if(direction == Constants.Direction.EAST) {
	        setSprite(Image.fromCache("images/vehicles/fishingboat_e.png"));
        }
	}
	
	@Override
	public void onSceneUpdate()
	{
		// An expired timer turns a fishing boat around; the steps themselves start through the
		// sail call below.
		if(state != null && state == State.FISHING && alert != null && alert.isExpired()) { 
			state = State.SAILING_IN;
		}
		
		SpriteHolder icon = getIcon();
		
		if(this.getState() == State.FISHING && (!isMoving() || isFinishedMoving())) {
			// Centres the icon horizontally over the boat and raises it by half its own height
			// plus 20 above the boat's top edge.
			icon.setLocation(getX() + (getWidth() - icon.getWidth()) / 2, getY() - (icon.getHeight()/2) - 20);
			icon.setVisible(true);
		}
		else {
			icon.setVisible(false);
		}
		
		// Frames are only changed while the boat is stopped: frame 2 when docked, frame 3 when
		// fishing.
		if(!isMoving()) {
			if(this.getState() == State.IN_PORT) {
				this.setFrame(2);
			} else if(this.getState() == State.FISHING) {
				this.setFrame(3);
			}
		}
		
		
		// Calling sail only after the previous step has ended chains the per-tile moves into one
		// continuous trip.
		if(!isMoving()) {
			sail();
		}
	}
	
	/**
	 * Check if a tile is occupied by an object or is another boat's destination
	 * 
	 * @param tile
	 * @return boolean
	 */
	private static boolean isOccupied(Tile tile)
	{
		// Any object on the tile blocks it. Otherwise the tile is blocked only if some boat,
		// including one back in port, still holds that same Tile instance as its destinationTile.
		if(tile.getObject() == null) {
			for(Boat boat : boats) {
				if(boat.destinationTile == tile) {
					return true;
				}
			}
		} else {
			return true;
		}
		
		return false;
	}
	
}
