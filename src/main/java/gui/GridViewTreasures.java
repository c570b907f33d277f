/*
 * Builds the shop's currency grid from the gold and cash price point lists. attach interleaves the
 * two lists by index and drops duplicates. It turns each price point into a TreasureExchange
 * holding a pack image, the formatted amount, the local price, a rounded discount and a purchase
 * Runnable. It may then append an offerwall entry and bind the entries to a TwoWayGridView through
 * TreasuresAdapter, which has each entry render itself into a bitmap. The entry list and the grid
 * live in static fields that the click listener also reads, so attach calls dropCache before
 * rebinding.
 */
package gui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sparklingsociety.cigbasis.R;

import common.F;

import engine.GameActivity;
import engine.PricePoint;
import engine.SSActivity;

import game.Game;

import gui.component.TextStrokeView;
import gui.component.TwoWayAdapterView;
import gui.component.TwoWayGridView;

import java.util.ArrayList;

import managers.AdManager;
import managers.ApiManager;
import managers.ResourceManager;

public class GridViewTreasures {
	private static ArrayList<TreasureExchange> treasures;
	private static TwoWayGridView view;
	
	/**
	 * Detaches the click listener and unbinds drawables from the grid attached last, then discards
	 * the entries. On SDK 11 the adapter is also cleared. Both fields are null-checked, so this
	 * also runs before anything was attached.
	 */
	public static void dropCache() {
		if (view != null) {
			view.setOnItemClickListener(null);
			
			if (Build.VERSION.SDK_INT == 11)				
				view.setAdapter(null);
		
			Window.unbindDrawables(view);
		}
		view = null;
		
		if (treasures != null)
			treasures.clear();
		treasures = null;
	}
	
