package game;

import android.content.Context;

import com.sparklingsociety.cigbasis.R;

import common.F;
import common.Timer;

import engine.GameActivity;

import gui.AddCurrency;
import gui.DailyReward;
import gui.FriendReward;
import gui.ItemSaleNotification;
import gui.LevelUp;
import gui.RateGame;
import gui.Reward;
import gui.SaleNotification;
import gui.Sorry;
import gui.SparkSocGames;
import gui.SparkSocPromo;
import gui.Tutorial;

import interfaces.Alarm;
import interfaces.Buildable;

import java.util.ArrayList;
import java.util.Vector;

import managers.ApiManager;
import managers.DataManager;
import managers.FacebookManager;
import managers.WindowManager;

import objects.Cloud;
import objects.CruiseTerminal;
import objects.MovingUnit;
import objects.PirateChest;
import objects.Road;
import objects.SnowFlake;
import objects.StaticUnit;

import vehicles.Ambulance;
import vehicles.Car;
import vehicles.FireTruck;
import vehicles.PoliceCar;
import vehicles.SantaDriving;
import vehicles.SantaFlying;
import vehicles.Taxi;
import vehicles.Vehicle;

/**
 * Tasks that must be executed periodically. This will be run outside of the
 * mainthread, so access to the UI thread should be executed using
 * Game.executeOnUiThread.
 */
public class Tasks {

	/** Measures the minutes played */
	private static Timer timePlayed;

	/** Days after which a returning player is rewarded */
	private final static int[] RETENTION_REWARDS = { 3, 7, 14, 30 };

	/** Run every second */
	private static final Timer task1 = new Timer();

	/** Run every 2 seconds */
	private static final Timer task2 = new Timer();

	/** Run every 8 seconds plus one second per 5 levels */
	private static final Timer task3 = new Timer();

	/** Run every 30 seconds */
	private static final Timer task4 = new Timer();

	/** Tasks to be executed */
	private static Vector<Runnable> tasks = new Vector<Runnable>();

	/**
	 * Adds a new Task to the taskQueue, will be executed by next possible check
	 */
	public static void add(final Runnable task) {
		// Queued tasks run in insertion order on the thread that next calls runThreadedTask, not
		// on the caller's thread.
		tasks.add(task);
	}

	/**
	 * Executed when the game has loaded
	 */
	public static void startUp() {
		// Resetting the claim flags means every new absence can earn the retention rewards again.
		clearRetentionRewards();

		// Spawn clouds
		Cloud.spawn();

		// Spawn snowflakes
		if (Game.isChristmas() || Game.instance.getResources().getBoolean(R.bool.enable_snow)) {
			// 300 flakes are created only when it is Christmas or the enable_snow resource is set.
			for (int i = 0; i < 300; i += 1) {
				new SnowFlake();
			}
		}

		GameState.updateAllUnits(true);

		addVehicles();

		if (FacebookManager.isEnabled()) {
			CruiseTerminal.spawn();
		}
	}

	/** This method is execute when the game is exited */
	public static void quit() {
		// alarmReceived reads this timestamp back to work out how many days the player has been
		// away.
		GameActivity.dcm.setGameStateProperty("datetimeOfLastExit", F.getYYYYMMDDHHSS());

		clearRetentionRewards();
	}

	/** Clears all retention rewards */
	private static void clearRetentionRewards() {
		for (int i = 0; i < RETENTION_REWARDS.length; i += 1) {
			GameActivity.dcm.setGameStateProperty("rewardForReturningInTheGameAfter" + RETENTION_REWARDS[i] + "Days", 0);
		}
	}

	/**
	 * Resume game check
	 */
	public static void gameResumed() {
		timePlayed = new Timer();
		timePlayed.start();
	}

	/**
	 * Pause game check
	 */
	public static void gamePaused() {
		// The one-second task starts a fresh timer when this is null, so the minute count begins
		// again from zero after a pause.
		timePlayed = null;
	}

