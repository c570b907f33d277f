package gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.Alert;
import common.F;

import engine.GameActivity;

import game.Game;
import game.GameState;

import gui.component.Button;
import gui.component.TextStrokeView;

import managers.WindowManager;

/**
 * Window and logic for the daily login reward. The streak is kept in the DAILY_REWARD_DAYS
 * property and the next claim time in DAILY_REWARD_NEXT_TIMESTAMP.
 */
public class DailyReward extends Window {

  //*****************************************************************************************************************************
  // OBJECTS
  //*****************************************************************************************************************************

  // Design definitions
  public static final Reward[] DAILY_REWARDS = { new Reward(Type.CASH, 10000), new Reward(Type.CASH, 25000), new Reward(Type.CASH, 50000), new Reward(Type.CASH, 100000),
      new Reward(Type.GOLD, 2) };

  // General
  private static DailyReward instance;
  /**
   * Limits check() to one evaluation per 30 seconds. Being static, it survives hide().
   */
  private static Alert checkAlert;

  // GUI elements
  private Button thankYou;
  private LinearLayout items;
  private ImageView currencyImage;
  private TextView currencyAmount;
  private TextView title;
  private TextView receivedText;

  //*****************************************************************************************************************************
  // CONTRUCTORS
  //*****************************************************************************************************************************

  private DailyReward() {
    super(R.layout.daily_rewards, true);
  }

  //*****************************************************************************************************************************
  // STATIC METHODS (GENERAL)
  //*****************************************************************************************************************************

  public static void open(Reward reward) {
    if (!isOpen()) {
      checkInstance();
      // Old item views are removed, so reopening never shows more than one row per reward slot.
      instance.items.removeAllViews();

      for (int i = 0; i < DAILY_REWARDS.length; i++)
        instance.items.addView(getView(i));

      instance.currencyImage.setImageResource(reward.getImageResourceId());
      // The amount uses the streak as it stands before addDay(), matching what check() just paid
      // out.
      instance.currencyAmount.setText(F.numberFormat(getAmount(reward, getRounds()), false));

      instance.title.setText("*** " + GameActivity.instance.getResources().getString(R.string.daily_reward) + " ***");
      instance.receivedText.setText(GameActivity.instance.getResources().getString(R.string.daily_reward_received) + ": ");

      instance.show();
    }
  }

  public static void close() {
    if (instance != null) instance.hide();
  }

  public void hide() {
    super.hide();
    instance = null;
  }

  public static void checkInstance() {
    if (instance == null) {
      instance = new DailyReward();
      instance.inflate();
    }
  }

  public static boolean isOpen() {
    return (instance != null && WindowManager.isVisible(DailyReward.class.getName()));
  }

  //*****************************************************************************************************************************
  // GUI methods
  //*****************************************************************************************************************************

  public void getElements() {
    final View view = getView();

    items = (LinearLayout) view.findViewById(R.id.daily_reward_items);
    currencyImage = (ImageView) view.findViewById(R.id.daily_reward_currency_image);
    currencyAmount = (TextView) view.findViewById(R.id.daily_reward_currency_amount);
    title = (TextView) view.findViewById(R.id.daily_reward_title);
    receivedText = (TextView) view.findViewById(R.id.daily_reward_received_text);
    thankYou = (Button) view.findViewById(R.id.daily_reward_thank_you);
  }

