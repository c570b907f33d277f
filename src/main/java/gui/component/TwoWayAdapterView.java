package gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view group whose children come from an Adapter and whose items can be clicked.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends ViewGroup {

	public static interface OnItemClickListener {
		void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener onItemClickListener;

	public TwoWayAdapterView(Context context) {
		super(context);
	}

	public TwoWayAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	/** Reports a click on the item at position; false when nobody listens. */
	public boolean performItemClick(View view, int position, long id) {
		if (onItemClickListener == null) return false;
		onItemClickListener.onItemClick(this, view, position, id);
		return true;
	}
}