	public static void attach(Context context, TwoWayGridView gv) {
		dropCache();
		if (gv == null)
			return;
		view = gv;
		
		// Names of price points already turned into entries, so a pack reached twice in the merged
		// list yields one tile.
		ArrayList<String> processedPricePoints = new ArrayList<String>();
		
		boolean offerwallSale = ApiManager.isOfferwallSale();
		// A private sale counts as both a gold sale and a cash sale.
		boolean goldSale = (ApiManager.isGoldSale() || ApiManager.isPrivateSale());
		boolean cashSale = (ApiManager.isCashSale() || ApiManager.isPrivateSale());
		
		treasures = new ArrayList<GridViewTreasures.TreasureExchange>();

		// In beta builds no price points are listed, and only the offerwall entry can appear.
		if (!GameActivity.isBeta()) {
			ArrayList<PricePoint> tempGold = ApiManager.getPricePointsGold(context);
			ArrayList<PricePoint> tempCash = ApiManager.getPricePointsCash(context);
			
			ArrayList<PricePoint> pricepoints = new ArrayList<PricePoint>();
			
			// Merges the lists in the order gold0, cash0, gold1, cash1, and so on. Once the
			// shorter list runs out, the longer one continues alone. Duplicates are detected with
			// PricePoint.equals.
			for (int i = 0; i < Math.max(tempGold.size(), tempCash.size()); i++) {
				PricePoint gold = null;
				PricePoint cash = null;
				
				if (i < tempGold.size())
					gold = tempGold.get(i);
				if (i < tempCash.size())
					cash = tempCash.get(i);
				
				if (gold != null && !pricepoints.contains(gold))
					pricepoints.add(gold);
				if (cash != null && !pricepoints.contains(cash))
					pricepoints.add(cash);
			}
			
			// A price point found in the gold list becomes a gold pack. Only one that is not in
			// the gold list falls through to the cash branch.
			for (final PricePoint pp : pricepoints) {
				if (pp != null && tempGold.contains(pp) && !processedPricePoints.contains(pp.name)) {
					int discount = 0;
					
					// The first gold pack is the baseline rate. tempGold is non-empty here because
					// pp was found in it.
					final PricePoint cheapest = tempGold.get(0);
					if (pp != cheapest && pp.goldAmount > cheapest.goldAmount) {
						double cheapestPrice = F.toDouble(cheapest.euroPrice, 0);
						double thisPrice = F.toDouble(pp.euroPrice, 0);
						
						if (cheapestPrice > 0 && thisPrice > 0) {
							// The discount compares the real price with the price pp would have at
							// the baseline rate. Example: baseline 100 gold for 1.00 and pp 500
							// gold for 4.00 give an expected 5.00, so d = 100 - 80 = 20 and the
							// loop yields 20. A d of 12 yields 15. A d of 0 or less leaves the
							// discount at 0.
							double d = 100.0 - 100.0 * thisPrice / ((pp.goldAmount * cheapestPrice) / cheapest.goldAmount);
							// round the discount up to a multiple of 5
							while (d > 0) {
								d -= 5;
								discount += 5;
							}
						}
					}
					
					// The 1-based position in the gold list picks the image gold_packN.png and
					// labels the tracking events.
					final int pakket = tempGold.indexOf(pp) + 1;
					final boolean isSale = goldSale;
					
					processedPricePoints.add(pp.name);
					// During a gold sale the tile shows the sale badge, and row 2 shows half the
					// amount struck through. The gold icon goes on row 1 only. Row 3 shows the
					// local price without an icon.
					treasures.add(new TreasureExchange(
						goldSale,
						true,
						goldSale,
						ResourceManager.getBitmapUnscaled("images/gold_pack" + pakket + ".png"),
						R.drawable.gold,
						0,
						0,
						F.numberFormat(pp.goldAmount, false),
						(goldSale ? F.numberFormat(pp.goldAmount / 2, false) : ""),
						Game.instance.getLocalPrice(pp),
						discount,
						new Runnable() {
							@Override
							public void run() {
								Game.instance.purchase(pp); 
								Game.buttonClicked("Purchase option", "Gold package #" + pakket + (isSale ? " (sale)" : ""));
								GameActivity.trackClickEvent("Gold package #" + pakket + (isSale ? " (sale)" : ""));
							}
						}
					));
				}
				else if (pp != null && tempCash.contains(pp) && !processedPricePoints.contains(pp.name)) {					
					int discount = 0;
					
					// Same baseline and rounding as the gold branch, but using cash amounts and
					// the first cash pack.
					final PricePoint cheapest = tempCash.get(0);
					if (pp != cheapest && pp.cashAmount > cheapest.cashAmount) {
						double cheapestPrice = F.toDouble(cheapest.euroPrice, 0);
						double thisPrice = F.toDouble(pp.euroPrice, 0);
						
						if (cheapestPrice > 0 && thisPrice > 0) {
							double d = 100.0 - 100.0 * thisPrice / ((pp.cashAmount * cheapestPrice) / cheapest.cashAmount);
							// round the discount up to a multiple of 5
							while (d > 0) {
								d -= 5;
								discount += 5;
							}
						}
					}
					
					// 1-based position in the cash list, used for cash_packN.png and the tracking
					// labels.
					final int pakket = tempCash.indexOf(pp) + 1;
					final boolean isSale = cashSale;
					
					processedPricePoints.add(pp.name);
					treasures.add(new TreasureExchange(
						cashSale,
						true,
						cashSale,
						ResourceManager.getBitmapUnscaled("images/cash_pack" + pakket + ".png"),
						R.drawable.cash,
						0,
						0,
						F.numberFormat(pp.cashAmount, false),
						(cashSale ? F.numberFormat(pp.cashAmount / 2, false) : ""),
						Game.instance.getLocalPrice(pp),
						discount,
						new Runnable() {
							@Override
							public void run() {
								Game.instance.purchase(pp); 
								Game.buttonClicked("Purchase option", "Cash package #" + pakket + (isSale ? " (sale)" : ""));
								GameActivity.trackClickEvent("Cash package #" + pakket + (isSale ? " (sale)" : ""));
							}
						}
					));
				}
			}	
		}
	
		// The offerwall tile has no amount rows, only the "free" text in row 3. Clicking it closes
		// the shop before the offerwall is shown.
		if (AdManager.isOfferwallEnabled()) {
			treasures.add(new TreasureExchange(
				offerwallSale,
				false,
				offerwallSale,
				ResourceManager.getBitmapUnscaled("images/tapjoy_gold.png"),
				0,
				0,
				0,
				"",
				"",
				Game.string(R.string.free),
				0,
				new Runnable() {
					@Override
					public void run() {
						ShopMenu.close();
						
						AdManager.showOfferwall();
						Game.buttonClicked("Show offerwall", "Currency menu");
						GameActivity.trackClickEvent("FREE icon in currency menu");
					}
				}
			));
		}
		// The adapter holds the same list instance as the static field, so tile order matches list
		// order.
		TreasuresAdapter adapter = new TreasuresAdapter(context, treasures);
		view.setAdapter(adapter);
		
		view.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
			public void onItemClick(TwoWayAdapterView<?> parent, final View v, final int position, long id) {
				// The click position indexes the static list directly, which relies on the adapter
				// being backed by that same list.
				treasures.get(position).buy();
			}
		});
	}
	
	/**
	 * Adapter that shows each TreasureExchange as an ImageView whose bitmap the entry renders
	 * itself.
	 */
	public static class TreasuresAdapter extends BaseAdapter {
	    private Context context;
	    private ArrayList<TreasureExchange> treasures;

	    public TreasuresAdapter(Context context, ArrayList<TreasureExchange> treasures) {
	        this.context = context;
	        this.treasures = treasures;
	    }

		@Override
		public void unregisterDataSetObserver (DataSetObserver observer) {
			// Null observers are not passed on to BaseAdapter.
			if (observer != null)
				super.unregisterDataSetObserver(observer);
		}
	    
	    public int getCount() {
	        return treasures.size();
	    }

	    /**
	     * Returns the position itself, not the entry. Callers look entries up in the list by
	     * index.
	     */
	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ImageView view;
	        if (convertView == null) {
	        	view = new ImageView(context);
	        } else {
	        	view = (ImageView) convertView;
	        }
	           
	 		// getBitmap inflates and draws a full layout on every call, so each bind of a tile,
	 		// recycled views included, renders the tile again.
	 		Bitmap bitmap = treasures.get(position).getBitmap();
	 	    
	 		// While the shop menu instance exists, the bitmap goes through its setDirtyBitmap.
	 		// Otherwise it is set on the view directly.
	 		if (ShopMenu.instance != null)
	 			ShopMenu.instance.setDirtyBitmap(view, bitmap);
	 		else
	 			view.setImageBitmap(bitmap);
	        
	        return view;
	    }
	}

	/**
	 * Display data for one tile plus the action to run when it is tapped. The three value and icon
	 * pairs fill the three currency rows of the layout.
	 */
	static class TreasureExchange {
		private boolean showSale, showNoAds, strikeTrough; 
		private Bitmap bitmap;
		
		private int icon1ResourceId;
		private int icon2ResourceId;
		private int icon3ResourceId;
		
		private String value1;
		private String value2;
		private String value3;
		private int discountRate;
		
		private Runnable runnable;
		
		public TreasureExchange(
				boolean showSale,
				boolean showNoAds, 
				boolean strikeTrough, 
				Bitmap bitmap,
				int icon1ResourceId,
				int icon2ResourceId, 
				int icon3ResourceId,
				String value1,
				String value2,
				String value3,
				int discountRate,
				Runnable runnable) {
					this.showSale = showSale;
					this.showNoAds = showNoAds;
					this.strikeTrough = strikeTrough;
					this.bitmap = bitmap;
					this.icon1ResourceId = icon1ResourceId;
					this.icon2ResourceId = icon2ResourceId;
					this.icon3ResourceId = icon3ResourceId;
					this.value1 = value1;
					this.value2 = value2;
					this.value3 = value3;
					this.discountRate = discountRate;
					this.runnable = runnable;
		}
		
		/**
		 * Runs the action on the calling thread. Every entry built in attach supplies a non-null
		 * Runnable.
		 */
		public void buy() {
			runnable.run();
		}
		
	    public Bitmap getBitmap() {
	    	// With no bitmap, the image gets resource id 0, which leaves it without a drawable.
	    	int emptyImageResId = 0;	    	
	    	int layoutId = R.layout.currency_option_large;
	    	
			View view = Game.instance.inflate(layoutId);
			View discount = view.findViewById(R.id.discount);
			
			ImageView image = (ImageView)view.findViewById(R.id.image);
			
			View currency1 = view.findViewById(R.id.currency1);
			View currency2 = view.findViewById(R.id.currency2);
			View currency3 = view.findViewById(R.id.currency3);
			
			TextStrokeView currency1value = (TextStrokeView)view.findViewById(R.id.currency1_value);
			TextStrokeView currency2value = (TextStrokeView)view.findViewById(R.id.currency2_value);
			TextStrokeView currency3value = (TextStrokeView)view.findViewById(R.id.currency3_value);
			TextStrokeView discountValue = (TextStrokeView)view.findViewById(R.id.discount_value);
			
			ImageView currency1Image = (ImageView)view.findViewById(R.id.currency1_image);
			ImageView currency2Image = (ImageView)view.findViewById(R.id.currency2_image);
			ImageView currency3Image = (ImageView)view.findViewById(R.id.currency3_image);
			
			ImageView sale = (ImageView)view.findViewById(R.id.sale);

			// Badge precedence: premium on Amazon shows "$ 0". Otherwise a tile not on sale with a
			// positive discount shows, for example, "-20%". In every other case the badge is
			// hidden, so sale tiles never show a discount.
			if (SSActivity.isPremium() && SSActivity.getPlatform() == SSActivity.Platform.AMAZON) {
				discount.setVisibility(View.VISIBLE);
				discountValue.setText("$ 0");
			}
			else if (!showSale && discountRate > 0) {
				discount.setVisibility(View.VISIBLE);
				discountValue.setText("-" + discountRate + "%");
			}
			else
				discount.setVisibility(View.GONE);
			
			if (showSale) {
				sale.setVisibility(View.VISIBLE);

				sale.setImageResource(R.drawable.sale200);
			} else {
				sale.setVisibility(View.GONE);
			}
			
			// Each currency row is shown only when its value is non-empty, and its icon only when
			// the id is positive. Row 1 is never struck through.
			if (value1 != null && !value1.equals("")) {
				currency1value.setText(value1);
				currency1value.setStrikeThrough(false);
				
				if (icon1ResourceId > 0) {
					currency1Image.setVisibility(View.VISIBLE);
					currency1Image.setImageResource(icon1ResourceId);
				} else {
					currency1Image.setVisibility(View.GONE);
				}
				
				currency1.setVisibility(View.VISIBLE);
			} else {
				currency1.setVisibility(View.GONE);
			}
			
			// Row 2 is struck through when strikeTrough is set, which attach ties to the sale
			// flag.
			if (value2 != null && !value2.equals("")) {
				currency2value.setText(value2);
				currency2value.setStrikeThrough(strikeTrough);
				
				if (icon2ResourceId > 0) {
					currency2Image.setVisibility(View.VISIBLE);
					currency2Image.setImageResource(icon2ResourceId);
				} else {
					currency2Image.setVisibility(View.GONE);
				}
				
				currency2.setVisibility(View.VISIBLE);
			} else {
				currency2.setVisibility(View.GONE);
			}
			
			// Row 3 is struck through only for premium on Amazon, pairing with the "$ 0" badge.
			if (value3 != null && !value3.equals("")) {
				currency3value.setText(value3);
				currency3value.setStrikeThrough(SSActivity.isPremium() && SSActivity.getPlatform() == SSActivity.Platform.AMAZON);
				
				if (icon3ResourceId > 0) {
					currency3Image.setVisibility(View.VISIBLE);
					currency3Image.setImageResource(icon3ResourceId);
				} else {
					currency3Image.setVisibility(View.GONE);
				}
				
				currency3.setVisibility(View.VISIBLE);
			} else {
				currency3.setVisibility(View.GONE);
			}

			if (bitmap != null)
				image.setImageBitmap(bitmap);
			else
				image.setImageResource(emptyImageResId);
	
	        // Measuring with UNSPECIFIED lets the layout take its natural size. The bitmap is
	        // sized from that measurement, and layout must run before draw so the children have
	        // bounds.
	        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	        Bitmap bitmap = F.createTransparentImage(view.getMeasuredWidth(), view.getMeasuredHeight());
	        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	        view.draw(new Canvas(bitmap));
	        return bitmap;
	    }
	}
}
