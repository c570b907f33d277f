package items;

import game.GameState;

import interfaces.Buildable;

import objects.StaticUnit;

/**
 * A bought jump in time: every building's running timer (construction, upgrade, demolition, then
 * profit) moves forward by the same number of seconds.
 */
public class TimeWarp {
	private final int seconds;

	private TimeWarp(int seconds) {
		this.seconds = seconds;
	}

	public static TimeWarp get(int seconds) {
		return new TimeWarp(seconds);
	}

	public void use() {
		for (Buildable unit : GameState.getUnits()) {
			if (unit instanceof StaticUnit) ((StaticUnit) unit).warpSeconds(seconds);
		}
	}
}
