/*
 * Shows a construction window for one object key, with its name, construction details and a
 * preview. The preview is grayed and a lock icon is shown when the object is locked. open(key)
 * stores the key on the shared instance, fills the views through update() and shows the window;
 * hide() drops the instance. The OK listener is attached again on every update. It builds a unit
 * for the key and checks the lock, then diamonds, gold and cash, and either reports what is
 * lacking or adds the unit for placement and closes all windows. getActiveKey exposes the key only
 * while the window is visible.
 */
package gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import definitions.ObjectDefinition;

import engine.GameActivity;

import game.GameState;

import gui.component.Button;

import interfaces.Buildable;

import java.util.HashMap;

import managers.ObjectManager;
import managers.WindowManager;

import objects.StaticUnit;

public class ConstructionOption extends Window {

  //*****************************************************************************************************************************
  // OBJECTS
  //*****************************************************************************************************************************

  // General
  private static ConstructionOption instance;
  /**
   * Set by open() before update() reads it.
   */
  private String activeKey;

  // GUI elements
  private ImageView lock;
  private ImageView preview;
  private TextView title;
  private TextView properties;
  private Button ok;
  private Button cancel;
  private View buttons1;
  private View buttons2;

  //*****************************************************************************************************************************
  // CONSTRUCTORS
  //*****************************************************************************************************************************

  private ConstructionOption() {
    super(R.layout.constructionoption, false);
  }

  //*****************************************************************************************************************************
  // STATIC METHODS (GENERAL)
  //*****************************************************************************************************************************

  public static void open(String key) {
    // If the window is already open, the new key is ignored and the shown object stays the same.
    if (!isOpen()) {
      checkInstance();
      instance.activeKey = key;
      instance.update();
      instance.show();
    }
  }

  public static void close() {
    if (instance != null) instance.hide();
  }

  public void hide() {
    super.hide();
    // After this, getActiveKey returns null and open() builds a new instance.
    instance = null;
  }

  public static void checkInstance() {
    if (instance == null) {
      instance = new ConstructionOption();
      instance.inflate();
    }
  }

  public static boolean isOpen() {
    return (instance != null && WindowManager.isVisible(ConstructionOption.class.getName()));
  }

  //*****************************************************************************************************************************
  // GUI methods
  //*****************************************************************************************************************************

  public void getElements() {
    final View view = getView();

    lock = (ImageView) view.findViewById(R.id.lock);
    preview = (ImageView) view.findViewById(R.id.image);
    title = (TextView) view.findViewById(R.id.buildingname);
    properties = (TextView) view.findViewById(R.id.details);
    ok = (Button) view.findViewById(R.id.button_ok);
    cancel = (Button) view.findViewById(R.id.button_cancel);
    buttons1 = view.findViewById(R.id.buttons1);
    buttons2 = view.findViewById(R.id.buttons2);
  }

  public void addListeners() {
    cancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (!hasFocus()) return;
        hide();
      }
    });
  }

  private void update() {
    checkInstance();
    String key = activeKey;

    // With a null or empty key, no views are filled and no OK listener is set.
    if (key == null || key.equals("")) return;

    final String name = ObjectDefinition.getProperty(key, "name");
    title.setText(name);
    properties.setText(ObjectManager.getConstructionDetails(key));

    // Locked objects get the lock icon and a gray preview. Otherwise the lock is set to GONE so it
    // takes no layout space.
    if (ObjectManager.isLocked(key)) {
      lock.setVisibility(View.VISIBLE);
      if (instance != null) instance.setDirtyBitmap(preview, ObjectManager.getGrayPreviewBitmap(key));
      else preview.setImageBitmap(ObjectManager.getGrayPreviewBitmap(key));
    } else {
      lock.setVisibility(View.GONE);
      if (instance != null) instance.setDirtyBitmap(preview, ObjectManager.getPreviewBitmap(key));
      else preview.setImageBitmap(ObjectManager.getPreviewBitmap(key));
    }

    // Shows the first button row and hides the second.
    buttons1.setVisibility(View.VISIBLE);
    buttons2.setVisibility(View.GONE);

    // The listener captures the local key, so it acts on the key from this update.
    ok.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Focus is checked through WindowManager by class name, whereas cancel uses hasFocus().
        if (!WindowManager.hasFocus(ConstructionOption.class.getName())) return;

        // Any object already being dragged is removed before the new unit is built, whatever the
        // outcome below.
        Buildable previousObject = GameState.getDraggingObject();
        if (previousObject != null) { // Object is dragging?
          GameState.removeUnit(previousObject); // Remove dragging object
        }

        // Make object (used to get all qualities)
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("key", key);
        // A unit built from the key alone, with id 1, supplies the unlock level and the
        // construction costs checked below.
        StaticUnit object = ObjectManager.getObject(1, props);

        // The first failing check wins, in the order lock, diamonds, gold, cash. Each failure
        // releases dragged objects. The bank is opened with the shortfall; for example, a gold
        // cost of 500 with 320 held opens it asking for 180 gold.
        if (ObjectManager.isLocked(key)) {
          // Show error message
          ErrorMessage.show(GameActivity.instance.getResources().getString(R.string.will_be_unlocked_at, object.getUnlockLevel()));
          GameState.releaseDraggedObjects();
        } else if (object.getConstructionDiamonds() > 0 && object.getConstructionDiamonds() > GameState.getAmountDiamonds()) {
          // Not enough diamonds - open the bank window
          GoToBank.open(0, 0, object.getConstructionDiamonds() - GameState.getAmountDiamonds());
          GameState.releaseDraggedObjects();
        } else if (object.getConstructionGold() > 0 && object.getConstructionGold() > GameState.getAmountGold()) {
          // Not enough gold - open the bank window
          GoToBank.open(0, object.getConstructionGold() - GameState.getAmountGold());
          GameState.releaseDraggedObjects();
        } else if (object.getConstructionCash() > 0 && object.getConstructionCash() > GameState.getAmountCash()) {
          // Not enough cash - open the bank window
          GoToBank.open(object.getConstructionCash() - GameState.getAmountCash(), 0);
          GameState.releaseDraggedObjects();
        } else { // Enough money
          // On success the unit joins the game state and finds a build spot. The HUD switches to
          // confirm icons with drag help, and every window is closed.
          GameState.addUnit(object);
          object.findSuitableBuildSpot();
          GameActivity.hud.hideActionIcons(); // Hide action icons (like demolish)
          GameActivity.hud.showConfirmIcons(true); // Show confirm icons (like ok or cancel)
          GameActivity.hud.showHelpDescription(GameActivity.instance.getResources().getString(R.string.help_building_drag_to_empty_space));
          WindowManager.closeAll();
        }
      }
    });
  }

  //*****************************************************************************************************************************
  // GETTERS
  //*****************************************************************************************************************************

  public static String getActiveKey() {
    // Returns null whenever there is no instance or the window is not visible.
    return instance != null && WindowManager.isVisible(ConstructionOption.class.getName()) ? instance.activeKey : null;
  }
}
