/*
 * Shows leaderboard scores in a window with a global tab and a local tab. open resets the panels
 * to the loading state, shows the window and calls update. update polls every 500 ms until
 * SspGameLeaderboard reports that loading is complete, then fills the container with a
 * GridViewScores for the selected tab. The single instance is static and is cleared on hide, so
 * each open after a close builds a new window. The selected tab is static too and carries over
 * between openings.
 */
package gui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.F;

import engine.SSActivity;

import java.util.ArrayList;

import managers.ApiManager;
import managers.WindowManager;

import ssp.SspGameLeaderboard;
import ssp.SspGameLeaderboard.Score;

public class Leaderboard extends Window {	
	public enum Type { GLOBAL, LOCAL }
	/**
	 * Static, so a new instance reopens on the tab that was last shown.
	 */
	private static Type currentType = Type.GLOBAL;
	
	private RelativeLayout tabGlobal, tabLocal; 
	private RelativeLayout loading;
	private RelativeLayout content;
	private RelativeLayout error;
	private LinearLayout container;
	private TextView loginMessage;
	private ImageView close;
	
	private ArrayList<Score> globalScores;
	private ArrayList<Score> localScores;
	
	public static Leaderboard instance = null;
	
	private Leaderboard() {
		super(SSActivity.getLayoutResourceID("leaderboard"), AnimationStart.FROM_LEFT, AnimationEnd.TO_LEFT, false);
	}
	
	public static void open() {
		if (isOpen())
			return;

		// Creates and inflates the window when none exists, so the panel fields used below come
		// from that instance.
		checkInstance();
		
		instance.error.setVisibility(View.GONE);
		instance.loading.setVisibility(View.VISIBLE);
		instance.content.setVisibility(View.GONE);
		instance.show();
		instance.update();
	}

	public static void close() {
		if (instance != null)
			instance.hide();
	}
	
	/**
	 * Also closes Guide. Clearing instance makes any pending poll in update stop instead of
	 * refreshing a closed window.
	 */
	@Override
	public void hide() {
		Guide.close();
		
		super.hide();
		instance = null;
	}
	
	private void update() {		
		// The login prompt stays visible until the leaderboard service reports a logged-in user.
		if (SspGameLeaderboard.instance != null && SspGameLeaderboard.instance.isLoggedIn())
			instance.loginMessage.setVisibility(View.GONE);
		else
			instance.loginMessage.setVisibility(View.VISIBLE);

		// A cheater sees only the error panel, and this branch schedules no further polls.
		if (ApiManager.isCheater()) {
			instance.error.setVisibility(View.VISIBLE);
			instance.loading.setVisibility(View.GONE);
			instance.content.setVisibility(View.GONE);
		}
		else if (!SspGameLeaderboard.isLoadingComplete()) {
			// poll again until the scores have finished loading
			new Handler().postDelayed(new Runnable(){
			    public void run(){
			    	// Stops polling once the window has closed or been replaced by hide.
			    	if (instance != null && isOpen()) {
			    		update();
			    	}
			    }
			}, 500);
		}
		else if (instance != null && isOpen()) {
			if (currentType == Type.GLOBAL)
				instance.showGlobal();
			else
				instance.showLocal();
			
			instance.error.setVisibility(View.GONE);
			instance.loading.setVisibility(View.GONE);
			instance.content.setVisibility(View.VISIBLE);
		}
	}
	
	public static void checkInstance() {
		if (instance == null) {
			instance = new Leaderboard();
			instance.inflate();
		}
	}
	
	public static boolean isOpen() {
		// Requires both a live instance and visibility in WindowManager, so a hidden but still
		// referenced window counts as closed.
		return instance != null && WindowManager.isVisible(Leaderboard.class.getName());
	}
	
	private void showGlobal() {
		// Fetches the scores again on each switch and replaces the container's single child with a
		// new grid.
		globalScores = SspGameLeaderboard.getGlobalHighScores();
		
		currentType = Type.GLOBAL;
		
		tabGlobal.setBackgroundResource(SSActivity.getDrawableResourceID("tab"));
		tabLocal.setBackgroundResource(SSActivity.getDrawableResourceID("tab_inactive"));
		
		container.removeAllViews();
		container.addView(new GridViewScores(SSActivity.instance, globalScores));
	}
	
	private void showLocal() {
		localScores = SspGameLeaderboard.getLocalHighScores();
		
		currentType = Type.LOCAL;
		
		tabGlobal.setBackgroundResource(SSActivity.getDrawableResourceID("tab_inactive"));
		tabLocal.setBackgroundResource(SSActivity.getDrawableResourceID("tab"));
		
		container.removeAllViews();
		container.addView(new GridViewScores(SSActivity.instance, localScores));
	}

