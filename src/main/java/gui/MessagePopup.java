package gui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;

import gui.component.Button;

/**
 * Popup with a header, a text, an image, one button and a close cross (layout sale_notification).
 * Each subclass is its own window, so WindowManager tells them apart.
 */
abstract class MessagePopup extends Window {
	private TextView header;
	private TextView text;
	private ImageView image;
	private Button button;
	private ImageView close;

	MessagePopup() {
		super(R.layout.sale_notification, AnimationStart.FROM_BOTTOM, AnimationEnd.TO_BOTTOM, true);
		inflate();
	}

	@Override
	public void getElements() {
		View view = getView();
		header = (TextView) view.findViewById(R.id.header);
		text = (TextView) view.findViewById(R.id.text);
		image = (ImageView) view.findViewById(R.id.image);
		button = (Button) view.findViewById(R.id.button);
		close = (ImageView) view.findViewById(R.id.close);
	}

	@Override
	public void addListeners() {
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus()) hide();
			}
		});
	}

	/** Shows the popup; the button (hidden when buttonText is null) closes it, then runs action. */
	void open(String headerText, String message, Bitmap bitmap, int imageResId, String buttonText, final Runnable action) {
		header.setText(headerText);
		text.setText(message);
		if (bitmap != null) setDirtyBitmap(image, bitmap);
		else image.setImageResource(imageResId);
		button.setVisibility(buttonText == null ? View.GONE : View.VISIBLE);
		button.setText(buttonText);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!hasFocus()) return;
				hide();
				if (action != null) action.run();
			}
		});
		show();
	}

	/** The text followed by one "+amount currency" line per non-zero amount. */
	static String withAmounts(String text, long cash, long gold, long xp) {
		StringBuilder s = new StringBuilder(text == null ? "" : text);
		if (cash > 0) s.append("\n+").append(F.numberFormat(cash, false)).append(' ').append(string(R.string.cash));
		if (gold > 0) s.append("\n+").append(F.numberFormat(gold, false)).append(' ').append(string(R.string.gold));
		if (xp > 0) s.append("\n+").append(F.numberFormat(xp, false)).append(' ').append(string(R.string.reward_popup_xp));
		return s.toString();
	}

	static String string(int resId, Object... args) {
		return GameActivity.instance.getResources().getString(resId, args);
	}
}
