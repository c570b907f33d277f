/*
 * inflate wraps the layout in a full-screen FrameLayout, centres it unless the layout sets a
 * gravity, and applies the game fonts. It then calls the subclass's getElements and addListeners,
 * in that order. show registers the window with WindowManager, adds the container to the activity
 * once, and slides or fades the view in. hide unregisters at once, animates out, and detaches in
 * the animation's end action unless the window was shown again. Bitmaps handed to setDirtyBitmap
 * are recycled on detach, and subclasses gate their listeners on hasFocus.
 */
package gui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import engine.GameActivity;

import gui.component.TwoWayAdapterView;

import java.util.HashMap;
import java.util.Map;

import managers.ResourceManager;
import managers.WindowManager;

/**
 * Base of every window: a layout shown over the game's content view and registered in the
 * WindowManager under its class name while visible.
 */
public abstract class Window {

	/**
	 * A null animation direction means a fade instead of a slide.
	 */
	public static enum AnimationStart { FROM_LEFT, FROM_RIGHT, FROM_BOTTOM }

	public static enum AnimationEnd { TO_LEFT, TO_RIGHT, TO_BOTTOM }

	/**
	 * Length of every in and out animation, in milliseconds.
	 */
	private static final int DURATION = 250;

	private final int layoutId;
	private final AnimationStart animationIn;
	private final AnimationEnd animationOut;
	/** A modal window dims the screen and takes every touch; the others let touches pass around them. */
	private final boolean modal;

	private FrameLayout container;
	private View view;
	private boolean shown = false;
	/**
	 * Bitmaps this window owns, keyed by the view that shows them. They are recycled in detach.
	 */
	private final HashMap<ImageView, Bitmap> dirtyBitmaps = new HashMap<ImageView, Bitmap>();

	public Window(int layoutId, boolean modal) {
		this(layoutId, null, null, modal);
	}

	public Window(int layoutId, AnimationStart in, AnimationEnd out, boolean modal) {
		this.layoutId = layoutId;
		this.animationIn = in;
		this.animationOut = out;
		this.modal = modal;
	}

	public abstract void getElements();

	public abstract void addListeners();

	public void inflate() {
		container = new FrameLayout(GameActivity.instance);
		if (modal) {
			// Alpha 0x99 dims whatever lies behind the window. Making the container clickable
			// swallows touches outside the window.
			container.setBackgroundColor(0x99000000);
			container.setClickable(true);
		}
		// Inflating against the container without attaching it yields FrameLayout.LayoutParams,
		// which the cast below relies on.
		view = LayoutInflater.from(GameActivity.instance).inflate(layoutId, container, false);
		// Taps on the window itself never reach the map below.
		view.setClickable(true);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		// Layouts that set no gravity end up centred on screen.
		if (params.gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) params.gravity = Gravity.CENTER;
		container.addView(view, params);
		setCustomFontToAllTextViews(view);
		getElements();
		addListeners();
	}

	public View getView() {
		return view;
	}

	public void show() {
		if (view == null) inflate();
		// A visible window shown again just comes to the top.
		WindowManager.register(this);
		// The container is added to the activity only once, so repeated shows don't stack copies.
		if (container.getParent() == null) {
			GameActivity.instance.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		container.bringToFront();
		// A window that is already shown is only raised and registered; its entrance is not
		// replayed.
		if (shown) return;
		shown = true;
		// Cancelling a running hide animation stops its end action, so the window is not detached.
		// The view is then reset to its resting state.
		view.animate().cancel();
		view.setTranslationX(0);
		view.setTranslationY(0);
		view.setAlpha(1);
		if (animationIn == null) {
			view.setAlpha(0);
			view.animate().alpha(1).setDuration(DURATION);
		} else {
			// The slide starts a full parent width or height away. For example, on a
			// 1080-pixel-wide parent, FROM_LEFT starts at translationX -1080 and animates to 0.
			float distance = distance(animationIn == AnimationStart.FROM_BOTTOM);
			if (animationIn == AnimationStart.FROM_BOTTOM) view.setTranslationY(distance);
			else view.setTranslationX(animationIn == AnimationStart.FROM_LEFT ? -distance : distance);
			view.animate().translationX(0).translationY(0).setDuration(DURATION);
		}
	}

	/** Unregisters at once; the view leaves the screen when its animation ends. */
	public void hide() {
		// Calling hide twice is a no-op.
		if (!shown) return;
		shown = false;
		WindowManager.unregister(this);
		ViewPropertyAnimator animator = view.animate().setDuration(DURATION);
		if (animationOut == null) {
			animator.alpha(0);
		} else {
			float distance = distance(animationOut == AnimationEnd.TO_BOTTOM);
			if (animationOut == AnimationEnd.TO_BOTTOM) animator.translationY(distance);
			else animator.translationX(animationOut == AnimationEnd.TO_LEFT ? -distance : distance);
		}
		animator.withEndAction(new Runnable() {
			@Override
			public void run() {
				// Detaches only if show was not called again while the view was sliding out.
				if (!shown) detach();
			}
		});
	}

	private float distance(boolean vertical) {
		View parent = (View) container.getParent();
		// Before the container is attached or laid out its size reads as 0, so the display size is
		// used instead.
		int size = parent == null ? 0 : (vertical ? parent.getHeight() : parent.getWidth());
		if (size == 0) size = vertical ? GameActivity.instance.getResources().getDisplayMetrics().heightPixels : GameActivity.instance.getResources().getDisplayMetrics().widthPixels;
		return size;
	}

	private void detach() {
		ViewGroup parent = (ViewGroup) container.getParent();
		if (parent != null) parent.removeView(container);
		for (Map.Entry<ImageView, Bitmap> entry : dirtyBitmaps.entrySet()) {
			// The image is cleared before recycling, so the view never draws a recycled bitmap.
			entry.getKey().setImageDrawable(null);
			if (!entry.getValue().isRecycled()) entry.getValue().recycle();
		}
		dirtyBitmaps.clear();
	}

	public boolean hasFocus() {
		return WindowManager.hasFocus(getClass().getName());
	}

	/**
	 * Shows a bitmap the window owns: it is recycled when the window leaves the screen, or when
	 * the ImageView gets another owned bitmap.
	 */
	public void setDirtyBitmap(ImageView imageView, Bitmap bitmap) {
		// A null bitmap drops the view's entry and recycles the old bitmap. Passing the same
		// bitmap again leaves it unrecycled.
		Bitmap old = bitmap == null ? dirtyBitmaps.remove(imageView) : dirtyBitmaps.put(imageView, bitmap);
		imageView.setImageBitmap(bitmap);
		if (old != null && old != bitmap && !old.isRecycled()) old.recycle();
	}

	public static void unbindDrawables(View view) {
		if (view == null) return;
		Drawable background = view.getBackground();
		if (background != null) background.setCallback(null);
		view.setBackground(null);
		if (view instanceof ImageView) ((ImageView) view).setImageDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) unbindDrawables(group.getChildAt(i));
			// The children of adapter views are released without calling removeAllViews on the
			// group.
			if (!(view instanceof AdapterView) && !(view instanceof TwoWayAdapterView)) group.removeAllViews();
		}
	}

	public static void setCustomFontToAllTextViews(View view) {
		if (view instanceof TextView) {
			// Text that is bold keeps its weight through the game's bold font. A null typeface
			// gets the regular font.
			Typeface current = ((TextView) view).getTypeface();
			((TextView) view).setTypeface(current != null && current.isBold() ? ResourceManager.getBoldFont() : ResourceManager.getFont());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) setCustomFontToAllTextViews(group.getChildAt(i));
		}
	}
}
