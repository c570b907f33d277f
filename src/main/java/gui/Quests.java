package gui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sparklingsociety.cigbasis.R;

import definitions.RewardDefinition;
import definitions.VideoAdReward;

import engine.GameActivity;
import engine.SSActivity;

import game.Game;

import java.util.ArrayList;

import managers.AdManager;
import managers.ResourceManager;
import managers.WindowManager;

/**
 * Horizontal strip of quest icons. It is rebuilt only when the shown keys change.
 */
public class Quests extends LinearLayout
{
	public Quests(Context context)
	{
		super(context);
	}

	public Quests(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	// list of quests currently shown
	private static ArrayList<String> list = new ArrayList<String>();

	public static void clear()
	{
		list.clear();
	}

	// refresh quests
	public void update()
	{
		// Nothing changes while the loading screen is visible.
		if (!SSActivity.isLoadingscreenVisible())
		{
			// list of quests
			ArrayList<String> temp        = new ArrayList<String>();
			ArrayList<RewardDefinition> all = RewardDefinition.getAllSorted();

			// video reward first (priority)
			boolean videoReward = VideoAdReward.get().isAvailable();
			if (videoReward)
			{
				// add video reward to first position
				temp.add("videoReward");
			}

			// how many quests at most?
			//  => tablet gets 6 + video reward
			//  => phone gets 5 + video reward
			int maxQuests = (GameActivity.isTablet() ? 6 : 5) + (videoReward ? 1 : 0);

			// add all active quests to temp list
			for (RewardDefinition rd : all)
			{
				if (temp.size() < maxQuests)
				{
					temp.add(rd.getKey());
				}
				else
				{
					break;
				}
			}

			// only update if there was a change
			if (isDifferent(temp, list))
			{
				// set new list
				list = temp;

				// remove all views (quests)
				this.removeAllViews();

				// inflate
				LayoutInflater inflater = (LayoutInflater) Game.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				// add quest for video reward first (if present)
				if (videoReward)
				{
					// inflate quest element
					View view = inflater.inflate(R.layout.quest, null);
					
					// UI elements
					ImageView image = (ImageView) view.findViewById(R.id.quest_image);
					ImageView imageFull = (ImageView) view.findViewById(R.id.quest_image_full_size);
					ImageView exclamation = (ImageView) view.findViewById(R.id.quest_exclamationmark);
					
					// clear background and full size image, show video icon
					image.setBackgroundResource(R.drawable.transparent);
					imageFull.setImageResource(R.drawable.transparent);

					image.setImageBitmap(ResourceManager.getBitmapUnscaled("images/rewards/small/incentivized_video.png"));
					
					// video ads always have the exclamation mark shown
					exclamation.setVisibility(View.VISIBLE);
					
					// onClick listener
					view.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							if (!WindowManager.isAnyWindowVisible())
							{
								// if there is a video available, video reward will be open
								if (AdManager.isVideoAvailable())
								{
									// open video reward
									VideoAdReward reward = VideoAdReward.get();
									if (reward != null)
									{
										RewardProgress.open(reward);
									}
								}
								
								GameActivity.trackClickEvent("Video quest icon");
							}
						}
					});
					
					// add to this view
					this.addView(view);
				}

				// inflate all quests
				for (int i = 0; i < list.size(); i++)
				{
					// with 1 exception: if quest was not found, don't add it
					final RewardDefinition reward = RewardDefinition.get(list.get(i));
					if (reward != null)
					{
						// inflate quest element
						View view = inflater.inflate(R.layout.quest, null);
						
						// UI elements
						ImageView image = (ImageView) view.findViewById(R.id.quest_image);
						ImageView imageFull = (ImageView) view.findViewById(R.id.quest_image_full_size);
						ImageView exclamation = (ImageView) view.findViewById(R.id.quest_exclamationmark);
						
						// set bitmap on the right image view based on whether bitmap includes background or not
						if (reward.useBackgroundInBitmap())
						{
							imageFull.setImageResource(R.drawable.transparent);
							image.setImageBitmap(reward.getSmallBitmap());
						}
						else
						{
							image.setImageResource(R.drawable.transparent);
							imageFull.setImageBitmap(reward.getSmallBitmap());
						}
						
						// show exclamation mark
						exclamation.setVisibility(reward.isShown() ? View.GONE : View.VISIBLE);
						
						// onClick listener
						view.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								if (!WindowManager.isAnyWindowVisible())
								{
									// if there is a reward available, reward will be open
									if (reward.isAvailable())
									{
										// open reward view
										RewardProgress.open(reward);
									}
									else
									{
										// reward no longer available, refresh the quests
										(new Handler()).post(new Runnable()
										{
											@Override
											public void run()
											{
												// update quests
												update();
											}
										});
									}
								}
							}
						});

						// add to this view
						this.addView(view);
					}
				}
			}
		}
	}


	// helper to check if two lists of rewards are different
	private static boolean isDifferent(ArrayList<String> rewards1, ArrayList<String> rewards2)
	{
		// Null lists or a size mismatch count as different. Otherwise entries are compared
		// pairwise, case-insensitively, and must not be null.
		boolean differences = false;
		
		if ((rewards1 == null) || (rewards2 == null) || (rewards1.size() != rewards2.size()))
		{
			differences = true;
		}
		else
		{
			for (int i = 0; i < rewards1.size(); i++)
			{
				// compare for equality
				if (!rewards1.get(i).equalsIgnoreCase(rewards2.get(i)))
				{
					differences = true;

					// break loop after finding first difference
					break;
				}
			}
		}
		
		return differences;
	}
}