	/**
	 * Executed when an alarm is received
	 */
	public static void alarmReceived(final Alarm alarm, final Context context) {
		// An alarm can arrive before the game has created its DataManager, so one is built here
		// from the receiver's context.
		if (GameActivity.dcm == null) {
			GameActivity.dcm = new DataManager();
			GameActivity.dcm.init(context);
		}

		// Send any purchases
		ApiManager.sendPurchaseSuccessToServer(context);

		// Check for notifications
		boolean notificationShown = false;
		// With no stored exit time the value is 0, so daysSinceLastExit stays 0 and no retention
		// reward is granted.
		long datetimeLastExitYyymmddhhss = F.toLong(GameActivity.dcm.getGameStateProperty("datetimeOfLastExit"), 0);
		long daysSinceLastExit = 0;
		if (datetimeLastExitYyymmddhhss > 0) {
			// Integer division rounds down, so an absence of 3 days and 23 hours counts as 3 days.
			daysSinceLastExit = F.getSecondsDiff(datetimeLastExitYyymmddhhss, F.getYYYYMMDDHHSS()) / 60 / 60 / 24;
		}

		// Profit available
		if (!notificationShown && alarm.pushNotificationsEnabled() && GameState.allProfitIsCollectable(30)) {
			notificationShown = alarm.showNotification(context, 1, context.getResources().getString(R.string.notification_commercial_buildings_ready));
		}

		// Pirate chest available
		if (!notificationShown && alarm.pushNotificationsEnabled() && PirateChest.isAvailable()) {
			notificationShown = alarm.showNotification(context, 2, context.getResources().getString(R.string.notification_pirate_chest));
		}

		// Check for retention rewards
		if (!notificationShown) {
			for (int i = 0; i < RETENTION_REWARDS.length; i += 1) {
				// The comparison is strict, so the 3-day reward needs at least 4 full days away.
				// The break grants only the smallest unclaimed reward per alarm: after 10 days
				// away, one alarm grants the 3-day reward and a later one the 7-day reward.
				if (daysSinceLastExit > RETENTION_REWARDS[i]) {
					if (F.toInt(GameActivity.dcm.getGameStateProperty("rewardForReturningInTheGameAfter" + RETENTION_REWARDS[i] + "Days"), 0) == 0) {
						notificationShown = true;
						if (notificationShown) {
							GameActivity.dcm.setGameStateProperty("rewardForReturningInTheGameAfter" + RETENTION_REWARDS[i] + "Days", 1);
							// Each claimed retention reward adds 2 gold and is flagged as 1, so it
							// is granted once per absence.
							AddCurrency.goldPurchased(2);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Executed every cycle
	 */
	public static void runThreadedTask() {

		// First, execute them added tasks
		if (tasks != null) {
			// The queue is drained completely, including tasks added while it is being drained.
			while (tasks.size() > 0) {
				Runnable task = tasks.remove(0);
				task.run();
			}
		}

		if (Game.isLoadingCompleted()) {
			// Read once, so the UI-thread runnable below uses this cycle's tutorial state.
			final boolean tutorialIsFinished = Tutorial.isFinished();

			if (tutorialIsFinished == false) {
				Tutorial.check();
			}

			// Run every 1 second
			if (task1.getProgressMillis() >= 1000) {
				// Each timer is restarted before its work runs, so the interval is measured from
				// the check rather than from when the work ends.
				task1.start();

				if (timePlayed == null) {
					timePlayed = new Timer();
					timePlayed.start();
				}

				// Checked once a second, so 59 seconds is the nearest check that still counts
				// about one minute.
				if (timePlayed != null && timePlayed.getProgressSeconds() >= 59) {
					timePlayed.start();
					Game.minutePlayedInThisSession();
				}

				GameState.updateAllUnits();
				GameState.updateCityStats();

				GameActivity.hud.update();
			}

			// Run every 2 seconds
			if (task2.getProgressMillis() >= 2000) {
				task2.start();

				PirateChest.check();

				// Messages are checked in priority order. Once a window has focus, the later
				// checks are skipped, so at most one new message opens every 2 seconds. Sales,
				// rating, daily reward and promotion messages wait until the tutorial is finished.
				Game.executeOnUiThread(new Runnable() {
					@Override
					public void run() {
						Sorry.check();

						boolean hasFocus = WindowManager.isAnyWindowVisible();

						// Check for queued currency message
						if (hasFocus == false) {
							hasFocus = AddCurrency.check();
						}

						// Check for queued friends reward message
						if (hasFocus == false) {
							hasFocus = FriendReward.check();
						}

						// Check for queued sales message
						if (hasFocus == false && tutorialIsFinished) {
							hasFocus = SaleNotification.check();
						}

						// Check for queued item sales message
						if (hasFocus == false && tutorialIsFinished) {
							hasFocus = ItemSaleNotification.check();
						}

						// Check for queued levelup message
						if (hasFocus == false) {
							hasFocus = LevelUp.check();
						}

						// Check for queued rewards message
						if (hasFocus == false) {
							hasFocus = Reward.check();
						}

						// Check for queued RateGame message
						if (hasFocus == false && tutorialIsFinished) {
							hasFocus = RateGame.check();
						}

						// Check for queued Login rewards message
						if (hasFocus == false && tutorialIsFinished) {
							hasFocus = DailyReward.check();
						}

						// Check for queued SparkSoc promotion message
						if (hasFocus == false && tutorialIsFinished) {
							hasFocus = SparkSocGames.check();
						}

						// Check for queued SparkSoc promo code message
						if (hasFocus == false && tutorialIsFinished) {
							SparkSocPromo.check();
						}
					}
				});
			}

			// Run every 8 seconds plus one second per 5 levels
			if (task3.getProgressMillis() >= (8000.0 + Math.ceil(GameState.getLevel() / 5) * 1000.0)) {
				task3.start();

				// Check for new purchases
				ApiManager.sendPurchaseSuccessToServer(GameActivity.instance);

				// Update server
				ApiManager.saveGameToServer(GameActivity.instance);

				addVehicles();

				// Get any missions
				if (WindowManager.isAnyWindowVisible() == false) {
					// New missions are only requested while no window is open.
					Car.checkMission();
				}
			}

			// Run every 30 seconds
			if (task4.getProgressMillis() >= 30000) {
				task4.start();

				ApiManager.check(Game.instance);
			}
		}
	}

	/**
	 * Adds vehicles to the game until the desired amount has been reached
	 */
	private static void addVehicles() {
		// Initiate arraylist
		ArrayList<Vehicle> arrVehicles = new ArrayList<Vehicle>();
		ArrayList<MovingUnit> arrUnits = new ArrayList<MovingUnit>();

		// There is a chance something will go wrong
		try {

			// Get number of spawned vehicles
			int carsVehicles;
			int carsPolicecar;
			int carsFiretruck;
			int carsAmbulance;
			int carsTaxi;
			int carsSanta;

			if (Game.isChristmas()) {
				// During Christmas, every call adds another flying Santa, at startup and on each
				// 8-second-plus task.
				new SantaFlying();
			}

			// Get total vehicles
			arrUnits.addAll((ArrayList<MovingUnit>) MovingUnit.getAllObjects().clone());

			for (MovingUnit mu : arrUnits) {
				if (mu instanceof Vehicle) {
					arrVehicles.add((Vehicle) mu);
				}
			}

			// One emergency vehicle is wanted for each police station, hospital or fire
			// department.
			carsPolicecar = GameActivity.dcm.objectCount("policestation");
			carsAmbulance = GameActivity.dcm.objectCount("hospital");
			carsFiretruck = GameActivity.dcm.objectCount("firedepartment");

			// Now set the correct value for the number of regular cars
			carsVehicles = Math.min(20, Math.max(0, GameState.countFacilities(Road.class) / 10));
			carsVehicles = carsVehicles - carsPolicecar - carsAmbulance - carsFiretruck;

			// Add santa vehicles
			carsSanta = 0;
			if (Game.isChristmas()) {
				// During Christmas, at least one driving Santa is wanted, and one per 6 remaining
				// cars. For example, 12 cars give 2.
				carsSanta = Math.max(1, carsVehicles / 6);
			}
			carsVehicles = carsVehicles - carsSanta;

			// Add taxi cabs
			carsTaxi = Math.max(1, carsVehicles / 8);
			carsVehicles = carsVehicles - carsTaxi;

			// Loop all vehicles, to make sure we only use the exiting vehicles
			for (Vehicle vehicle : arrVehicles) {
				if (vehicle instanceof PoliceCar) {
					carsPolicecar = carsPolicecar - 1;
				} else if (vehicle instanceof Ambulance) {
					carsAmbulance = carsAmbulance - 1;
				} else if (vehicle instanceof FireTruck) {
					carsFiretruck = carsFiretruck - 1;
				} else if (vehicle instanceof Taxi) {
					carsTaxi = carsTaxi - 1;
				} else if (vehicle instanceof SantaDriving) {
					carsSanta = carsSanta - 1;
				} else {
					carsVehicles = carsVehicles - 1;
				}
			}

			// Dynamically add all nessesary vehicles
			for (int i = 0; i < carsPolicecar; i += 1) {
				new PoliceCar();
			}
			for (int i = 0; i < carsAmbulance; i += 1) {
				new Ambulance();
			}
			for (int i = 0; i < carsFiretruck; i += 1) {
				new FireTruck();
			}
			for (int i = 0; i < carsTaxi; i += 1) {
				new Taxi();
			}
			for (int i = 0; i < carsSanta; i += 1) {
				new SantaDriving();
			}
			for (int i = 0; i < carsVehicles; i += 1) {
				new Car();
			}
		} catch (Exception e) {
			F.debug(e);
		}

		arrVehicles.clear();
		arrUnits.clear();
	}

	/**
	 * Demolishes all objects marked for demolishing; roads are removed at
	 * once, other objects start their demolish animation
	 */
	public static void demolishMarkedObjects() {
		// Demolition is started on the UI thread.
		Game.executeOnUiThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Buildable> arrUnits = GameState.getUnits();
				// The list size is read once, before the loop starts.
				for (int i = 0, len = arrUnits.size(); i < len; i += 1) {
					if (arrUnits.get(i) instanceof StaticUnit) {
						StaticUnit obj = (StaticUnit) arrUnits.get(i);
						if (obj != null) {
							if (obj.isMarkedForDemolishing()) {
								// Roads are removed at once; other objects start their demolish
								// animation.
								if (obj instanceof Road) {
									obj.demolish();
								} else {
									obj.startDemolish();
								}
							}
						}
					}
				}
			}
		});
	}
}
