/*
 * Holds one confirmation window at a time behind static methods. setTitle and setOkListener store
 * the title and OK handler in static fields that outlive the window. open() builds and inflates
 * the window on first use, copies the stored title in and shows it. Hiding drops the instance, so
 * the next open() builds a fresh window.
 */
package gui;

import android.view.View;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import gui.component.Button;

/**
 * A yes/no confirmation. OK hands the tap to the listener, which closes the dialog itself;
 * Cancel just closes it.
 */
public class Dialog extends Window {

	/**
	 * Null when no dialog is built and again after hide(); setTitle and close check it before
	 * touching the view.
	 */
	private static Dialog instance;
	private static String title;
	private static View.OnClickListener okListener;

	private TextView titleView;
	private Button ok;
	private Button cancel;

	private Dialog() {
		super(R.layout.dialog, true);
	}

	public static void setTitle(String text) {
		title = text;
		if (instance != null) instance.titleView.setText(text);
	}

	public static void setOkListener(View.OnClickListener listener) {
		okListener = listener;
	}

	public static void open() {
		if (instance == null) {
			instance = new Dialog();
			instance.inflate();
		}
		// Reapplies the stored title, so a title set while no window existed still shows up.
		instance.titleView.setText(title);
		instance.show();
	}

	public static void close() {
		if (instance != null) instance.hide();
	}

	@Override
	public void hide() {
		super.hide();
		// Clearing the instance here, not in close(), also covers Cancel, which calls hide()
		// directly.
		instance = null;
	}

	@Override
	public void getElements() {
		View view = getView();
		titleView = (TextView) view.findViewById(R.id.dialog_title);
		ok = (Button) view.findViewById(R.id.dialog_ok);
		cancel = (Button) view.findViewById(R.id.dialog_cancel);
	}

	@Override
	public void addListeners() {
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// OK only forwards the tap and does not hide, so the window stays open until the
				// listener calls close().
				if (hasFocus() && okListener != null) okListener.onClick(v);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus()) hide();
			}
		});
	}
}
