// Stand-in for the e3roid library's GL view. It is Android's own GLSurfaceView, so setRenderer,
// setRenderMode, onPause/onResume and surfaceDestroyed behave as on a device; where there is no GL
// (Robolectric) the renderer is simply never called. A game engine renderer also paints the map
// when the view is drawn on a Canvas (screenshots) and receives the touches on the view.
package com.e3roid.opengl;

import android.content.Context;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RenderSurfaceView extends GLSurfaceView {
	private Renderer renderer;

	public RenderSurfaceView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public RenderSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		this.renderer = renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (renderer instanceof engine.Engine) ((engine.Engine) renderer).draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer instanceof engine.Engine && ((engine.Engine) renderer).onTouchEvent(event);
	}
}
