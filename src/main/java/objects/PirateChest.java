package objects;

import common.F;

import drawables.Image;
import drawables.ProfitLabel;

import engine.Constants.TileType;
import engine.GameActivity;
import engine.IsometricShape;
import engine.Tile;

import game.Game;
import game.GameState;
import game.Grid;
import game.Sfx;

import java.util.ArrayList;

import managers.RewardManager;

/**
 * A pirate chest that washes up on a free beach tile every few hours; a tap collects its gold.
 */
public class PirateChest {

	private static final String DB_NEXT_CHEST = "pirateChestTimeStamp";

	private static volatile SpriteHolder chest;

	/**
	 * The time of the next chest has come. Works from the stored stamp, also while the game isn't
	 * running.
	 */
	public static boolean isAvailable() {
		long next = F.toLong(GameActivity.dcm.getGameStateProperty(DB_NEXT_CHEST), 0);
		return next > 0 && next <= F.getYYYYMMDDHHSS();
	}

	/**
	 * Plans the first chest, and puts an available chest on the beach
	 */
	public static void check() {
		if (!Game.isLoadingCompleted())
			return;

		if (F.toLong(GameActivity.dcm.getGameStateProperty(DB_NEXT_CHEST), 0) == 0) {
			planNext();
		} else if (chest == null && isAvailable()) {
			ArrayList<Tile> beach = new ArrayList<Tile>();
			for (int x = 0; x < Grid.SIZE; x++)
				for (int y = 0; y < Grid.SIZE; y++) {
					Tile tile = Game.grid.getTile(x, y);
					if (tile.getType() == TileType.BEACH && tile.getObject() == null)
						beach.add(tile);
				}
			if (beach.isEmpty())
				return;

			Tile tile = beach.get(F.getRandom(0, beach.size() - 1));
			// built whole before it can be tapped: taps come from the UI thread
			SpriteHolder holder = new SpriteHolder() {
				@Override
				public void onRemoveFromScene() {
					super.onRemoveFromScene();
					if (chest == this)
						chest = null;
				}
			};
			holder.setSprite(Image.fromCache("images/pirate_chest.png"));
			holder.setLocation(tile.getCenterPixelX() - holder.getWidth() / 2, tile.getY() + IsometricShape.TILE_HEIGHT - holder.getHeight());
			holder.setZindex(tile.getCoordX() + tile.getCoordY() + 1);
			chest = holder;
		}
	}

	/**
	 * A tap on the chest collects it
	 */
	public static boolean checkClick(int sceneX, int sceneY) {
		SpriteHolder tapped = chest;
		if (tapped == null || !tapped.isVisible() || sceneX < tapped.getX() || sceneX > tapped.getX() + tapped.getWidth()
				|| sceneY < tapped.getY() || sceneY > tapped.getY() + tapped.getHeight())
			return false;

		chest = null;
		long gold = F.getRandom(1, 3);
		GameState.addGold(gold);
		Sfx.cashRegister();
		RewardManager.pirateChestFound();
		planNext();

		// the labels rise from where the chest was
		ArrayList<ProfitLabel> labels = new ArrayList<ProfitLabel>();
		labels.add(new ProfitLabel(Image.fromCache("images/icon_gold.png"), gold));
		tapped.createLabels(labels);
		tapped.animateProfitLabels();
		tapped.setSprite(Image.fromCache("images/icon_transparent.png"));
		return true;
	}

	/** The next chest washes up 4 to 8 hours from now */
	private static void planNext() {
		GameActivity.dcm.setGameStateProperty(DB_NEXT_CHEST, F.getYYYYMMDDHHSS(F.getRandom(4, 8) * 3600));
	}
}
