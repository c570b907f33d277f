/*
 * Draws the label once, in the constructor, into its own bitmap. The icon sits at the left,
 * centered vertically, with the outlined amount to its right. The identifier joins the icon's
 * identifier and the amount. clear drops the bitmap reference.
 */
package drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import common.F;

import managers.ResourceManager;

/**
 * A gained amount shown over a building: the currency icon followed by "+amount" (icon only for 0).
 */
public class ProfitLabel {
	private static final int TEXT_SIZE = 22;

	private Bitmap bitmap;
	private final String identifier;

	public ProfitLabel(Image icon, long amount) {
		identifier = icon.getIdentifier() + "+" + amount;
		// Compact form keeps large amounts short, e.g. 1250000 shows as "+1.25M".
		String text = amount == 0 ? "" : "+" + F.numberFormat(amount, true);

		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setTypeface(ResourceManager.getLabelFont());
		fill.setTextSize(TEXT_SIZE);
		fill.setColor(Color.WHITE);
		// The outline paint copies the font and size of the fill paint. It is drawn first so the
		// white fill lands on top of the dark border.
		Paint stroke = new Paint(fill);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(4);
		stroke.setColor(Color.rgb(40, 40, 40));

		int iconW = icon.getWidth(), iconH = icon.getHeight();
		// The 8 extra pixels give a 4-pixel gap after the icon and 4 after the text, which leaves
		// room for the stroke.
		int textW = text.isEmpty() ? 0 : (int) Math.ceil(stroke.measureText(text)) + 8;
		int height = Math.max(iconH, TEXT_SIZE + 8);
		// The minimum of 1 is needed because Bitmap.createBitmap rejects a zero width or height,
		// e.g. a 0 amount with no icon bitmap.
		bitmap = F.createTransparentImage(Math.max(1, iconW + textW), Math.max(1, height));
		Canvas canvas = new Canvas(bitmap);
		if (icon.getBitmap() != null) canvas.drawBitmap(icon.getBitmap(), 0, (height - iconH) / 2f, null);
		if (textW > 0) {
			// This centers the text: when the icon is shorter than 30, height is 22 + 8 = 30 and
			// the baseline is (30 + 22) / 2 - 2 = 24.
			float baseline = (height + TEXT_SIZE) / 2f - 2;
			canvas.drawText(text, iconW + 4, baseline, stroke);
			canvas.drawText(text, iconW + 4, baseline, fill);
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void clear() {
		bitmap = null;
	}
}
