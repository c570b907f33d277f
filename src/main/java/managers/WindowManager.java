package managers;

import gui.Window;

import java.util.ArrayList;

/**
 * The stack of visible windows, bottom first. Windows are known by their class name; the top one
 * has the focus.
 */
public class WindowManager {

	private static final ArrayList<Window> windows = new ArrayList<Window>();

	public static synchronized void register(Window window) {
		unregister(window.getClass().getName());
		windows.add(window);
	}

	public static synchronized void unregister(Window window) {
		windows.remove(window);
	}

	private static void unregister(String className) {
		for (int i = windows.size() - 1; i >= 0; i--) {
			if (windows.get(i).getClass().getName().equals(className)) windows.remove(i);
		}
	}

	public static synchronized boolean isVisible(String className) {
		for (Window window : windows) {
			if (window.getClass().getName().equals(className)) return true;
		}
		return false;
	}

	public static synchronized boolean hasFocus(String className) {
		return !windows.isEmpty() && windows.get(windows.size() - 1).getClass().getName().equals(className);
	}

	public static synchronized boolean isAnyWindowVisible() {
		return !windows.isEmpty();
	}

	/** Hides every window, top first, through its own hide(). */
	public static void closeAll() {
		ArrayList<Window> open;
		synchronized (WindowManager.class) {
			open = new ArrayList<Window>(windows);
		}
		for (int i = open.size() - 1; i >= 0; i--) open.get(i).hide();
	}
}
