/*
 * Places a building on fixed tile (7,8) that lets a player logged in to Facebook send a ship to a
 * friend and collect ships that friends sent. The scene update polls the friend gift list at most
 * once per ten seconds of game time. A found ship gift drives an icon sequence: the Facebook icon
 * opens CruiseTerminalNotification, whose OK button starts the arrival animation, and once the
 * ship arrives the collect icon pays the reward on click. When the terminal is idle, a click opens
 * CruiseTerminalWindow, which lists friends, greys out those sent a ship within two hours, and on
 * a tap queues the gift, stores the send time and sails the ship off. The static instance links
 * the building, its ship sprite and both windows.
 */
package objects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.LoginButton;
import com.sparklingsociety.cigbasis.R;

import common.F;
import common.Point;

import drawables.Image;
import drawables.ProfitLabel;

import engine.Engine;
import engine.GameActivity;
import engine.MetaData;

import game.Game;
import game.GameState;
import game.Tasks;

import gui.ErrorMessage;
import gui.Window;

import items.Gift;

import java.util.ArrayList;
import java.util.Comparator;

import managers.FacebookManager;
import managers.RewardManager;
import managers.WindowManager;

public class CruiseTerminal extends GridObject {
    /**
     * Also builds the only image path the building uses, in getImageFileName.
     */
    public static final String KEY = "cruiseterminal";

    /**
     * Both icon paths double as state: click compares the current icon path against them to choose
     * between opening the notification and collecting the reward.
     */
    public static final String ICON_FACEBOOK = "images/icon_ship_fb.png";
    public static final String ICON_COLLECT = "images/rewards/small/reward_ships_receive_from_friends.png";

    /**
     * The same gift type is written when a ship is sent and matched when incoming gifts are
     * scanned.
     */
    public static final String GIFT_SHIP = "ship";

    // statics
    static CruiseTerminal instance;

    /**
     * Set by sendShipToFriend and cleared in onSceneUpdate once the outgoing move has finished;
     * while set, clicks don't open the window and polling stops.
     */
    private String sendingToFriendId;
    /**
     * Friend whose ship gift was found by polling; non-null from discovery until the reward is
     * collected, blocking new polls and sends meanwhile.
     */
    private FacebookManager.Friend receivedFromFriend;
    private long lastCheck = 0;
    /**
     * Becomes true only after the player accepts the notification, separating a gift that is
     * waiting from a ship that is sailing in or has arrived.
     */
    private boolean isShipComingIn = false;

    /**
     * One sprite serves both directions; each trip swaps its image and replaces its move modifier.
     */
    private SpriteHolder ship;

	// methods ---------------------------------------------------------------------

    private boolean isReceiving() {
        return receivedFromFriend != null;
    }

    private boolean isSending() {
        return sendingToFriendId != null;
    }

    private boolean isShipMoving() {
        // A modifier stays attached after it ends, so isFinished is needed: a ship whose move has
        // finished counts as not moving.
        return ship != null && ship.getMoveModifier() != null && !ship.getMoveModifier().isFinished();
    }

    public CruiseTerminal() {
        super(-9742, KEY, 3);

        this.blocksX = 2;
        this.blocksY = 4;
        this.labelZ = 1;
        // The building covers 2 by 4 blocks, needs no road and is snapped to the fixed tile (7,8).
        this.checkForRoad = false;
        snapToTile(Game.grid.getTile(7,8));
        // Set here so get() and the static onClick reach the most recently built terminal.
        instance = this;

        // spawn ship
        this.ship = new SpriteHolder() {
            // Hides the ship whenever the terminal is hidden or absent, for example after a logout
            // makes onSceneUpdate hide the terminal.
            @Override
            public boolean isVisible() {
                return super.isVisible() && CruiseTerminal.instance != null && CruiseTerminal.instance.isVisible();
            }
        };
        this.ship.setSprite(Image.fromCache("images/cruiseship_n.png"));
        this.ship.setVisible(false);
        this.ship.setLocation(getX(), getY());
        getIcon().setImagePath("images/icon_zzz.png");
        // Initial visibility follows the Facebook login; onSceneUpdate keeps it in sync
        // afterwards.
        this.setVisible(FacebookManager.isEnabled() && FacebookManager.isLoggedIn());
    }

