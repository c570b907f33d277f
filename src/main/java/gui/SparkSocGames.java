package gui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.SSActivity;

import game.GameState;

import java.util.ArrayList;
import java.util.Comparator;

import managers.SparkSocAppManager;
import managers.SparkSocAppManager.ReferrerSource;
import managers.SparkSocAppManager.SparkSocApp;
import managers.WindowManager;

/**
 * The company's other games, not installed ones first; a tap opens the game's store page. It also
 * opens by itself now and then while some of them are not installed.
 */
public class SparkSocGames extends Window {

	private static final String LAST_SHOWN = "sparkSocGamesShownStamp";

	private static SparkSocGames instance;

	private ListView list;
	private View close;

	private SparkSocGames() {
		super(R.layout.sparksoc_games, AnimationStart.FROM_BOTTOM, AnimationEnd.TO_BOTTOM, false);
	}

	public static void open() {
		if (!SparkSocAppManager.isDataLoaded() || (instance != null && WindowManager.isVisible(SparkSocGames.class.getName())))
			return;
		instance = new SparkSocGames();
		instance.inflate();
		final ArrayList<SparkSocApp> apps = SparkSocAppManager.getOtherApps();
		// the same order as the list shows: not installed first, server order kept
		apps.sort(Comparator.comparing(SparkSocApp::isInstalled));
		ListViewMoreGamesLoadingscreen.attach(SSActivity.instance, instance.list);
		instance.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (instance.hasFocus())
					apps.get(position).openInAppStore(ReferrerSource.MOREGAMES);
			}
		});
		SSActivity.dcm.setGameStateProperty(LAST_SHOWN, F.getYYYYMMDDHHSS());
		instance.show();
	}

	/** Opens from level 5 on, at most every sparksocgames_interval_hours (72), while a game is not installed */
	public static boolean check() {
		if (GameState.getLevel() < 5 || SSActivity.disableSparkSocFeatures() || !SparkSocAppManager.isDataLoaded() || SparkSocAppManager.areAllAppsInstalled())
			return false;
		long last = F.toLong(SSActivity.dcm.getGameStateProperty(LAST_SHOWN), 0);
		int hours = F.toInt(SSActivity.dcm.getApiProperty("sparksocgames_interval_hours"), 72);
		if (last > 0 && F.getSecondsDiff(last, F.getYYYYMMDDHHSS()) < hours * 3600L)
			return false;
		open();
		return true;
	}

	@Override
	public void getElements() {
		list = (ListView) getView().findViewById(R.id.sparksoc_games_list);
		close = getView().findViewById(R.id.sparksoc_games_close);
	}

	@Override
	public void addListeners() {
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus())
					hide();
			}
		});
	}
}
