/*
 * Queues achievement entries in a static list guarded by its own lock and pops one per check()
 * into a new popup window. check() does nothing while any window is visible. It takes the first
 * entry that is marked tutorialFinished or comes up after the tutorial is done, and removes it
 * inside the lock. The entry stays on the window until hide() pays it out.
 */
package gui;

import android.graphics.Bitmap;

import com.sparklingsociety.cigbasis.R;

import game.GameState;
import game.Sfx;

import java.util.ArrayList;

import managers.WindowManager;

/**
 * Achievement popup. RewardDefinition queues one entry per threshold crossed (from any thread);
 * check() shows the oldest, and closing it claims the cash, gold and XP. Entries earned during the
 * tutorial wait until it is finished.
 */
public class Reward extends MessagePopup {

	/**
	 * Written by add() and read by check(), always under synchronized on this list.
	 */
	private static final ArrayList<Entry> queue = new ArrayList<Entry>();

	private Entry entry;

	public static void add(definitions.RewardDefinition definition, String name, Bitmap bitmap, int level, long cash, long gold, long xp, boolean tutorialFinished) {
		synchronized (queue) {
			queue.add(new Entry(name, bitmap, cash, gold, xp, tutorialFinished));
		}
	}

	public static boolean check() {
		if (WindowManager.isAnyWindowVisible()) return false;
		Entry next = null;
		synchronized (queue) {
			for (Entry e : queue) {
				// Queue order is kept: an earlier entry from the tutorial is skipped, not allowed
				// to block later ones, and waits until Tutorial.isFinished().
				if (e.tutorialFinished || Tutorial.isFinished()) {
					next = e;
					break;
				}
			}
			if (next == null) return false;
			// The entry is removed before the popup opens, so a second check() cannot show the
			// same one.
			queue.remove(next);
		}
		Reward window = new Reward();
		window.entry = next;
		window.open(string(R.string.reward_popup_title), withAmounts(next.name, next.cash, next.gold, next.xp), next.bitmap, R.drawable.reward, string(R.string.reward_popup_claim), null);
		return true;
	}

	@Override
	public void hide() {
		super.hide();
		// Clearing entry after paying means a second hide() pays nothing; any close path, button
		// or cross, claims the rewards.
		if (entry != null) {
			GameState.addCash(entry.cash);
			GameState.addGold(entry.gold);
			GameState.addXP(entry.xp);
			entry = null;
			Sfx.fairy();
		}
	}

	private static class Entry {
		final String name;
		final Bitmap bitmap;
		final long cash, gold, xp;
		final boolean tutorialFinished;

		Entry(String name, Bitmap bitmap, long cash, long gold, long xp, boolean tutorialFinished) {
			this.name = name;
			this.bitmap = bitmap;
			this.cash = cash;
			this.gold = gold;
			this.xp = xp;
			this.tutorialFinished = tutorialFinished;
		}
	}
}
