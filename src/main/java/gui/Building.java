/*
 * Shows one shared menu window for a tapped grid object: speedup buttons (gold, cash or video)
 * while the object is busy, otherwise upgrade, relocate, store and demolish options. showObject
 * creates and inflates the single instance through checkInstance, binds the object and calls
 * update, which rebuilds visibility and click listeners for the object's current state and
 * schedules itself again every 500 ms through reload while the window stays visible. hide clears
 * the static instance, which ends that refresh loop and makes the next showObject build a fresh
 * window. The shared buttonClicked flag, reset only in showObject, blocks further actions once one
 * has been committed.
 */
package gui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import drawables.Image;
import drawables.ProfitLabel;

import engine.GameActivity;

import game.Game;
import game.GameState;
import game.Sfx;

import gui.component.Button;

import java.util.ArrayList;

import managers.AdManager;
import managers.ObjectManager;
import managers.WindowManager;

import objects.GridObject;
import objects.StaticUnit;

/**
 * Displays an object menu
 */
public class Building extends Window {

	/** Instance */
	private static Building instance;

	/** Close object menu buttons */
	private ImageView close;

	/** Preview image */
	private ImageView preview;

	/** Image of preview */
	private Bitmap previewBitmap;

	/** Name of the object */
	private TextView title;

	/** Options: upgrade, relocate, store and demolish */
	private View options;
	/**
	 * Icons of the upgrade, relocate, store and demolish options, with their labels in text1 to
	 * text4; all eight are made visible together whenever the regular options are shown.
	 */
	private ImageView option1;
	private ImageView option2;
	private ImageView option3;
	private ImageView option4;
	private TextView text1;
	private TextView text2;
	private TextView text3;
	private TextView text4;

	/** Summary of the object */
	private TextView properties;

	/** Object */
	private GridObject object;

	/** Buttons */
	private View buttons;
	/**
	 * The gold and cash buttons sit in the buttons group and the video button in buttons_video;
	 * during a busy state update shows only one of the two groups.
	 */
	private Button speedup_gold;
	private Button speedup_cash;
	private View buttons_video;
	private Button speedup_video;

	/** Used to prevent click on both options and speedup button */
	private boolean buttonClicked = true;

	/** Constructor */
	private Building() {
		super(R.layout.objectmenu, false);
	}

	/** Show the object */
	public static void showObject(GridObject obj) {
		// A request is ignored while a menu is already visible, so a second tap cannot swap the
		// bound object under listeners that are still live; isOpen needs both an instance and the
		// WindowManager reporting it visible.
		if (isOpen() == false && obj != null) {
			checkInstance();
			// The flag starts as true, so a freshly inflated window accepts no option or speedup
			// clicks until it is bound to an object here.
			instance.buttonClicked = false;
			instance.object = obj;
			instance.update();
			instance.show();
		}
	}

	/** Close the object */
	public static void close() {
		if (instance != null) {
			instance.hide();
		}
	}

	@Override
	public void hide() {
		// Clearing the static instance makes the pending reload callback stop, and dropping the
		// bitmap lets the next object load its own preview.
		super.hide();
		instance = null;
		previewBitmap = null;
	}

	/** Check if an instance is available */
	public static void checkInstance() {
		if (instance == null) {
			instance = new Building();
			instance.inflate();
		}
	}

	/** Is the menu open? */
	public static boolean isOpen() {
		return instance != null && WindowManager.isVisible(Building.class.getName());
	}

	@Override
	public void getElements() {
		View view = getView();
		close = (ImageView) view.findViewById(R.id.close_objectmenu);
		preview = (ImageView) view.findViewById(R.id.preview);
		title = (TextView) view.findViewById(R.id.name);
		options = view.findViewById(R.id.options);
		option1 = (ImageView) view.findViewById(R.id.option1);
		option2 = (ImageView) view.findViewById(R.id.option2);
		option3 = (ImageView) view.findViewById(R.id.option3);
		option4 = (ImageView) view.findViewById(R.id.option4);
		text1 = (TextView) view.findViewById(R.id.text_option1);
		text2 = (TextView) view.findViewById(R.id.text_option2);
		text3 = (TextView) view.findViewById(R.id.text_option3);
		text4 = (TextView) view.findViewById(R.id.text_option4);
		properties = (TextView) view.findViewById(R.id.properties);
		buttons = view.findViewById(R.id.buttons);
		buttons_video = view.findViewById(R.id.button_video);
		speedup_gold = (Button) view.findViewById(R.id.button_speedup_gold);
		speedup_cash = (Button) view.findViewById(R.id.button_speedup_cash);
		speedup_video = (Button) view.findViewById(R.id.button_speedup_video);
	}

