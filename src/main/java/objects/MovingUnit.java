/*
 * Moves a sprite along a network of Track tiles. On each scene update, once the previous
 * MoveModifier has finished, the unit steps to a random neighbouring track and swaps its sprite to
 * match the new direction. A static INSTANCES list holds every unit from construction until
 * removeFromScene, and clearAllObjects uses it to tear them all down. Each unit owns an icon
 * sprite that follows it and widens its tap area in isClicked. Units start invisible, appear on
 * their first move, and remove themselves when they cannot continue.
 */
package objects;

import android.graphics.Point;

import common.Constants.Direction;
import common.F;

import drawables.Image;

import engine.GameActivity;
import engine.IsometricShape;
import engine.SSActivity;
import engine.Scene;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class rotates sprites dependent on direction. Also showing icon bubbles and a little more. 
 */
public class MovingUnit extends SpriteHolder
{
	private SpriteHolder icon;
	/**
	 * Shared registry of live units: the constructor adds to it and removeFromScene removes from
	 * it.
	 */
	private static ArrayList<MovingUnit> INSTANCES = new ArrayList<MovingUnit>();
	private int speed;
	/**
	 * The Track class passed to Track.getRandom when the unit needs its first track.
	 */
	private Class track;
	
	private Track currentTrack;
	
	private Direction direction = Direction.NORTH;
	private boolean isValid  = false;
	
	private String imageSouth;
	private String imageEast;
	private String imageNorth;
	private String imageWest;
	private boolean updateImageOnChangeOfDirection = true;
	
	public static void clearAllObjects()
	{
		if (INSTANCES != null)
		{
			try
			{
				// Iterates backwards because removeFromScene removes each unit from this same
				// list. An exception stops the loop, but the list is still cleared afterwards.
				for (int i = INSTANCES.size() - 1; i >= 0; i--)
				{
					MovingUnit mu = INSTANCES.get(i);
					if (mu != null)
					{
						mu.removeFromScene();
					}
				}
			}
			catch (Exception e)
			{
				
			}
			INSTANCES.clear();
		}
	}
	
	public static ArrayList<MovingUnit> getAllObjects()
	{
		if (INSTANCES == null)
			INSTANCES = new ArrayList<MovingUnit>();
		return INSTANCES;
	}
	
	public MovingUnit( String imagePrefix, int _speed, Class<?> _track )
	{
		this(imagePrefix, 1, _speed, _track);
	}
	
	public MovingUnit( String imagePrefix, float scale, int _speed, Class<?> _track )
	{
		if (INSTANCES == null)
			INSTANCES = new ArrayList<MovingUnit>();
		
		INSTANCES.add(this);
		
		this.speed = _speed;
		this.track = _track;
		
		final MovingUnit thisMovingUnit = this;
		// The icon is centred horizontally over the unit, with its bottom edge a third of the way
		// down the unit's sprite. It reports itself invisible in any view but DEFAULT.
		this.icon = new SpriteHolder()
		{
			public int getX() { return thisMovingUnit.getX() + thisMovingUnit.getWidth() / 2 - MovingUnit.this.icon.getWidth() / 2; }
			public int getY() { return thisMovingUnit.getY() + thisMovingUnit.getHeight() / 3 - MovingUnit.this.icon.getHeight(); }
			
			public boolean isVisible()
			{
				if ( SSActivity.viewType != SSActivity.ViewType.DEFAULT )
					return false;
				return super.isVisible();
			}
		};
		
		this.icon.setVisible(false);
		this.icon.setSprite(Image.fromCache("images/icon_exclamation_mark.png"));
		
		// we will set the sprite when we get enough data
		this.setVisible(false);
		
		if ( imagePrefix != null )
		{
			// The suffixes map _1 to south, _2 to east, _3 to north and _4 to west. The first
			// sprite set is the west image, while direction starts as NORTH.
			imageSouth = "images/" + imagePrefix + "_1.png";
			imageEast = "images/" + imagePrefix + "_2.png";
			imageNorth = "images/" + imagePrefix + "_3.png";
			imageWest = "images/" + imagePrefix + "_4.png";
			
			if (scale != 1f)
			{
				this.scale(scale, scale);
			}
			
			this.setSprite(Image.fromCache(this.imageWest));
		}
	}
	
