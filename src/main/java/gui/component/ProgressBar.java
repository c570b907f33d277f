package gui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A bar filled from the left by its image level (0..10000): the image is clipped to that share
 * of the width.
 */
public class ProgressBar extends ImageView {

	public ProgressBar(Context context) {
		super(context);
	}

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int level = drawable == null ? 0 : drawable.getLevel();
		canvas.save();
		canvas.clipRect(0, 0, getWidth() * level / 10000, getHeight());
		super.onDraw(canvas);
		canvas.restore();
	}
}
