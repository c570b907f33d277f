package objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.e3roid.drawable.texture.AssetTexture;

import common.F;
import common.Rectangle;

import drawables.BitmapSprite;
import drawables.Image;
import drawables.ProfitLabel;
import drawables.Sprite;

import engine.GameActivity;
import engine.Layer;
import engine.Scene;

import java.util.ArrayList;

/**
 * A sprite holder for quick access to a Sprite and properties
 *
 */
public class SpriteHolder {
	/**
	 * Filtered variants are made lazily on first use and reused. clearCache drops them all.
	 */
	protected Image imageRed;
	protected Image imageGray;
	protected Image imageGreen;
	protected Image imageBlue;
	protected Image imageSemiTrans;
	protected Image imageOriginal;
	
	private boolean isPreloadingRequired = false;
	private boolean paintWhenOutsideViewport = false;
	private boolean isWithinViewport = true;
	/**
	 * Starts true so the first viewport test computes bounds instead of returning the default.
	 */
	private boolean locationChanged = true;
	private boolean hasMoved = false;

	// default to true
	private boolean enableGlTextureDelete = true;
	
	/** SpriteHolder visible, defaults to true */
	public boolean visible = true;
	/** Horizontally mirrored SpriteHolder, defaults to false */
	public boolean mirror = false;
	/** SpriteHolder x scale, defaults to 1.0f */
	public float scaleX = 1.0f;
	/** SpriteHolder y scale, defaults to 1.0f */
	public float scaleY = 1.0f;
	/** current animation frame, 0 is default */
	private int currentFrame = 0;
	/** SpriteHolder x location */
	private int x = -1000;
	/** SpriteHolder y location */
	private int y = -1000;
	/** SpriteHolder width */
	private int width = 0;
	/** SpriteHolder height */
	private int height = 0;
	/** Layer location in scene */
	private int zIndex = 0;
	/** Sprite drawing priority (use high number for straight horizontal or vertical) */
	private int zPriority = 0;

	/** The SpriteHolders Sprite */
	public Sprite sprite;
	
	/** The SpriteHolders MoveModifier */
	public MoveModifier moveModifier;

	private Layer layer;
	
	private ProfitLabels profitLabels;

	/**
	 * Remove all image objects after this profile is fully processed.
	 * Useful for garbage collection on objects which aren't needed anymore.
	 */
	public void clearCache() {
		imageRed = null;
		imageGray = null;
		imageGreen = null;
		imageBlue = null;
		imageSemiTrans = null;
		imageOriginal = null;
	}
	
