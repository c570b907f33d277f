package gui.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The game's push button, a plain button that layouts can name.
 */
public class Button extends android.widget.Button {

	public Button(Context context) {
		super(context);
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