	@Override
	public void addListeners() {
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Only acts when this window has focus, so a dialog opened on top of the menu
				// blocks the close button.
				if (hasFocus()) {
					hide();
				}
			}
		});
	}

	/** Returns the shown object while the menu is visible */
	public static StaticUnit getObject() {
		// Yields null whenever the menu is closed or hidden, even if a stale object reference is
		// still held.
		return instance != null && WindowManager.isVisible(Building.class.getName()) ? instance.object : null;
	}

	/** Update the window with data from the object */
	public void update() {
		checkInstance();

		// Set the title
		title.setText(object.getName());

		// Set preview
		if (previewBitmap == null) {
			// The preview is fetched once per opening and reused by every 500 ms refresh until
			// hide clears it.
			previewBitmap = ObjectManager.getPreviewBitmap(object.getKey());
		}
		if (instance != null) {
			instance.setDirtyBitmap(preview, previewBitmap);
		} else {
			preview.setImageBitmap(previewBitmap);
		}

		// Set object properties
		properties.setText(object.getSummary());

		// Show speedup buttons while building (2), upgrading (4) or demolishing (5)
		if (object.getState() == 2 || object.getState() == 5 || object.getState() == 4) {

			// Disable options
			options.setVisibility(View.GONE);

			// Show buttons
			buttons.setVisibility(View.VISIBLE);
			buttons_video.setVisibility(View.GONE);

			// Set cost
			final long speedup100_gold = object.getSpeedUpCostGold();
			// These values are captured when update runs; because update reruns every 500 ms, the
			// listeners below are rebuilt each refresh and a click uses the costs from the latest
			// one.
			final long speedup100_cash = object.getSpeedUpCostCash();
			final long speedup100_xp = object.getSpeedUpProfitXP();
			final long speedup100_seconds = object.getSpeedUpSeconds();

			// Shared by the gold, cash and video paths; XP is added before the speedup, and a
			// floating XP label is shown only when the reward is positive.
			final Runnable speedup = new Runnable() {
				@Override
				public void run() {
					// Add XP
					GameState.addXP(speedup100_xp);

					// Speedup
					object.speedUp(speedup100_seconds);

					// Display XP
					if (speedup100_xp > 0) {
						ArrayList<ProfitLabel> labels = new ArrayList<ProfitLabel>();
						labels.add(new ProfitLabel(Image.fromCache("images/icon_xp.png"), speedup100_xp));
						object.createLabels(labels);
						object.animateProfitLabels();
					}

					// Some nice sound
					Sfx.fairy();
				}
			};

			final Runnable showVideo = new Runnable() {
				@Override
				public void run() {
					// speedup is handed over as a callback, so the reward runs only if and when
					// the ad manager invokes it.
					AdManager.showVideo(speedup);
					object.focus();
				}
			};

			// Default actions
			speedup_gold.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (buttonClicked == false && WindowManager.hasFocus(Building.class.getName())) {
						// A shortfall opens the bank for the difference, e.g. a cost of 12 gold
						// with 5 owned asks for 7; buttonClicked stays false so the player can
						// retry after buying.
						if (speedup100_gold > GameState.getAmountGold()) {
							GoToBank.open(0, speedup100_gold - GameState.getAmountGold());
						} else if (object.getState() != 3) {
							buttonClicked = true;
							Game.trackGoldEvent("Speedup", speedup100_gold);

							if (object.getState() == 2) {
								Game.goldSpentOnUpspeedingConstruction(object.getKey(), speedup100_gold);
							} else if (object.getState() == 4) {
								Game.goldSpentOnUpspeedingAnUpgrade(object.getKey(), speedup100_gold);
							} else if (object.getState() == 5) {
								Game.goldSpentOnUpspeedingDestroy(object.getKey(), speedup100_gold);
							}

							// Gold is taken before the speedup runs, and hide then closes the menu
							// and ends the refresh loop.
							GameState.substractGold(speedup100_gold);
							speedup.run();
							hide();
						}
					}
				}
			});

			// Default actions
			speedup_cash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (buttonClicked == false && WindowManager.hasFocus(Building.class.getName())) {
						if (speedup100_cash > GameState.getAmountCash()) {
							GoToBank.open(speedup100_cash - GameState.getAmountCash(), 0);
						} else if (object.getState() != 3) {
							buttonClicked = true;
							Game.trackCashEvent("Speedup", speedup100_cash);
							GameState.substractCash(speedup100_cash);
							speedup.run();
							hide();
						}
					}
				}
			});

			// Speedup with video
			speedup_video.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (buttonClicked == false && WindowManager.hasFocus(Building.class.getName()) && object.getState() != 3) {
						buttonClicked = true;
						// All windows close before the ad is shown; no currency is charged on this
						// path.
						WindowManager.closeAll();
						showVideo.run();
					}
				}
			});

			// Offer a video speedup for cheap, short upgrades
			if (object.getState() == 4 && speedup100_gold == 1 && speedup100_seconds <= (30 * 60) && AdManager.isVideoAvailable()) {
				properties.setText(object.getSummary());

				buttons_video.setVisibility(View.VISIBLE);
				buttons.setVisibility(View.GONE);
			} else {
				properties.setText(object.getSummary() + "\n\n" + GameActivity.instance.getResources().getString(R.string.building_speedup, speedup100_gold, F.numberFormat(speedup100_cash, false)));

				buttons.setVisibility(View.VISIBLE);
				buttons_video.setVisibility(View.GONE);
			}
		} else if (object.disableOptions()) {
			options.setVisibility(View.GONE);
			buttons.setVisibility(View.GONE);
			buttons_video.setVisibility(View.GONE);
		}

		// Show regular options
		else {
			options.setVisibility(View.VISIBLE);
			buttons.setVisibility(View.GONE);
			buttons_video.setVisibility(View.GONE);

			option1.setImageResource(R.drawable.option_upgrade);
			option2.setImageResource(R.drawable.option_relocate);
			option3.setImageResource(R.drawable.option_store);
			option4.setImageResource(R.drawable.option_demolish);

			option1.setVisibility(View.VISIBLE);
			option2.setVisibility(View.VISIBLE);
			option3.setVisibility(View.VISIBLE);
			option4.setVisibility(View.VISIBLE);
			text1.setVisibility(View.VISIBLE);
			text2.setVisibility(View.VISIBLE);
			text3.setVisibility(View.VISIBLE);
			text4.setVisibility(View.VISIBLE);

			// Upgrade
			option1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (buttonClicked == false && WindowManager.hasFocus(Building.class.getName())) {
						// Checks run in order: upgradable, state 3, below maximum level, then
						// cash, gold and diamonds; the first shortfall opens the bank for just
						// that currency, e.g. 500 cash and 2 gold needed with 300 cash owned asks
						// for 200 cash only. In any state other than 3 the click does nothing.
						if (object.allowUpgrades() == false) {
							ErrorMessage.show(GameActivity.instance.getResources().getString(R.string.object_cant_be_upgraded));
						} else {
							long costCash = object.getUpgradeCostCash();
							long costGold = object.getUpgradeCostGold();
							long costDiamonds = object.getUpgradeCostDiamonds();

							if (object.getState() == 3) {
								if (object.getCurrentUpgradeLevel() >= object.getUpgradeMaxLevel()) {
									ErrorMessage.show(GameActivity.instance.getResources().getString(R.string.object_upgraded_to_maximum_level));
								} else {
									if (costCash > 0 && costCash > GameState.getAmountCash()) {
										GoToBank.open(costCash - GameState.getAmountCash(), 0);
									} else if (costGold > 0 && costGold > GameState.getAmountGold()) {
										GoToBank.open(0, costGold - GameState.getAmountGold());
									} else if (costDiamonds > 0 && costDiamonds > GameState.getAmountDiamonds()) {
										GoToBank.open(0, 0, costDiamonds - GameState.getAmountDiamonds());
									} else {
										buttonClicked = true;
										object.startUpgrade();
										hide();
									}
								}
							}
						}
					}
				}
			});

			// Relocate
			option2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (buttonClicked == false && WindowManager.hasFocus(Building.class.getName())) {
						buttonClicked = true;
						// hide runs first, so the static instance is already cleared when
						// relocation begins.
						hide();
						object.relocate();
					}
				}
			});

			// Store
			option3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (buttonClicked == false && WindowManager.hasFocus(Building.class.getName())) {
						if (object.mayPutInWarehouse() == false) {
							ErrorMessage.show(GameActivity.instance.getResources().getString(R.string.object_cant_be_stored));
						} else {
							Dialog.setTitle(GameActivity.instance.getResources().getString(R.string.warehouse_confirm_to_store));
							// The warehouse capacity is checked only after the player confirms,
							// and buttonClicked is set only when the object is actually stored.
							Dialog.setOkListener(new View.OnClickListener() {
								@Override
								public void onClick(final View v) {
									if (WindowManager.hasFocus(Dialog.class.getName())) {
										WindowManager.closeAll();

										if (WareHouse.isFull()) {
											ErrorMessage.show(GameActivity.instance.getResources().getString(R.string.warehouse_is_full));
										} else {
											buttonClicked = true;
											object.putInWareHouse();
											WareHouse.open();
										}
									}
								}
							});
							Dialog.open();
						}
					}
				}
			});

			// Demolish
			option4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (buttonClicked == false && WindowManager.hasFocus(Building.class.getName())) {

						Dialog.setTitle(GameActivity.instance.getResources().getString(R.string.destroy_building_confirm));
						// The confirmation listener rechecks that the dialog has focus before
						// starting the demolish animation and closing every window.
						Dialog.setOkListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								if (WindowManager.hasFocus(Dialog.class.getName())) {
									buttonClicked = true;
									object.startDemolish();
									WindowManager.closeAll();
								}
							}
						});
						Dialog.open();
					}
				}
			});
		}

		// Refresh the menu periodically while it is open
		reload();
	}

	/** Reload the menu after 500ms */
	private void reload() {
		// The no-argument Handler binds to the calling thread's Looper, so update must run on a
		// thread that has one; the callback rechecks instance and visibility, and each update it
		// triggers posts the next refresh, so the loop ends once the menu is hidden.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					if (isOpen()) {
						instance.update();
					}
				}
			}
		}, 500);
	}
}
