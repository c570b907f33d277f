/*
 * Lists the quest definitions registered through clearList() and addToList() in a slide-in window.
 * open() does nothing while a list is visible. Otherwise it builds a window and gives its adapter
 * a copy of the static list, so later edits appear only on the next open. Each row shows the
 * definition's small bitmap, name and progress text. Tapping a row hides the list and opens
 * RewardProgress for that definition.
 */
package gui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sparklingsociety.cigbasis.R;

import definitions.RewardDefinition;

import engine.GameActivity;

import java.util.ArrayList;

import managers.WindowManager;

/**
 * All quests in a list: image, name and progress. A tap opens the quest's RewardProgress.
 */
public class RewardList extends Window {

	/**
	 * Filled by callers before open(); duplicates are kept as separate rows.
	 */
	private static final ArrayList<RewardDefinition> list = new ArrayList<RewardDefinition>();

	private ListView listView;
	private View close;

	private RewardList() {
		super(R.layout.rewardlist, AnimationStart.FROM_LEFT, AnimationEnd.TO_LEFT, false);
	}

	public static void clearList() {
		list.clear();
	}

	public static void addToList(RewardDefinition definition) {
		list.add(definition);
	}

	public static void open() {
		if (WindowManager.isVisible(RewardList.class.getName())) return;
		RewardList window = new RewardList();
		window.inflate();
		// The copy keeps the open list steady while the static list is cleared or refilled.
		window.listView.setAdapter(window.new Adapter(new ArrayList<RewardDefinition>(list)));
		window.show();
	}

	@Override
	public void getElements() {
		View view = getView();
		listView = (ListView) view.findViewById(R.id.rewardlist_list);
		close = view.findViewById(R.id.rewardlist_close);
	}

	@Override
	public void addListeners() {
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus()) hide();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (!hasFocus()) return;
				hide();
				// The definition comes from the adapter's copy through getItemAtPosition, so it
				// matches the row that was shown.
				RewardProgress.open((RewardDefinition) parent.getItemAtPosition(position));
			}
		});
	}

	private class Adapter extends BaseAdapter {
		private final ArrayList<RewardDefinition> items;

		Adapter(ArrayList<RewardDefinition> items) {
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is reused, so every row rewrites its image, name and progress.
			View view = convertView != null ? convertView : LayoutInflater.from(GameActivity.instance).inflate(R.layout.rewardlist_item, parent, false);
			RewardDefinition def = items.get(position);
			setDirtyBitmap((ImageView) view.findViewById(R.id.rewardlist_item_image), def.getSmallBitmap());
			((TextView) view.findViewById(R.id.rewardlist_item_name)).setText(def.getName());
			((TextView) view.findViewById(R.id.rewardlist_item_progress)).setText(def.getProgressAsString());
			// Fonts are applied only when a row is inflated; a reused row keeps the fonts set
			// then.
			if (convertView == null) setCustomFontToAllTextViews(view);
			return view;
		}
	}
}
