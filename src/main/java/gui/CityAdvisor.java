/*
 * Shows one advisor window that reads the city's stats and gives a single recommendation with a
 * preview image. open() creates the shared instance on demand, fills it through update() and then
 * shows it. hide() drops the instance, so the next open() builds a new window. update() checks its
 * cases in priority order: decorations when the environmental score lags room for people, then an
 * expansion when one is affordable and the grid is nearly full, then commercial or residential
 * buildings to balance jobs against room, and finally a balanced message. getBestKey picks the
 * building to suggest from a list of candidates.
 */
package gui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import definitions.ExpansionDefinition;
import definitions.ObjectDefinition;

import engine.GameActivity;

import game.Game;
import game.GameState;
import game.Grid;

import gui.component.Button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import managers.ObjectManager;
import managers.ResourceManager;
import managers.WindowManager;

import objects.GridObject;

public class CityAdvisor extends Window {

  //*****************************************************************************************************************************
  // OBJECTS
  //*****************************************************************************************************************************

  // General
  private static CityAdvisor instance;

  // GUI elements
  private ImageView image;
  private Button button;
  private TextView advice;

  //*****************************************************************************************************************************
  // CONSTRUCTORS
  //*****************************************************************************************************************************

  private CityAdvisor() {
    super(R.layout.cityadvisor, AnimationStart.FROM_LEFT, AnimationEnd.TO_RIGHT, false);
  }

  //*****************************************************************************************************************************
  // STATIC METHODS (GENERAL)
  //*****************************************************************************************************************************

  public static void open() {
    // Opening while the window is already visible does nothing, so the advice shown is not
    // recomputed.
    if (!isOpen()) {
      checkInstance();
      instance.update();
      instance.show();
    }
  }

  public static void close() {
    if (instance != null) instance.hide();
  }

  public void hide() {
    super.hide();
    // Clearing the static reference makes isOpen() false and forces the next open() to construct
    // and inflate a new window.
    instance = null;
  }

  public static void checkInstance() {
    if (instance == null) {
      instance = new CityAdvisor();
      // Inflation runs once per instance, right after construction and before open() calls
      // update().
      instance.inflate();
    }
  }

  public static boolean isOpen() {
    // Both a live instance and WindowManager visibility under this class name are required.
    return (instance != null && WindowManager.isVisible(CityAdvisor.class.getName()));
  }

  //*****************************************************************************************************************************
  // GUI methods
  //*****************************************************************************************************************************

  public void getElements() {
    final View view = getView();
    button = (Button) view.findViewById(R.id.button_thankyou);
    image = (ImageView) view.findViewById(R.id.image);
    advice = (TextView) view.findViewById(R.id.advice);
  }