	/**
	 * Removes this holder from the Scene when it is collected. All exceptions are swallowed.
	 */
	@Override
	public void finalize() {
		try {
			Scene.remove(this);
			if (profitLabels != null)
				profitLabels.clear();
			profitLabels = null;
			moveModifier = null;
			imageRed = null;
			imageGray = null;
			imageGreen = null;
			imageBlue = null;
			imageSemiTrans = null;
			imageOriginal = null;
			sprite = null;
			
			super.finalize();
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Get if preloading is required
	 * @return isPreloadingRequired
	 */
	public boolean isPreloadingRequired() {
		return isPreloadingRequired;
	}

	/**
	 * Set if preloading is required
	 * @param isPreloadingRequired
	 */
	public void setPreloadingRequired(boolean isPreloadingRequired) {
		this.isPreloadingRequired = isPreloadingRequired;
	}
	
	/**
	 * Force paint when object is outside viewport
	 * @param preloadWhenOutsideViewport
	 */
	public void setPaintWhenOutsideViewport(boolean preloadWhenOutsideViewport) {
		this.paintWhenOutsideViewport = preloadWhenOutsideViewport;
	}

	/**
	 * Check if SpriteHolder is within current viewport
	 * @param recalculate
	 * @param viewport_x
	 * @param viewport_y
	 * @param viewport_width
	 * @param viewport_height
	 * @return
	 */
	public boolean isWithinViewport(boolean recalculate, int viewport_x, int viewport_y, int viewport_width, int viewport_height) {
		// A zero-size holder is never in view, even when painting outside the viewport is forced.
		if (width == 0 || height == 0) {						
			return false;
		} else if (paintWhenOutsideViewport) {
			return true;
		} else if (recalculate || locationChanged) {
			
			// A running move reports its own position, so culling follows the animation.
			int this_x = (moveModifier != null) ? moveModifier.getX() : getX();
			int this_y = (moveModifier != null) ? moveModifier.getY() : getY();
			// bounds extended by a quarter of the size on each side
			int h_x1 = this_x - (width / 4);
			int h_x2 = h_x1 + width * 3 / 2;
			int h_y1 = this_y - (height / 4);
			int h_y2 = h_y1 + height * 3 / 2;
			// Negative viewport offsets are mirrored to positive, e.g. -300 becomes 300.
			int v_x1 = (viewport_x <= 0) ? 0 - viewport_x : viewport_x;
			int v_x2 = (v_x1 + viewport_width <= 0) ? 0 - (v_x1 + viewport_width) : v_x1 + viewport_width;
			int v_y1 = (viewport_y <= 0) ? 0 - viewport_y : viewport_y;
			int v_y2 = (v_y1 + viewport_height <= 0) ? 0 - (v_y1 + viewport_height) : v_y1 + viewport_height;
			
			// Within the viewport when the bounds overlap it both across and down.
			isWithinViewport = ((h_x1 >= v_x1 && h_x1 <= v_x2) ||
									(h_x2 >= v_x1 && h_x2 <= v_x2) ||
									(h_x1 <= v_x1 && h_x2 >= v_x2)) &&
									((h_y1 >= v_y1 && h_y1 <= v_y2) ||
									(h_y2 >= v_y1 && h_y2 <= v_y2) ||
									(h_y1 <= v_y1 && h_y2 >= v_y2));
			
			// The result is cached until the location changes or a recalculation is requested.
			locationChanged = false;
			
			return isWithinViewport;
		} else {
			return isWithinViewport;
		}
	}

	/**
	 * Get moveModifier
	 * @return moveModifier
	 */
	public MoveModifier getMoveModifier() {
		return moveModifier;
	}
	
	/**
	 * Check if scale is different than 1.0f
	 * @return true if SpriteHolder x or y scale value is different than 1.0f
	 */
	public boolean isScaled() {
		return scaleX != 1.0f || scaleY != 1.0f;
	}
	
	/**
	 * Get x scale factor
	 * @return scaleX
	 */
	public float getScaleX() {
		return scaleX;
	}
	
	/**
	 * Get y scale factor
	 * @return scaleY
	 */
	public float getScaleY() {
		return scaleY;
	}
	
	/**
	 * Get scale factor for overlay icons
	 * @return scaled value
	 */
	public float getIconScale() {
		return 1.0f;
	}
	
	/**
	 * Get x location for overlay icons, relative to SpriteHolder location
	 * @return scaled value
	 */
	public int getIconLocationX(int iconWidth) {
		return getX() + (getWidth() - iconWidth) / 2;
	}
	
	/**
	 * Get y location for overlay icons, relative to SpriteHolder location
	 * @return scaled value
	 */
	public int getIconLocationY(int iconHeight) {
		return getY() + (getHeight() / 2);
	}
	
	/**
	 * Enable / Disable if deleting GLTexture is allowed.
	 */
	public void setEnableGlTextureDelete(boolean enable) {		
		enableGlTextureDelete = enable;
	}
	
	/**
	 * Check if deleting GLTexture is allowed
	 */
	public boolean enableGlTextureDelete() {		
		return enableGlTextureDelete;
	}

	/**
	 * Get non scaled bounds
	 * @return non scaled rectangle
	 */
	public Rectangle getNonScaledBounds() {
		return new Rectangle(getX(), getY(), getWidth(), getHeight());
	}
	
	/**
	 * Get layer
	 * @return layer
	 */
	public Layer getLayer() {
		return layer;
	}
	
	/**
	 * Get x location
	 * @return x (moveModifier.getX() if set, otherwise x is returned)
	 */
	public int getX() {
		return (moveModifier != null) ? moveModifier.getX() : x;
	}
	
	/**
	 * Get y location
	 * @return y (moveModifier.getY() if set, otherwise y is returned)
	 */
	public int getY() {
		return (moveModifier != null) ? moveModifier.getY() : y;
	}
	
	/**
	 * Get current frame
	 * @return currentFrame
	 */
	public int getCurrentFrame() {
		return currentFrame;
	}
	
	/**
	 * Get scaled translated width
	 * @return width x scale
	 */
	public int getWidth() {
		if (width == 0)
			return 0;
		else
			return (int)(width * scaleX);
	}
	
	/**
	 * Get scaled translated height
	 * @return height x scale
	 */
	public int getHeight() {
		if (width == 0)
			return 0;
		else
			return (int)(height * scaleY);
	}
	
	/**
	 * Check if mirrored horizontally
	 * @return mirror
	 */
	public boolean isMirrored() {
		return mirror;
	}
	
	/**
	 * Check if visible
	 * @return visible
	 */
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Set horizontally mirrored
	 * @param mirror
	 */
	public void setMirrored(boolean mirror) {
		this.mirror = mirror;
	}
	
	/**
	 * Invert mirror value
	 */
	public void mirror() {
		mirror = !mirror;
	}
	
	/**
	 * Get the SpriteHolders sprite
	 * @return
	 */
	public Sprite getSprite() {
		return sprite;
	}
	
	/**
	 * Get scene zIndex
	 * @return
	 */
	public int getZindex() {
		return zIndex;
	}
	
	/**
	 * Get sprite drawing priority
	 * @return
	 */
	public int getZpriority() {
		return zPriority;
	}
	
	/**
	 * Set moveModifier, started directly when not null
	 * @param moveModifier
	 */
	public void setMoveModifier(MoveModifier moveModifier) {
		// Starts only a non-null modifier. Passing null with startNow true throws.
		setMoveModifier(moveModifier, (moveModifier != null));
	}
	
	/**
	 * Set moveModifier and optionally start it
	 * @param moveModifier
	 * @param startNow
	 */
	public void setMoveModifier(MoveModifier moveModifier, boolean startNow) {
		this.moveModifier = moveModifier;
		if (startNow)
			this.moveModifier.start();
	}
	
	/**
	 * Scale SpriteHolder x or y value
	 * @param scaleX
	 * @param scaleY
	 */
	public void scale(float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
	
	/**
	 * Set current animation frame
	 * @param frame
	 */
	public void setFrame(int frame) {
		currentFrame = frame;
	}
	
	/**
	 * Set scene zIndex (with scene sort)
	 * @param z
	 */
	public void setZindex(int z) {
		setZindex(z, true);
	}
	
	/**
	 * Set scene zIndex
	 * @param z
	 */
	public void setZindex(int z, boolean sort) {
		int oldZ = zIndex;
		zIndex = z;
		// Re-sorts only when the value changes and the holder is already in a layer.
		if (sort && z != oldZ && layer != null)
			Scene.forceSortOnNextDraw();
	}
	
	/**
	 * Set sprite drawing priority
	 * @param z
	 */
	public void setZpriority(int z) {
		int oldZ = zPriority;
		zPriority = z;
		if (z != oldZ && layer != null)
			Scene.forceSortOnNextDraw();
	}
	
	/**
	 * Set location
	 * @param x
	 * @param y
	 */
	public void setLocation(int x, int y) {
		// A pending change stays flagged until the next viewport check.
		locationChanged = locationChanged || this.x != x || this.y != y;
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Set visibility flag
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	/**
	 * Set SpriteHolder sprite, add to Scene and Layer based on sprite identifier and update sprite dimensions
	 * @param sprite
	 */
	public void setSprite(Sprite sprite) {
		// A null sprite zeroes the size, which keeps the holder out of view, but the previous
		// sprite reference and layer are kept.
		if (sprite == null) {
			height = 0;
			width = 0;
		} else {

			// Size is refreshed only for a new identifier, so swapping in a same-identifier
			// filtered image keeps the old size.
			if (this.sprite == null || !sprite.getIdentifier().equals(this.sprite.getIdentifier())) {
				width = sprite.getWidth();
				height = sprite.getHeight();
			}
			
			// The holder joins the Scene once, with the first identified sprite. Its layer never
			// changes afterwards.
			if (sprite != null && sprite.getIdentifier() != null && layer == null) {
				layer = Scene.getLayer(sprite);
				Scene.add(this);
			}
			
			this.sprite = sprite;
		}
	}
	
	/**
	 * Create a new Image Sprite
	 * @param path (fully qualified image path)
	 */
	public void createSprite(String path) {
		setSprite(Image.fromCache(path));
	}
	
	/**
	 * Set SpriteHolder sprite to original image
	 */
	public void restoreOriginal() {
		// Does nothing until a filter method has recorded the original.
		if (sprite instanceof Image) {
			if (imageOriginal != null) {
				if (getSprite() != imageOriginal)
					setSprite(imageOriginal);
			}
		}
	}
	
	/**
	 * Set SpriteHolder sprite to red filtered image
	 */
	public void makeRed() {
		if (sprite instanceof Image) {
			Image image = (Image)sprite;
			// The first filter call remembers the unfiltered image. Each filter is built from
			// that original, so a red made after gray is not a filtered gray.
			if (imageOriginal == null)
				imageOriginal = image;
			if (imageRed == null)
				imageRed = imageOriginal.applyFilter(AssetTexture.Filter.RED);
			if (getSprite() != imageRed)
				setSprite(imageRed);
		}
	}
	
	/**
	 * Set SpriteHolder sprite to gray filtered image
	 */
	public void makeGray() {
		if (sprite instanceof Image) {
			Image image = (Image)sprite;
			if (imageOriginal == null)
				imageOriginal = image;
			if (imageGray == null)
				imageGray = imageOriginal.applyFilter(AssetTexture.Filter.GRAY);
			if (getSprite() != imageGray) {
				setSprite(imageGray);
			}
		}
	}
	
	/**
	 * Set SpriteHolder sprite to green filtered image
	 */
	public void makeGreen() {
		if (sprite instanceof Image) {
			Image image = (Image)sprite;
			if (imageOriginal == null)
				imageOriginal = image;
			if (imageGreen == null)
				imageGreen = imageOriginal.applyFilter(AssetTexture.Filter.GREEN);
			if (getSprite() != imageGreen)
				setSprite(imageGreen);
		}
	}
	
	/**
	 * Set SpriteHolder sprite to semi transparent filtered image
	 */
	public void makeSemiTransparent() {
		if (sprite instanceof Image) {
			Image image = (Image)sprite;
			if (imageOriginal == null)
				imageOriginal = image;
			if (imageSemiTrans == null)
				imageSemiTrans = imageOriginal.applyFilter(AssetTexture.Filter.SEMI_TRANSPARENT);
			if (getSprite() != imageSemiTrans)
				setSprite(imageSemiTrans);
		}
	}
	
	/**
	 * Set SpriteHolder sprite to blue filtered image
	 */
	public void makeBlue() {
		if (sprite instanceof Image) {
			Image image = (Image)sprite;
			if (imageOriginal == null)
				imageOriginal = image;
			if (imageBlue == null)
				imageBlue = imageOriginal.applyFilter(AssetTexture.Filter.BLUE);
			if (getSprite() != imageBlue)
				setSprite(imageBlue);
		}
	}
	
	/**
	 * Check if SpriteHolder has moved. Will set to true once move modifier exists, 
	 * and stays true afterwards
	 * @return
	 */
	public boolean hasMoved() {
		return hasMoved;
	}
	
	/**
	 * Check if move modifier has existed and finished, and continue with the follow-up move modifier.
	 */
	public void onSceneUpdate() {
		// Latches: once a modifier has been seen, hasMoved stays true even after the modifier is
		// dropped.
		if (!hasMoved && moveModifier != null)
			hasMoved = true;
		// Chains to the follow-up move, which is started right away.
		if (moveModifier != null && moveModifier.isFinished() && moveModifier.afterMoveModifier != null) {
			setMoveModifier(moveModifier.afterMoveModifier);
		}
	}
	
	/**
	 * Remove all additional sprites from Scene.
	 */
	public void onRemoveFromScene() {
		clearProfitLabels();
	}
	
	/**
	 * Create profit labels as a single sprite if labels exist.
	 * The sprite moveModifier is started when ProfitLabels.animate() is called.
	 * When moveModifier is complete, ProfitLabels.check() checks and clears when done.
	 * @param labels profit labels to create image for
	 */
	public void createLabels(ArrayList<ProfitLabel> labels) {
		// Old labels are cleared first so their sprite leaves the Scene before being replaced.
		if (profitLabels != null)
			profitLabels.clear();
		profitLabels = new ProfitLabels(labels, this);
	}
	
	/**
	 * Clear all profit labels and sprites, set to null.
	 */
	public void clearProfitLabels() {
		if (profitLabels != null)
			profitLabels.clear();
		profitLabels = null;
	}
	
	/**
	 *  Start flyover animation for profit labels. 
	 */
	public void animateProfitLabels() {
		if (profitLabels != null)
			profitLabels.animate();
	}
	
	/**
	 * Check if profit labels are complete and reset if done.
	 */
	public void checkProfitLabels() {
		if (profitLabels != null)
			profitLabels.check();
	}


	/**
	 * ProfitLabels class for handling updating of profit labels
	 *
	 */
	public class ProfitLabels {
		
		private ArrayList<ProfitLabel> labels;
		private BitmapSprite sprite;		
		private SpriteHolder unit;
		private SpriteHolder holder;
		
		public ProfitLabels(ArrayList<ProfitLabel> labels, SpriteHolder unit) {
			
			this.unit = unit;
			this.labels = labels;
			createSprites();
		}
		
		@Override
		public void finalize() {
			clear();
			try {
				super.finalize();
			} catch (Throwable t) {
				
			}
		}
	
		/**
		 * Create profit labels as a single sprite if labels exist.
		 * The sprite moveModifier is started when ProfitLabels.animate() is called.
		 * When moveModifier is complete, ProfitLabels.check() checks and clears when done.
		 */
		public void createSprites() {
			
			// labels must not be null. An empty list creates no sprite.
			if (labels.size() > 0) {
				int count = 0;
				String identifier = "";
				
				// build a vertical view holding all label bitmaps
				LinearLayout view = new LinearLayout(GameActivity.instance);
				view.setOrientation(LinearLayout.VERTICAL);
				
				for (ProfitLabel label : labels) {
					if (label.getBitmap() != null) {
						// Combined identifier, e.g. labels a and b give the sprite identifier
						// "/label_#a#b".
						identifier += "#" + label.getIdentifier();
						ImageView iv = new ImageView(GameActivity.instance);
						iv.setImageBitmap(label.getBitmap());
						view.addView(iv, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
						count++;
					}
				}
				
				if (count > 0) {
					view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					// UNSPECIFIED lets the layout take its natural size for the bitmap.
					view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					
					// create bitmap wrapper, covering all labels for this unit
					if (view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0) {
						Bitmap bitmap = F.createTransparentImage(view.getMeasuredWidth(), view.getMeasuredHeight());
					    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
					 
				
					    if (bitmap != null) {
						    try {				    
							    if (!bitmap.isRecycled()) {
									// draw view to bitmap
									view.draw(new Canvas(bitmap));
									sprite = new BitmapSprite(bitmap, "/label_" + identifier, false);
							    	
									final ProfitLabels labels = this;
									// This holder clears its labels once its own move has
									// finished.
									holder = new SpriteHolder() {
										
										@Override
										public void onSceneUpdate() {
											super.onSceneUpdate();
											
											// clear the labels once the flyover has finished
											if (holder != null && holder.hasMoved() && holder.getMoveModifier() != null && holder.getMoveModifier().isFinished()) {
												labels.clear();
											}
										}
									};
									
									// Hidden until animate() makes it visible and starts the move.
									holder.setVisible(false);
									holder.setSprite(sprite);
									
									// Centred on the unit, e.g. unit x 100, width 80 and label
									// width 40 give 120. Vertically it starts a fifth down the
									// unit, minus half the label height.
									int m_x = unit.getX() + (unit.getWidth() - holder.getWidth()) / 2;
									int m_y = unit.getY() + (unit.getHeight() / 5) - (holder.getHeight() / 2);
			
									holder.setLocation(m_x, m_y);
									// Rises 50 over a duration of 2000. It is not started here.
									holder.setMoveModifier(new MoveModifier(m_x, m_y, m_x, m_y - 50, 2000), false);
							    }
						    } catch (Exception e) {
						    	F.debug(e);
						    }
					    }
					}
				}
			}
		}
		
		/**
		 * Start flyover animation for profit labels
		 */
		public void animate() {
			if (holder != null && holder.getMoveModifier() != null) {
				holder.setVisible(true);
				holder.getMoveModifier().start();
			}
		}

		/**
		 * Check label is complete and clear when done. 
		 */
		public void check() {
			// Hides and clears only after the move has finished. Before that it does nothing.
			if (holder != null && holder.getMoveModifier() != null && holder.getMoveModifier().isFinished()) {
				holder.setVisible(false);
				clear();
			}
		}

		/**
		 * Clear all labels, sprites and set to null
		 */
		public void clear() {
			// After the first call both fields are null, so a second call does nothing.
			if (labels != null) {
				for (ProfitLabel label : labels)
					label.clear();
				if (labels != null)
					labels.clear();
			}
			if (holder != null) {
				Scene.remove(holder);
				holder.setSprite(null);
				holder.setVisible(false);
			}
			labels = null;
			holder = null;
		}
		
	}

}
