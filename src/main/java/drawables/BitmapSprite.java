package drawables;

import android.graphics.Bitmap;

/**
 * A sprite made from a bitmap drawn at run time (labels).
 */
public class BitmapSprite extends Sprite {

	/**
	 * @param smooth filter the bitmap when it is drawn scaled
	 */
	public BitmapSprite(Bitmap bitmap, String identifier, boolean smooth) {
		super(bitmap, identifier);
		paint.setFilterBitmap(smooth);
	}
}