	public boolean isVisible()
	{
		if ( SSActivity.viewType == SSActivity.ViewType.SURFACES )
			return false;
		return super.isVisible();
	}
	
	public SpriteHolder getIcon()
	{
		return icon;
	}
	
	public Direction getDirection()
	{
		return direction;
	}
	
	public boolean isMoving()
	{
		// A unit with no MoveModifier counts as not moving.
		return ( this.moveModifier != null && this.moveModifier.getProgress() < 100 );
	}
	
	public boolean isFinishedMoving()
	{
		return ( this.moveModifier != null && this.moveModifier.isFinished() );
	}
	
	public boolean isValid()
	{
		return this.isValid;
	}
	
	public boolean isDriving()
	{
		return this.isMoving();
	}
	
	public Track getCurrentTrack()
	{
		return this.currentTrack;
	}
	
	public void updateZindex()
	{
		
	}
	
	public void enableImageOnChangeOfDirection()
	{
		this.updateImageOnChangeOfDirection = true;
	}
	
	public void disableImageOnChangeOfDirection()
	{
		this.updateImageOnChangeOfDirection = false;
	}
	
	public void setDirection(Direction dir)
	{
		this.direction = dir;
		// The direction is always stored. The sprite changes only when swapping is enabled and the
		// matching path is non-null.
		if (this.updateImageOnChangeOfDirection)
		{
			if ((dir == Direction.WEST) && (this.imageWest != null))
			{
				this.setSprite(Image.fromCache(this.imageWest));
			}
			else if ((dir == Direction.NORTH) && (this.imageNorth != null))
			{
				this.setSprite(Image.fromCache(this.imageNorth));
			}
			else if ((dir == Direction.SOUTH) && (this.imageSouth != null))
			{
				this.setSprite(Image.fromCache(this.imageSouth));
			}
			else if ((dir == Direction.EAST) && (this.imageEast != null))
			{
				this.setSprite(Image.fromCache(this.imageEast));
			}
		}
	}
	
	public void removeFromScene()
	{
		Scene.remove(this);
		INSTANCES.remove(this);
		if (this.icon != null)
		{
			this.icon.setVisible(false);
			this.icon.setSprite(null);
		}
		this.setVisible(false);
		this.setSprite(null);
	}
	
	public boolean isClicked(int scene_x, int scene_y)
	{
		boolean ret = true;
		// Taps are ignored in the SURFACES view and in DRAGGING mode.
		if (SSActivity.viewType == SSActivity.ViewType.SURFACES || SSActivity.mode == SSActivity.Mode.DRAGGING)
		{
			ret = false;
		}
		else
		{
			try
			{
				int slx = this.getX();
				int sty = this.getY();
				int slw = this.getWidth();
				int sth = this.getHeight();
				
				if (scene_x >= slx && scene_x <= (slx + slw) &&
					scene_y >= sty && scene_y <= (sty + sth))
				{
					// fine
				}
				else
				{
					// Outside its own rectangle, the unit still accepts taps within 15 px of a
					// visible icon. For example, an icon at x 100 that is 20 px wide accepts scene
					// x 86 to 134.
					int margin = 15; // margin around the bubble's touch area
					
					// maybe the bubble was clicked on?
					SpriteHolder bubble = this.getIcon();
					
					if (bubble != null && bubble.isVisible())
					{
						int newScene_x = scene_x - bubble.getX() + margin;
						int newScene_y = scene_y - bubble.getY() + margin;
						
						if (newScene_x > 0 && newScene_x < (bubble.getWidth() + 2 * margin) && 
							newScene_y > 0 && newScene_y < (bubble.getHeight() + 2 * margin))
						{
							// also fine
						}
						else
						{
							ret = false;
						}
					}
					else
					{
						ret = false;
					}
				}
			}
			catch (Exception e)
			{
				// Any exception during the hit test counts as a miss.
				ret = false;
			}
		}
		
		return ret;
	}
	
