package gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.sparklingsociety.sslib.R;

import engine.SSActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import managers.ResourceManager;
import managers.SparkSocAppManager;
import managers.SparkSocAppManager.ReferrerSource;
import managers.SparkSocAppManager.SparkSocApp;
import managers.WindowManager;

/**
 * Fills a list view with other apps, putting those not yet installed first. The static list is the
 * one the adapter and click handler index into.
 */
public class ListViewMoreGamesLoadingscreen
{
	/**
	 * getView reads this static list, not the adapter's own field, so attach() must run before
	 * rows are drawn.
	 */
	private static ArrayList<SparkSocApp> list;
	private static AppsAdapter adapter;

	// attach the list of apps to the list view
	public static void attach(Context context, ListView listView)
	{
		// get apps to display
		list = new ArrayList<SparkSocApp>();
		list.addAll(SparkSocAppManager.getOtherApps());
		
		// apps not yet installed on top
		Collections.sort(list, new Comparator<SparkSocApp>()
		{
			// Collections.sort is stable and this returns 0 when both apps share an install state,
			// so order within each group is kept.
			@Override
			public int compare(SparkSocApp app1, SparkSocApp app2)
			{
				int result = 0;
				
				if ((app1.isInstalled() == true) && (app2.isInstalled() == false))
				{
					result = +1;
				}
				else if ((app1.isInstalled() == false) && (app2.isInstalled() == true))
				{
					result = -1;
				}
				
				return result;
			}
		});

		// adapter
		adapter = new AppsAdapter(list);

		// list
		listView.setAdapter(adapter);

		// onClickListener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{
				// only if no window is open
				if (!WindowManager.isAnyWindowVisible())
				{
					// get app
					SparkSocApp app = list.get(position);

					// open app in store
					if (app != null)
					{
						app.openInAppStore(ReferrerSource.LOADINGSCREEN_LIST);
					}
				}
			}
		});
	}


	// array adapter
	public static class AppsAdapter extends BaseAdapter
	{
		// properties
		private ArrayList<SparkSocApp> apps;
		
		// constructor
		public AppsAdapter(ArrayList<SparkSocApp> apps)
		{
			this.apps = apps;
		}
		
		// remove observer
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{
			// only unregister if registered
			if (observer != null)
			{
				super.unregisterDataSetObserver(observer);
			}
		}
	
		// number of objects
		public int getCount()
		{
			return (apps == null ? 0 : apps.size());
		}
		
		public Object getItem(int index)
		{
			// Returns the index, not the app.
			return index;
		}
		
		public long getItemId(int index)
		{
			return index;
		}
		
		@SuppressLint("InflateParams")
		public View getView(final int index, View view, ViewGroup parent)
		{
			// reuse
			if (view == null)
			{
				// Inflated without a parent, so root layout parameters from the parent are not
				// applied.
				view = SSActivity.instance.inflate(R.layout.app_icon, null);
			}
			
			// UI elements
			ImageView image = (ImageView) view.findViewById(R.id.image);
			ImageView badge = (ImageView) view.findViewById(R.id.badge);
			
			// get app
			SparkSocApp app = list.get(index);
			
			// asynchronous image loading
			ResourceManager.loadBitmap(app.getIconUrl() , image);
			
			// property of app
			if (app.isInstalled())
			{
				// create color matrix with saturation set at 0 (grey scale image)
				ColorMatrix matrix = new ColorMatrix();
		        matrix.setSaturation(0);

		        // actual filter
		        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

		        // set image filter
				image.setColorFilter(filter);
				
				// set checkmark
				badge.setImageResource(R.drawable.badge_checkmark);
			}
			else
			{
				// clear color filter
				image.setColorFilter(null);
				
				// set exclamation mark
				badge.setImageResource(R.drawable.badge_exclamation);
			}
			
			return view;
		}
	}
}
