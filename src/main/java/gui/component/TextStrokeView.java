/*
 * onDraw paints the text layout an extra time with a black stroke of STROKE_WIDTH before the
 * normal drawing. It then restores the paint's fill style and colour, so super.onDraw draws the
 * usual text on top. setStrikeThrough changes the shared paint's flags, so the strike line appears
 * in both passes.
 */
package gui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text with a dark outline, drawn as a stroke pass under the normal fill pass.
 */
public class TextStrokeView extends TextView {

	private static final float STROKE_WIDTH = 4f;

	public TextStrokeView(Context context) {
		super(context);
	}

	public TextStrokeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextStrokeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setStrikeThrough(boolean strikeThrough) {
		if (strikeThrough) setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		else setPaintFlags(getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		// Before the first layout pass there is no Layout, and only the normal text is drawn.
		if (layout != null) {
			TextPaint paint = getPaint();
			// The stroke pass uses the same paint that super.onDraw uses, so its colour is saved
			// and restored afterwards.
			int color = paint.getColor();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(STROKE_WIDTH);
			paint.setColor(Color.BLACK);
			canvas.save();
			// Offsetting by the total padding places the stroke exactly under the text that
			// TextView draws.
			canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
			layout.draw(canvas);
			canvas.restore();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
		}
		super.onDraw(canvas);
	}
}