	public void onRemoveFromScene()
	{
		if (this.icon != null)
		{
			this.icon.setSprite(null);
			this.icon.setVisible(false);
		}
		
		super.onRemoveFromScene();
	}
	
	/**
	 * Checks if two given directions will leave us on a track driving in opposite directions. 
	 * @param one First direction
	 * @param two Second direction
	 * @return True if the directions are opposite, false if they are not.
	 */
	
	private boolean isOppositeDirection( Direction one, Direction two )
	{
		return ( one == Direction.NORTH && two == Direction.SOUTH ) || ( one == Direction.SOUTH && two == Direction.NORTH )
				|| ( one == Direction.EAST && two == Direction.WEST ) || ( one == Direction.WEST && two == Direction.EAST );
	}
	
	public void onSceneUpdate()
	{
		if (GameActivity.isLoadingCompleted())
		{
			// only pick a new track once the current move has finished
			if (this.moveModifier == null || this.moveModifier.isFinished())
			{
				boolean checkOppositeDirections = true;
				
				// if we haven't been assigned a track yet, assign one.
				if ( this.currentTrack == null )
				{
					// The first track is random, so the opposite-direction filter is skipped on
					// this pass.
					this.currentTrack = Track.getRandom(track);
					checkOppositeDirections = false;
				}
				
				try
				{
					// If no track was found, the method returns without removing the unit, so a
					// later update can try again.
					if ( this.currentTrack == null )
						return;
					
					ArrayList<Track.TrackNeighbour> neighbours = this.currentTrack.getNeighbours();

					if ( neighbours.size() > 0 )
					{
						Track.TrackNeighbour tn = null;
						Collections.shuffle(neighbours);
						
						// Picks the first shuffled neighbour that does not reverse the current
						// direction. If every neighbour reverses it, the loop ends holding the
						// last one, so at a dead end the unit turns back.
						for (int i = 0; i < neighbours.size() && ( tn == null || ( checkOppositeDirections &&
								isOppositeDirection(tn.getDirection(), this.getDirection()) ) ); i++)
							tn = neighbours.get(i);
	
						if ( tn != null )
						{
							Track neighbour = tn.getTrack();
	
							Point startPoint;
							Point endPoint;
	
							this.setDirection(tn.getDirection());
	
							// Each point is the track's centre X minus half the sprite width. The
							// sprite's bottom rests on the tile's bottom edge (Y + TILE_HEIGHT -
							// height).
							startPoint = new Point(this.currentTrack.getCenterPixelX() - this.getWidth() / 2, this.currentTrack.getY() + IsometricShape.TILE_HEIGHT - this.getHeight());
							endPoint = new Point(neighbour.getCenterPixelX() - this.getWidth() / 2, neighbour.getY() + IsometricShape.TILE_HEIGHT - this.getHeight());
							
							// The unit snaps to the current track's start point before each move,
							// discarding any offset left by the previous modifier.
							this.setLocation(startPoint.x, startPoint.y);
							this.updateZindex();
							this.setMoveModifier(new MoveModifier(startPoint.x, startPoint.y, endPoint.x, endPoint.y, this.speed));
							// currentTrack advances to the destination now, so the next update
							// chooses neighbours from there.
							this.currentTrack = neighbour;
							this.setVisible(true);
							
							return;
						}
					}
				}
				catch (Exception e)
				{
					F.debug(e);
				}
				// Reached when there are no neighbours or an exception occurred: the unit leaves
				// the scene and the registry.
				this.removeFromScene();
			}
		}
	}
}
