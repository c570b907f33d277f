// Stand-in for the e3roid library's scene key listener, taking the game's own engine.Scene.
package com.e3roid.event;

import android.view.KeyEvent;

import engine.Scene;

public interface SceneOnKeyListener {
	boolean onKeyDown(Scene scene, int keyCode, KeyEvent event);
	boolean onKeyUp(Scene scene, int keyCode, KeyEvent event);
}