  public void addListeners() {
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Clicks are ignored unless this window has focus.
        if (!hasFocus()) return;
        hide();
      }
    });
  }

  private void update() {
    checkInstance();
    // The candidate expansion is the one after those already executed, and its cash and gold costs
    // feed the expand case below.
    final int expansionsExecuted = ExpansionDefinition.expansionsExecuted();
    final ExpansionDefinition exdef = new ExpansionDefinition(expansionsExecuted + 1);

    // What's is needed the most?
    if (GameState.getEnvironmentalScore() <= 0.95 * GameState.getRoomForPeople()) { // Decorations

      // Example: room 200 and environmental score 180 gives 180 <= 190, so this case is taken with
      // diff 20 as the number of environment points wanted.
      int diff = (int) (GameState.getRoomForPeople() - GameState.getEnvironmentalScore());

      // Get all decorations
      ArrayList<String> keys = new ArrayList<String>();
      int i;
      // Both decoration and community objects compete as sources of envPoints.
      for (i = 0; i < GridObject.DECORATION.length; i++) keys.add(GridObject.DECORATION[i]);
      for (i = 0; i < GridObject.COMMUNITY.length; i++) keys.add(GridObject.COMMUNITY[i]);
      String key = getBestKey(keys, "envPoints", diff);
      String name = ObjectDefinition.getProperty(key, "name");

      if (instance != null) instance.setDirtyBitmap(image, ObjectManager.getPreviewBitmap(key));
      else image.setImageBitmap(ObjectManager.getPreviewBitmap(key));
      // A city with no population gets the starter wording, otherwise the unhappy wording; both
      // include the suggested building's name.
      if (GameState.getPopulation() == 0) advice.setText(GameActivity.instance.getResources().getString(R.string.city_advisor_build_decorations, name));
      else advice.setText(GameActivity.instance.getResources().getString(R.string.city_advisor_not_happy, name));

    } else if ((expansionsExecuted < ExpansionDefinition.MAX_ID) && (exdef.getCostCash() * 90 / 100 <= GameState.getAmountCash() || exdef.getCostGold() <= GameState.getAmountGold())
        && (Grid.getPercentageFreeSpace() <= 5)) { // Expands

      // Reached only when further expansions remain, free grid space is at most 5 percent, and the
      // player has either 90 percent of the cash cost or the full gold cost. Example: a cash cost
      // of 10000 passes with 9000 cash.
      Bitmap bmp = ResourceManager.getBitmap("images/expand.png", 295, 202);
      if (instance != null) instance.setDirtyBitmap(image, bmp);
      else image.setImageBitmap(bmp);
      advice.setText(R.string.city_advisor_expand);

    } else { // Commercial

      // Fewer jobs than room: diff is the missing job count. Example: room 120 and jobs 100 gives
      // diff 20, so a commercial building with at least 20 maxEmployees is preferred.
      if (GameState.getJobs() < GameState.getRoomForPeople()) {

        long diff = GameState.getRoomForPeople() - GameState.getJobs();

        // Get all commercial areas
        ArrayList<String> keys = new ArrayList<String>();
        for (int i = 0; i < GridObject.COMMERCIAL.length; i++)
          keys.add(GridObject.COMMERCIAL[i]);
        String key = getBestKey(keys, "maxEmployees", diff);
        String name = ObjectDefinition.getProperty(key, "name");

        if (instance != null) instance.setDirtyBitmap(image, ObjectManager.getPreviewBitmap(key));
        else image.setImageBitmap(ObjectManager.getPreviewBitmap(key));
        // The plural string gets diff as an int, both as the quantity and as a format argument.
        if (GameState.getJobs() == 0) advice.setText(GameActivity.instance.getResources().getString(R.string.city_advisor_make_money, name));
        else advice.setText(Game.instance.getResources().getQuantityString(R.plurals.city_advisor_jobs_needed, (int) diff, (int) diff, name));

      } else if (GameState.getJobs() > GameState.getRoomForPeople()) { // Residential

        // More jobs than room, so a residential building is suggested by maxTenants to cover the
        // surplus.
        long diff = GameState.getJobs() - GameState.getRoomForPeople();

        // Get all residential areas
        ArrayList<String> keys = new ArrayList<String>();
        for (int i = 0; i < GridObject.RESIDENTIAL.length; i++)
          keys.add(GridObject.RESIDENTIAL[i]);
        String key = getBestKey(keys, "maxTenants", diff);
        String name = ObjectDefinition.getProperty(key, "name");

        if (instance != null) instance.setDirtyBitmap(image, ObjectManager.getPreviewBitmap(key));
        else image.setImageBitmap(ObjectManager.getPreviewBitmap(key));
        if (GameState.getRoomForPeople() == 0) advice.setText(GameActivity.instance.getResources().getString(R.string.city_advisor_people_needed, name));
        else advice.setText(Game.instance.getResources().getQuantityString(R.plurals.city_advisor_more_people_needed, (int) diff, (int) diff, name));

      } else {

        // Jobs equal room here. Example: room 100, jobs 100 and environmental score 130 gives diff
        // 30 tenants. When room is 0, diff is the whole environmental score.
        if ((GameState.getRoomForPeople() == 0) || (GameState.getEnvironmentalScore() > GameState.getRoomForPeople())) { // More people?

          long diff = GameState.getEnvironmentalScore() - GameState.getRoomForPeople();

          // Get all residential areas
          ArrayList<String> keys = new ArrayList<String>();
          for (int i = 0; i < GridObject.RESIDENTIAL.length; i++)
            keys.add(GridObject.RESIDENTIAL[i]);
          String key = getBestKey(keys, "maxTenants", diff);
          String name = ObjectDefinition.getProperty(key, "name");

          if (instance != null) instance.setDirtyBitmap(image, ObjectManager.getPreviewBitmap(key));
          else image.setImageBitmap(ObjectManager.getPreviewBitmap(key));
          if (GameState.getRoomForPeople() == 0) advice.setText(GameActivity.instance.getResources().getString(R.string.city_advisor_atttract_people, name));
          else advice.setText(GameActivity.instance.getResources().getString(R.string.city_advisor_atttract_more_people, name));

        } else { // Balanced!

          // Reaching this point means jobs equal room, room is nonzero and the environmental score
          // lies above 95 percent of room but not above room.
          image.setImageResource(R.drawable.thumbsup);
          advice.setText(R.string.city_advisor_balanced);

        }

      }

    }
  }

  /**
   * Sorts the list in place by the property, high to low. A missing or unparsable value counts as
   * 0. The method then walks the list over unlocked, shop-available keys only. The first such key
   * is taken, and each later one replaces it only if its value reaches minValue. Example: values
   * 50, 30 and 10 with minValue 20 give 30, the smallest value that still qualifies. If none
   * qualifies, the largest available value is kept. The result is null if no key is available.
   */
  private static String getBestKey(ArrayList<String> keys, final String basedOnProperty, final long minValue) {
    String bestKey = null;

    // Sort by the property in descending order
    Comparator<String> comparator = new Comparator<String>() {
      public int compare(String key1, String key2) {
        int i = 0;
        long val1 = F.toLong(ObjectDefinition.getProperty(key1, basedOnProperty), 0);
        long val2 = F.toLong(ObjectDefinition.getProperty(key2, basedOnProperty), 0);

        // Returning -1 for the larger value puts higher values first.
        if (val1 > val2) i = -1;
        else if (val1 == val2) i = 0;
        else i = 1;

        return i;
      }
    };
    Collections.sort(keys, comparator);

    // Keep the last available key that still meets the minimum value
    int len = keys.size();
    for (int i = 0; i < len; i++) {
      String key = keys.get(i);
      if (!ObjectManager.isLocked(key) && ObjectManager.isAvailableInShopMenu(key)) {
        long value = F.toLong(ObjectDefinition.getProperty(key, basedOnProperty), 0);
        // The bestKey == null test keeps the first available key as a fallback when no key reaches
        // minValue.
        if (value >= minValue || bestKey == null) bestKey = key;
      }
    }

    return bestKey;
  }
}
