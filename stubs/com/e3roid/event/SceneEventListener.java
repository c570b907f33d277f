// Stand-in for the e3roid library's scene touch listener, taking the game's own engine.Scene.
package com.e3roid.event;

import android.view.MotionEvent;

import engine.Scene;

public interface SceneEventListener {
	boolean onSceneTouchEvent(Scene scene, MotionEvent motionEvent);
}