    /**
     * Starts the arrival: the ship begins just above the top edge (y = -height) and moves to the
     * terminal, shifting two units of x per unit of y. Example: height 100 and terminal at (300,
     * 500) give a start of (300 + 600 * 2, -100) = (1500, -100).
     */
    public void receiveFromFriend() {
        focus(true);
        Game.updateTimePassedMillis();
        this.ship.setSprite(Image.fromCache("images/cruiseship_s.png"));
        int startY = -ship.getHeight();
        int targetX = getX();
        int targetY = getY();
        int startX =  targetX + (targetY - startY) * 2;
        ship.setLocation(startX, startY);
        ship.setMoveModifier(new MoveModifier(startX, startY, targetX, targetY, 10000));
        ship.setVisible(true);
        isShipComingIn = true;
    }

    /**
     * Mirrors the arrival path, from the terminal to just above the top edge with the same slope;
     * a null id does nothing, and the icon is cleared until the trip ends.
     */
    public void sendShipToFriend(String id) {
        if (id == null)
            return;
        this.ship.setSprite(Image.fromCache("images/cruiseship_n.png"));
        int targetY = -ship.getHeight();
        int startX = getX();
        int startY = getY();
        int targetX =  startX + (startY - targetY) * 2;
        ship.setLocation(startX, startY);
        ship.setMoveModifier(new MoveModifier(startX, startY, targetX, targetY, 10000));
        ship.setVisible(true);
        getIcon().setImagePath("images/icon_transparent.png");
        sendingToFriendId = id;
    }


    /**
     * Converts the touch to scene coordinates through the viewport before the hit test; false when
     * no terminal exists.
     */
    public static boolean onClick(MotionEvent event) {
        if (instance == null)
            return false;
        Point p = Engine.viewport.getPoint(event);
        return instance.checkClick(p.x, p.y);
    }