	@Override
	public void getElements() {
		View view = getView();
		
		loginMessage = (TextView)SSActivity.instance.findViewByName(view, "login_message");
		tabGlobal = (RelativeLayout)SSActivity.instance.findViewByName(view, "tab_global");
		tabLocal = (RelativeLayout)SSActivity.instance.findViewByName(view, "tab_local");
		loading = (RelativeLayout)SSActivity.instance.findViewByName(view, "loading");
		content = (RelativeLayout)SSActivity.instance.findViewByName(view, "content");
		error = (RelativeLayout)SSActivity.instance.findViewByName(view, "error");
		container = (LinearLayout)SSActivity.instance.findViewByName(view, "container");
		close = (ImageView)SSActivity.instance.findViewByName(view, "close");
	}
	
	@Override
	public void addListeners() {
		loginMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {          	
				// Each click handler acts only while hasFocus() is true.
				if (hasFocus())
					SspLoginCreateAccount.open();
			}
		});
		tabGlobal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {          	
				// Clicking the tab that is already active does nothing.
				if (hasFocus() && currentType != Type.GLOBAL)
					showGlobal();
			}
		});
		tabLocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {          	
				if (hasFocus() && currentType != Type.LOCAL)
					showLocal();
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {          	
				if (hasFocus()) {
					// Restores the HUD action icons and hides the confirm icons before the window
					// goes away.
					SSActivity.hud.showActionIcons();
					SSActivity.hud.hideConfirmIcons();
					
					hide();
				}
			}
		});
	}
	
	/**
	 * Single-column grid with 8 px between rows. The transparent selector and cache hint stop a
	 * highlight showing behind pressed rows.
	 */
	static class GridViewScores extends GridView {
		@SuppressWarnings("deprecation")
		public GridViewScores(Context context, ArrayList<Score> scores) {
			super(context);
			
			F.enableHardwareRendering(this);
			
        	setSelector(new ColorDrawable(Color.TRANSPARENT));
			setCacheColorHint(Color.TRANSPARENT);
			setGravity(Gravity.FILL);
			setNumColumns(1);
			setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			setHorizontalSpacing(0);
			setVerticalSpacing(8);
			setAdapter(new ScoresAdapter(context, scores));
		}
		
		public class ScoresAdapter extends BaseAdapter {
			ArrayList<Score> list;
			
			public ScoresAdapter(Context context, ArrayList<Score> scores) {
				list = scores;
			}
			
			/**
			 * All unregistration requests are ignored, so observers stay registered with this
			 * adapter.
			 */
			@Override
			public void unregisterDataSetObserver (DataSetObserver observer) {
				
			}
			
			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Out-of-range positions or a null list produce no view.
				if (list == null || position < 0 || position >= list.size())
					return null;
				
				View view = convertView;
				// Reuses a recycled row when one is given and inflates a new row only otherwise.
				if (view == null) {
					view = SSActivity.instance.inflate(SSActivity.getLayoutResourceID("leaderboard_score"));
				}
				
				TextView rank = (TextView)SSActivity.instance.findViewByName(view, "rank");
				TextView name = (TextView)SSActivity.instance.findViewByName(view, "name");
				TextView primaryscore = (TextView)SSActivity.instance.findViewByName(view, "primaryscore");
				TextView secondaryscore = (TextView)SSActivity.instance.findViewByName(view, "secondaryscore");
				
				// The custom font is applied on every bind, so recycled rows get it as well.
				setCustomFontToAllTextViews(view);
				
				Score s = list.get(position);
				
				name.setText(s.getUsername());
				rank.setText(String.valueOf(s.getGameRank()));
				primaryscore.setText(F.numberFormat(s.getPrimaryScore(), false));
				secondaryscore.setText(F.numberFormat(s.getSecondaryScore(), false));

				// The current player's row gets the highlighted background and white text. Both
				// branches set every colour because a recycled row may still carry the other
				// style.
				if (s.isMe()) {
					view.setBackgroundResource(SSActivity.getDrawableResourceID("leaderboard_score_highlighted"));
					rank.setTextColor(Color.WHITE);
					name.setTextColor(Color.WHITE);
					primaryscore.setTextColor(Color.WHITE);
					secondaryscore.setTextColor(Color.WHITE);
				}
				else {
					view.setBackgroundResource(SSActivity.getDrawableResourceID("leaderboard_score"));
					rank.setTextColor(Color.BLACK);
					name.setTextColor(Color.BLACK);
					primaryscore.setTextColor(Color.BLACK);
					secondaryscore.setTextColor(Color.BLACK);
				}
				return view;
			}
		}
	}
}
