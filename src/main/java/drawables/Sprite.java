/*
 * Base for the scene's drawables: a bitmap with an identifier and a Paint. draw stretches the
 * bitmap over a destination rectangle and can mirror it. Subclasses change only the Paint, such as
 * filtering or color filters, or how the bitmap is made.
 */
package drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A bitmap the scene can draw, known by its identifier.
 */
public class Sprite {
	protected final String identifier;
	protected Bitmap bitmap;
	/**
	 * FILTER_BITMAP_FLAG smooths the bitmap when it is scaled; BitmapSprite can switch this off.
	 */
	protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * One Rect is reused for every draw call, so drawing makes no new objects.
	 */
	private final Rect dst = new Rect();

	protected Sprite(Bitmap bitmap, String identifier) {
		this.bitmap = bitmap;
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public int getWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Draws the bitmap stretched over the given scene rectangle, mirrored horizontally if asked.
	 */
	public void draw(Canvas canvas, int x, int y, int width, int height, boolean mirror) {
		// The field is read once, so the null and recycled checks and the draw use the same
		// bitmap. Drawing a recycled bitmap throws, which is why it is skipped.
		Bitmap b = bitmap;
		if (b == null || b.isRecycled()) return;
		dst.set(x, y, x + width, y + height);
		if (mirror) {
			canvas.save();
			// Mirroring around the vertical line through the rectangle's center keeps the image
			// inside the same dst box. save and restore limit the flip to this one draw.
			canvas.scale(-1, 1, x + width / 2f, 0);
			canvas.drawBitmap(b, null, dst, paint);
			canvas.restore();
		} else {
			canvas.drawBitmap(b, null, dst, paint);
		}
	}
}
