/*
 * Shows one vehicle mission at a time. open() creates and inflates the window if none exists,
 * stores the mission, and fills the icon, text and a details line of cash cost, cash profit and XP
 * profit before showing it. OK hides the window and then calls confirm() on the stored mission;
 * Cancel only hides. hide() clears the instance, so a later call builds a new window.
 */
package gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;

import gui.component.Button;

/**
 * Window showing a car's mission: its text, what it costs and pays. OK carries it out.
 */
public class Mission extends Window {

	private static Mission instance;

	private vehicles.Mission mission;

	private ImageView icon;
	private TextView text;
	private TextView details;
	private Button ok;
	private Button cancel;

	private Mission() {
		super(R.layout.mission, false);
	}

	public static void open(vehicles.Mission mission) {
		if (instance == null) {
			instance = new Mission();
			instance.inflate();
		}
		// A second open() while the window is visible replaces the mission, so OK confirms the one
		// shown last.
		instance.mission = mission;
		instance.icon.setImageResource(mission.getIconResId());
		instance.text.setText(mission.getText());
		instance.details.setText(GameActivity.instance.getString(R.string.mission_details,
				F.numberFormat(mission.getCashCost(), false), F.numberFormat(mission.getCashProfit(), false), F.numberFormat(mission.getXPProfit(), false)));
		instance.show();
	}

	@Override
	public void hide() {
		super.hide();
		instance = null;
	}

	@Override
	public void getElements() {
		View view = getView();
		icon = (ImageView) view.findViewById(R.id.mission_icon);
		text = (TextView) view.findViewById(R.id.mission_text);
		details = (TextView) view.findViewById(R.id.mission_details);
		ok = (Button) view.findViewById(R.id.mission_ok);
		cancel = (Button) view.findViewById(R.id.mission_cancel);
	}

	@Override
	public void addListeners() {
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!hasFocus()) return;
				// The mission field stays set after hide(), so confirm() still reaches it.
				hide();
				mission.confirm();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!hasFocus()) return;
				hide();
			}
		});
	}
}