  public void addListeners() {
    thankYou.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (!hasFocus()) return;
        hide();
      }
    });
  }

  //*****************************************************************************************************************************
  // STATIC METHODS
  //*****************************************************************************************************************************

  private static int getRounds() {
    // rounds is the number of complete cycles through DAILY_REWARDS, which is days / 5 for
    // non-negative days. 4 days gives 0 rounds, 5 gives 1, and 12 gives 2.
    int rounds = 0;
    int days = getDaysInRow();
    int temp = days - DAILY_REWARDS.length;

    while (temp >= 0) {
      temp = temp - DAILY_REWARDS.length;
      rounds++;
    }

    return rounds;
  }

  // Get the number of days in a row the user succeeded in getting a daily reward
  private static int getDaysInRow() {
    return F.toInt(GameActivity.dcm.getGameStateProperty("DAILY_REWARD_DAYS"), 0);
  }

  // Add another day to the given number of days (totally used in a row)
  private static void addDay() {
    GameActivity.dcm.setGameStateProperty("DAILY_REWARD_DAYS", getDaysInRow() + 1);
  }

  // Reset the days in a row if the user was absend for more then 24 hours
  private static void reset() {
    GameActivity.dcm.setGameStateProperty("DAILY_REWARD_DAYS", 0);
  }

  private static Reward getReward(int day) {
    // Slots repeat every cycle: day 7 maps to slot 2, which is 50000 cash.
    return DAILY_REWARDS[day % DAILY_REWARDS.length];
  }

  // Reward depending on the type of currency, magnitude of days in a row and the amount for the base day reward
  private static int getAmount(Reward reward, int rounds) {
    // Gold grows by 2 per round: a base of 2 with 3 rounds gives 8. Cash grows by a fifth of the
    // base per round: 25000 with 2 rounds gives 35000.
    if (reward.type == Type.GOLD) {
      return reward.amount + (rounds * 2);
    } else {
      return (int) Math.ceil(reward.amount + ((reward.amount * rounds) / 5));
    }
  }

  /**
   * Whether the daily reward might be checks and given.
   * 
   * @return TRUE if the stored timestamp has expired and the hours since it are between 18 and 24.
   */
  public static boolean isAvailable() {
    // Make sure the game has been played for more then 5 minutes
    if (Game.getTotalMinutesPlayedStatic() <= 5) {
      return false;
    }

    long stamp = F.toLong(GameActivity.dcm.getGameStateProperty("DAILY_REWARD_NEXT_TIMESTAMP"), 0);

    // Alert not yet initiated?
    if (stamp == 0) {
      // A stamp of 0 means no reward was ever given. isAvailable() reports false for it, while
      // check() treats it as a first claim.
      return false;
    }

    // True only when the stamp has passed and the floored hour difference is 19 to 23; both bounds
    // are exclusive. For example, 70000 seconds gives 19.
    if (new Alert(stamp).isExpired()) {
      // How many hours?
      long hoursDiff = stamp == 0 ? 0 : (int) Math.floor(F.getSecondsDiff(stamp, F.getYYYYMMDDHHSS()) / 60 / 60);

      // Check between 18 and 24
      if (hoursDiff > 18 && hoursDiff < 24) {
        return true;
      }
    }

    return false;
  }

  public static boolean check() {
    // Make sure the game has been played for more then 5 minutes
    if (Game.getTotalMinutesPlayedStatic() <= 5) {
      return false;
    }

    // Only check once every 30 seconds
    if (checkAlert == null || checkAlert.isExpired()) {
      // The 30-second wait restarts before the stamp is read, so even an evaluation that pays
      // nothing blocks the next one.
      checkAlert = Alert.setRelativeExpirationSeconds(30);

      long stamp = F.toLong(GameActivity.dcm.getGameStateProperty("DAILY_REWARD_NEXT_TIMESTAMP"), 0);

      // Alert not yet initiated?
      if (stamp == 0 || new Alert(stamp).isExpired()) {
        // How many hours?
        long hoursDiff = stamp == 0 ? 0 : (int) Math.floor(F.getSecondsDiff(stamp, F.getYYYYMMDDHHSS()) / 60 / 60);

        // Not within 24 hours or not initialized jet? Then reset
        if (hoursDiff > 24 || stamp == 0) {
          // The reset happens before the streak is read. A lapse of more than 24 hours, or a first
          // claim, therefore pays the day-one amount of 10000 cash. Exactly 24 hours keeps the
          // streak.
          reset();
        }

        // Get the user's reward
        int days = getDaysInRow();
        int rounds = getRounds();
        // The slot comes from the streak count and the bonus from completed rounds. With 7 days,
        // slot 2 and 1 round give 50000 + 10000 = 60000 cash.
        Reward reward = getReward(days);
        int amount = getAmount(reward, rounds);

        // Give user
        if (reward.type == Type.CASH) {
          // After paying, the window opens before addDay(), so the items and amount shown reflect
          // the day just rewarded.
          GameState.addCash(amount);
        } else if (reward.type == Type.GOLD) {
          GameState.addGold(amount);
        }

        // Put new expiration in config
        GameActivity.dcm.setGameStateProperty("DAILY_REWARD_NEXT_TIMESTAMP", F.getYYYYMMDDHHSS(24 * 60 * 60));

        // Open GUI
        open(reward);

        // Add day to user
        addDay();

        // Has received daily reward
        return true;
      }
    }

    // For all other cases return false
    return false;
  }

  //*****************************************************************************************************************************
  // ITEM METHODS
  //*****************************************************************************************************************************

  public static View getView(int position) {
    // Same round count as getRounds().
    int currentDays = getDaysInRow();
    int currentRounds = 0;
    int temp = currentDays - DAILY_REWARDS.length;

    while (temp >= 0) {
      temp = temp - DAILY_REWARDS.length;
      currentRounds++;
    }

    LayoutInflater layoutInflater = (LayoutInflater) Game.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent; open() adds it to items.
    View view = layoutInflater.inflate(R.layout.daily_reward_item, null);

    ImageView image = (ImageView) view.findViewById(R.id.item_currency_image);
    ImageView checkmark = (ImageView) view.findViewById(R.id.item_checkmark);
    TextStrokeView day = (TextStrokeView) view.findViewById(R.id.item_currency_day);
    TextStrokeView amount = (TextStrokeView) view.findViewById(R.id.item_currency_value);

    // Make all views use the same font so the styles will be applied
    setCustomFontToAllTextViews(view);

    // Base reward for this position
    Reward reward = DAILY_REWARDS[position];

    // Get the index of the current reward and all the days of this round up and including this reward
    int thisDay = (currentRounds * DAILY_REWARDS.length) + position;
    // thisDay is the absolute day index of this slot in the current round, so getReward(thisDay)
    // always returns this slot. With 7 days, position 2 is day index 7, labelled "Day 8".
    int rewardAmount = DailyReward.getAmount(DailyReward.getReward(thisDay), currentRounds);

    day.setText(F.capitalizeFirstLetter(GameActivity.instance.getResources().getString(R.string.day)) + " " + (thisDay + 1));
    // Values below 10000 are shown without formatting.
    amount.setText(rewardAmount < 10000 ? String.valueOf(rewardAmount) : F.numberFormat(rewardAmount, false));
    image.setImageResource(reward.getImageResourceId());

    // Up to and including the current day - show a checkmark
    checkmark.setImageResource(thisDay <= currentDays ? R.drawable.checkmark : R.drawable.transparent);

    return view;
  }

  //*****************************************************************************************************************************
  // INNER CLASSES
  //*****************************************************************************************************************************

  public static enum Type {
    GOLD, CASH
  };

  static class Reward {

    /**
     * Base amount per slot; getAmount() adds the round bonus.
     */
    private Type type;
    private int amount;

    public Reward(Type type, int amount) {
      this.type = type;
      this.amount = amount;
    }

    public int getImageResourceId() {
      // Any other type gets a transparent image.
      return type == Type.CASH ? R.drawable.cash : type == Type.GOLD ? R.drawable.gold : R.drawable.transparent;
    }
  }

}