    /**
     * The icon decides the action. After opening the notification, control falls through to the
     * busy check, which returns false because a friend is still set. On collect, if no matching
     * gift exists, it falls through the same way.
     */
    @Override
    public boolean click() {
        if (getIcon() != null && getIcon().getImagePath().equals(ICON_FACEBOOK)) {
            CruiseTerminalNotification.open(receivedFromFriend);
        } else if (getIcon() != null && getIcon().getImagePath().equals(ICON_COLLECT)) {
            Gift giftToRemove = null;
            ArrayList<Gift> gifts = GameActivity.dcm.getFriendGifts();
            for (Gift gift : gifts) {
                // Keeps only the first ship gift from the current friend; the null checks skip
                // incomplete entries.
                if (giftToRemove == null && gift != null && gift.gift != null &&
                        gift.gift.equals(GIFT_SHIP) &&
                        gift.friend_id != null &&
                        gift.friend_id.equals(receivedFromFriend.id) ) {
                    giftToRemove = gift;
                }
            }
            gifts.clear();
            if (giftToRemove != null) {
                GameActivity.dcm.removeFriendGift(giftToRemove.id);
                RewardManager.shipReceivedFromFacebookFriend();
                receivedFromFriend = null;
                isShipComingIn = false;
                this.ship.setVisible(false);

                // The profit label is built in a queued task and reaches the terminal through the
                // static instance.
                Tasks.add(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<ProfitLabel> labels = new ArrayList<ProfitLabel>();
                        labels.add(new ProfitLabel(Image.fromCache(ICON_COLLECT), 0));
                        instance.createLabels(labels);
                        instance.animateProfitLabels();
                    }
                });
                return true;
            }
        }
        // While a ship is moving or a gift is in progress, the friend window stays closed.
        if (isShipMoving() || isReceiving() || isSending()) {
            return false;
        }
        open();
        return true;
    }

    @Override
    public void onRemoveFromScene() {
        super.onRemoveFromScene();
        // Drops the sprite and hides the ship so it isn't drawn after the terminal leaves the
        // scene; demolish does the same.
        if (this.ship != null) {
            this.ship.setSprite(null);
            this.ship.setVisible(false);
        }
    }

    @Override
    public void onSceneUpdate() {
        super.onSceneUpdate();

        // Logged out or Facebook off: hide the terminal, clear the icon and skip polling; the send
        // and receive fields keep their values.
        if (!FacebookManager.isEnabled() || !FacebookManager.isLoggedIn()) {
            this.setVisible(false);
            getIcon().setImagePath("images/icon_transparent.png");
            return;
        }
        this.setVisible(true);

        if (isReceiving() && !isShipComingIn) {
            // Gift found but not yet accepted: show the Facebook icon.
            getIcon().setImagePath(ICON_FACEBOOK);
        } else if (isReceiving() && isShipComingIn && (this.ship.getMoveModifier() == null || !this.ship.getMoveModifier().isFinished())) {
            // Accepted and still sailing in, or no modifier yet: no icon.
            getIcon().setImagePath("images/icon_transparent.png");
        } else if (isReceiving() && isShipComingIn && this.ship.getMoveModifier() != null && this.ship.getMoveModifier().isFinished()) {
            // Accepted and arrived: show the collect icon.
            getIcon().setImagePath(ICON_COLLECT);
        } else if (isReceiving() || isShipMoving()) {
            getIcon().setImagePath("images/icon_transparent.png");
        } else {
            // Idle. Any modifier still attached here has finished, so an outgoing send is over and
            // is cleared.
            getIcon().setImagePath("images/icon_zzz.png");
            if (this.ship.getMoveModifier() != null) {
                sendingToFriendId = null;
            }
        }

        // No polling while a ship is in progress in either direction, so only one gift is handled
        // at a time.
        if (isReceiving() || isSending() || !FacebookManager.isLoggedIn()) {
            return;
        }
		// lastCheck 0 means no check yet, so the first poll runs at once; after that, a poll needs
		// more than 10000 to have passed. Example: lastCheck 20000 skips at 29000 and polls at
		// 30001.
		if (lastCheck != 0 && Game.getTimePassedMillis() - lastCheck <= 10000) {
			return;
		}
		lastCheck = Game.getTimePassedMillis();
		ArrayList<Gift> gifts = GameActivity.dcm.getFriendGifts();
		for (Gift gift : gifts) {
			// Only the first ship gift is taken; other gifts are left in place and can be found by
			// a later poll once this one is collected.
			if (receivedFromFriend == null && gift.gift != null && gift.gift.equals(GIFT_SHIP)) {
				receivedFromFriend = new FacebookManager.Friend(gift.friend_id, gift.friend_name);
			}
		}
		gifts.clear();
        // Shows the Facebook icon at once instead of on the next update.
        if (receivedFromFriend != null) {
            getIcon().setImagePath(ICON_FACEBOOK);
        }
    }

    @Override
    public String getImageFileName(Integer level, Integer imageIndex, Integer frame, boolean preview, boolean gray) {
        return "images/" + KEY + ".png";
    }

    /**
     * The terminal can't be demolished, relocated, upgraded or warehoused, and mirror does
     * nothing.
     */
    @Override
    public boolean mayDemolish() {
        return false;
    }

    @Override
    public boolean mayRelocate() {
        return false;
    }

    @Override
    public boolean mayUpgrade() {
        return false;
    }

    @Override
    public boolean allowUpgrades() {
        return false;
    }

    @Override
    public void mirror() {

    }

    @Override
	public boolean mayPutInWarehouse() {
		return false;
	}

	/**
	 * Left empty, so this object writes nothing when saving.
	 */
	@Override
	public void saveToDb() {

	}

    @Override
    public void demolish() {
        super.demolish();
        this.ship.setSprite(null);
        this.ship.setVisible(false);
    }

	@Override
	public boolean isValidLocation() {
		return true;
	}

    /**
     * Returns the live terminal or builds one; the constructor registers it as instance but
     * doesn't add it to GameState, which only spawn does.
     */
    public static CruiseTerminal get() {
        return instance != null ? instance : new CruiseTerminal();
    }

    /**
     * Creates and adds a terminal only when none exists yet.
     */
    public static void spawn() {
        if (instance == null) {
            GameState.addUnit(new CruiseTerminal());
        }
    }

    public static void open() {
        CruiseTerminalWindow.open();
    }

    /**
     * Each opening has one static instance; hide nulls it, so the next open inflates a fresh view.
     */
    static class CruiseTerminalNotification extends Window {
        public static CruiseTerminalNotification instance;

        private View button;

        // ui
        private TextView description;
        private ImageView picture;


        private CruiseTerminalNotification() {
            super(R.layout.cruiseterminal_notification, false);
        }

        /**
         * Does nothing if already open; friend must be non-null because its id and name are read,
         * and the name fills the format argument of the message.
         */
        public static void open(FacebookManager.Friend friend) {
            if (!isOpen()) {
                checkInstance();
                F.setFacebookProfilePicture(instance.picture, friend.id);
                instance.description.setText(GameActivity.instance.getResources()
                        .getString(R.string.social_ship_notification, friend.name));
                instance.show();
            }
        }

        public static void close() {
            if (instance != null) {
                instance.hide();
            }
        }

        @Override
        public void hide() {
            super.hide();
            instance = null;
        }

        public static void checkInstance() {
            if (instance == null) {
                instance = new CruiseTerminalNotification();
                instance.inflate();
            }
        }

        /**
         * Requires both a live instance and WindowManager reporting this window visible.
         */
        public static boolean isOpen() {
            return instance != null && WindowManager.isVisible(CruiseTerminalNotification.class.getName());
        }

        @Override
        public void getElements() {
            View view = getView();
            picture = (ImageView) view.findViewById(R.id.profile_picture);
            button = view.findViewById(R.id.ok_button);
            description = (TextView) view.findViewById(R.id.description);
        }

        @Override
        public void addListeners() {

            // OK closes the notification, then starts the ship's arrival at the terminal returned
            // by get().
            button.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide();
                    CruiseTerminal.get().receiveFromFriend();
                }
            } );
        }
    }

    /**
     * Lists not-blocked friends for sending, or a login button when logged out.
     */
    static class CruiseTerminalWindow extends Window {
        public static CruiseTerminalWindow instance;

        /**
         * Static guard reset by open after show and set by the first accepted row tap, so at most
         * one ship is sent per opening.
         */
        static boolean clicked = false;

        ListView listView;

        ArrayAdapter<FacebookManager.Friend> arrayAdapter;
        private View close;

        private CruiseTerminalWindow() {
            super(R.layout.cruiseterminal, false);
        }

        public static void open() {
            if (!isOpen()) {

                // Without a network, only an error message is shown and no window is created.
                if (!MetaData.isNetworkAvailable()) {
                    ErrorMessage.show(Game.instance.getString(R.string.no_internet_connection));
                }
                else {
                    checkInstance();
                    instance.show();
                    clicked = false;
                }
            }
        }

        public static void close() {
            if (instance != null) {
                instance.hide();
            }
        }

        @Override
        public void hide() {
            super.hide();
            instance = null;
        }

        public static void checkInstance() {
            if (instance == null) {
                instance = new CruiseTerminalWindow();
                instance.inflate();
            }
        }

        public static boolean isOpen() {
            return instance != null && WindowManager.isVisible(CruiseTerminalWindow.class.getName());
        }

        @Override
        public void getElements() {
            final View view = getView();
            close = view.findViewById(R.id.close);
	        // The logged-in branch builds the adapter, starts the refresh loop and fills and sorts
	        // the list; otherwise only the login button is shown.
	        if (FacebookManager.isLoggedIn()) {

		        listView = (ListView) view.findViewById(R.id.friends_list);

		        arrayAdapter = new ArrayAdapter<FacebookManager.Friend>(GameActivity.instance, R.layout.cruiseterminal_item) {

			        // Rows may be recycled, so each branch sets the touch listener, background,
			        // tint and countdown visibility both ways; otherwise a reused row could keep
			        // an old listener or greyed-out look.
			        @SuppressLint("SimpleDateFormat")
			        @Override
			        public View getView(int position, View convertView, ViewGroup parent) {
				        final View row;
				        if (convertView == null) {
					        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					        row = inflater.inflate(R.layout.cruiseterminal_item, parent, false);
				        } else {
					        row = convertView;
				        }

				        // fetch data
				        class ViewHolder {
					        View row;
					        TextView name;
					        ImageView profilePicture;
					        TextView time;
				        }

				        ViewHolder holder;

				        holder = new ViewHolder();

				        holder.row = row.findViewById(R.id.row);
				        holder.name = (TextView) row.findViewById(R.id.name);
				        holder.profilePicture = (ImageView) row.findViewById(R.id.profile_picture);
				        holder.time = (TextView) row.findViewById(R.id.time);

				        FacebookManager.Friend data = getItem(position);

				        if (data != null) {
					        if (data.name != null) {
						        // Long names are cut: a 40-character name shows its first 32
						        // characters plus "..".
						        int max = 32;
						        holder.name.setText(data.name.length() > max ? data.name.substring(0, max) + ".." : data.name);
					        }
					        else {
						        holder.name.setText("N/A");
					        }

					        // request facebook friend profile picture
					        if (data.id != null) {
						        F.setFacebookProfilePicture(holder.profilePicture, data.id);
					        }

					        // Disabled row: the listener is removed, row and picture are tinted,
					        // and the remaining wait is shown when there is one.
					        if (!maySendShip(data)) {
						        holder.row.setOnTouchListener(null);
						        holder.row.setBackgroundColor(getContext().getResources().getColor(R.color.colorDeactivated));
						        holder.profilePicture.setColorFilter(getContext().getResources().getColor(R.color.colorDeactivated),
								        PorterDuff.Mode.MULTIPLY);
						        holder.time.setVisibility(View.VISIBLE);
						        if (timeLeftUntilIMaySendShip(data) != null) {
							        holder.time.setText(timeLeftUntilIMaySendShip(data));
						        }
					        }
					        else {
						        holder.row.setBackgroundResource(R.drawable.activeui);
						        holder.profilePicture.clearColorFilter();
						        holder.time.setVisibility(View.GONE);
						        assert data != null;
						        final FacebookManager.Friend friend = data;

						        holder.row.setOnTouchListener( new View.OnTouchListener() {
							        @Override
							        public boolean onTouch(View view, MotionEvent motionEvent) {
								        // UP sends, DOWN shows the pressed look and any other
								        // action clears it; returning true consumes every event.
								        if (motionEvent.getAction() == MotionEvent.ACTION_UP ) {

									        // maySendShip is checked again because the row may
									        // have been drawn before another send stored a new
									        // time.
									        if (!clicked && maySendShip(friend)) {

										        clicked = true;

										        final String FACEBOOK_SENT_SHIP_ACTION = "SendToFriend";

										        // add gift to gift list so it gets send to our server on next sync.
										        GameActivity.dcm.addFriendGift(FACEBOOK_SENT_SHIP_ACTION, friend.id, friend.name, GIFT_SHIP);
												// Stores the send time, so maySendShip turns false
												// for this friend for two hours and the next refresh
												// greys the row.
												shipSentToFriend(friend);
										        // send instant sync so the ship sending doesn't look so fishy.
										        GameActivity.dcm.sync();
										        // Starts the outgoing animation, which blocks the
										        // terminal until onSceneUpdate sees it finished.
										        CruiseTerminal.get().sendShipToFriend(friend.id);
									        }

								        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
									        row.setPressed(true);
								        } else {
									        row.setPressed(false);
								        }
								        return true;
							        }
						        });
					        }
				        }
				        return row;
			        }
		        };
		        listView.setAdapter(arrayAdapter);
		        view.findViewById(R.id.progress_window).setVisibility(View.GONE);

		        // The rows are redrawn every 500 ms so the countdowns tick. The loop stops once
		        // this window is no longer the open one.
		        reloadTimers();

		        // fill data in listview
		        ArrayList<FacebookManager.Friend> friends = new ArrayList<FacebookManager.Friend>();
		        // Blocked friends are dropped; a null list leaves friends empty, which shows the
		        // no-friends text and invite button.
		        ArrayList<FacebookManager.Friend> tempFriends = FacebookManager.getFriends();
		        if (tempFriends != null) {
			        for (FacebookManager.Friend f : tempFriends) {
				        if (!FacebookManager.isBlocked(f.id)) {
					        friends.add(f);
				        }
			        }
		        }
		        instance.arrayAdapter.clear();
		        for (FacebookManager.Friend friend : friends) {
			        instance.arrayAdapter.add(friend);
		        }
		        // Friends who may receive a ship come first. Greyed-out friends are ordered by
		        // name, and two sendable friends compare equal.
		        instance.arrayAdapter.sort(new Comparator<FacebookManager.Friend>() {
			        @Override
			        public int compare(FacebookManager.Friend friend, FacebookManager.Friend friend2) {
				        if (maySendShip(friend) && !maySendShip(friend2)) {
					        return -1;
				        }
				        else if (!maySendShip(friend) && maySendShip(friend2)) {
					        return 1;
				        }
				        else if (!maySendShip(friend) && !maySendShip(friend2)) {
					        // String.valueOf turns a null name into "null", so the comparison
					        // doesn't throw.
					        return String.valueOf(friend.name).compareTo(String.valueOf(friend2.name));
				        }
				        else {
					        return 0;
				        }
			        }
		        });
		        instance.arrayAdapter.notifyDataSetChanged();

		        if (friends.size() == 0) {
			        instance.getView().findViewById(R.id.no_friends_text).setVisibility(View.VISIBLE);
			        instance.getView().findViewById(R.id.no_friends_invite_button).setVisibility(View.VISIBLE);
		        } else {
			        instance.getView().findViewById(R.id.friends_list).setVisibility(View.VISIBLE);
			        instance.getView().findViewById(R.id.no_friends_text).setVisibility(View.GONE);
			        instance.getView().findViewById(R.id.no_friends_invite_button).setVisibility(View.GONE);
		        }
	        } else { // Not logged in
		        // Registers the login button with FacebookManager and hides the list, the
		        // no-friends views and the progress view.
		        final LoginButton loginButton = (LoginButton) view.findViewById(R.id.login_button);
		        FacebookManager.setLoginButton(loginButton);
		        loginButton.setVisibility(View.VISIBLE);
		        view.findViewById(R.id.friends_list).setVisibility(View.GONE);
		        view.findViewById(R.id.no_friends_text).setVisibility(View.GONE);
		        view.findViewById(R.id.no_friends_invite_button).setVisibility(View.GONE);
		        view.findViewById(R.id.progress_window).setVisibility(View.GONE);
	        }
        }

        @Override
        public void addListeners() {
            instance.getView().findViewById(R.id.no_friends_invite_button).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FacebookManager.inviteFriends();
                }
            } );

            close.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CruiseTerminalWindow.close();
                }
            } );
        }

		/**
		 * The Handler posts to the current thread's Looper, and each tick posts the next one.
		 */
		final void reloadTimers() {
			final Handler handler = new Handler();
			handler.postDelayed( new Runnable() {
				@Override
				public void run() {
					if (instance == CruiseTerminalWindow.this) {
						instance.arrayAdapter.notifyDataSetChanged();

						reloadTimers();
					}
				}
			}, 500 );
		}

		/**
		 * Stores the time under a key per friend id; timeLeftUntilIMaySendShip reads the same key.
		 * Also grants the send reward.
		 */
		static void shipSentToFriend(FacebookManager.Friend friend) {
			if (friend != null) {
				GameActivity.dcm.setGameStateProperty("lastTimeStampOfShipSentTo:" + friend.id, F.getYYYYMMDDHHSS());
				RewardManager.shipSentToFacebookFriend();
			}
		}

		/**
		 * True only for a non-null friend with no wait left.
		 */
		static boolean maySendShip(FacebookManager.Friend friend) {
			return friend != null && timeLeftUntilIMaySendShip(friend) == null;
		}

        /**
         * Returns null when sending is allowed, otherwise the formatted remaining wait. Example:
         * sent 1800 seconds ago gives F.timeFormat(7200 - 1800) = F.timeFormat(5400).
         */
        static String timeLeftUntilIMaySendShip(FacebookManager.Friend friend) {
			String result = null;
            if (friend != null) {
                // A stored value that converts to 0, the default passed to F.toLong, means no ship
                // was recorded, so no wait applies.
                long lastStamp = F.toLong(GameActivity.dcm.getGameStateProperty("lastTimeStampOfShipSentTo:" + friend.id), 0);
                if (lastStamp != 0) {
                    int secondsNeeded = 2 * 60 * 60; // total must wait two hours
                    long secondsGone = F.getSecondsDiff(lastStamp, F.getYYYYMMDDHHSS());
                    if (secondsGone < secondsNeeded) {
                        result = F.timeFormat(secondsNeeded - secondsGone);
                    }
                }
            }
			return result;
        }
    }

}
