/*
 * populate builds a child view for every adapter item and wires each one to performItemClick. The
 * observer reruns populate on any data change. onMeasure sizes the cells to the widest and tallest
 * child and fits as many rows as the height allows. onLayout places children column by column. The
 * touch methods turn a horizontal drag past the touch slop into scrollX, clamped by maxScroll.
 */
package gui.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

/**
 * A grid that fills its height with rows and grows into columns scrolled sideways by dragging.
 * Item i sits in column i / rows, row i % rows. Every item view is created when the data is set.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

	private ListAdapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};
	/**
	 * Recomputed on every measure. Starting at 1 keeps onLayout and maxScroll from dividing by
	 * zero.
	 */
	private int rows = 1;
	private int cellWidth;
	private int cellHeight;
	private final int touchSlop;
	private float downX;
	private float lastX;
	private boolean dragging;

	public TwoWayGridView(Context context) {
		this(context, null);
	}

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered, so its changes no longer repopulate this grid.
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		scrollTo(0, 0);
		populate();
	}

	private void populate() {
		// Children are swapped with the in-layout variants, so only the single requestLayout at
		// the end triggers a layout pass.
		removeAllViewsInLayout();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				final int position = i;
				// No convert view is passed, so every item view is created from scratch.
				final View child = adapter.getView(i, null, this);
				child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each listener captures its own position, and the item id is read at
						// click time.
						performItemClick(child, position, adapter.getItemId(position));
					}
				});
				LayoutParams params = child.getLayoutParams();
				addViewInLayout(child, i, params != null ? params : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT), true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Children may be no taller than the grid's height, and are unbounded when the height is
		// unspecified.
		int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
		cellWidth = 0;
		cellHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
			cellWidth = Math.max(cellWidth, child.getMeasuredWidth());
			cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
		}
		// For example, a height of 300 with a tallest cell of 90 gives 3 rows. Seven children then
		// need 3 columns, and the measured height is 3 × 90 = 270.
		rows = heightMode == MeasureSpec.UNSPECIFIED || cellHeight == 0 ? 1 : Math.max(1, heightSize / cellHeight);
		int columns = (getChildCount() + rows - 1) / rows;
		setMeasuredDimension(resolveSize(columns * cellWidth, widthMeasureSpec), resolveSize(Math.min(rows, Math.max(1, getChildCount())) * cellHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child is centred horizontally within its column's cell.
			int left = (i / rows) * cellWidth + (cellWidth - child.getMeasuredWidth()) / 2;
			int top = (i % rows) * cellHeight;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	private int maxScroll() {
		// For example, 3 columns of 100 pixels in a 250-pixel-wide view allow a scroll of 50.
		// Content that fits in the view gives 0.
		return Math.max(0, ((getChildCount() + rows - 1) / rows) * cellWidth - getWidth());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = lastX = event.getX();
			dragging = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = lastX = event.getX();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Moving the finger left increases scrollX, and the result is clamped between 0 and
			// maxScroll.
			int x = getScrollX() + (int) (lastX - event.getX());
			scrollTo(Math.max(0, Math.min(maxScroll(), x)), 0);
			lastX = event.getX();
		}
		// Always consumes the event, so the rest of the drag keeps arriving here.
		return true;
	}
}
