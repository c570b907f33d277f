/*
 * Keeps an online leaderboard for the game: it submits the player's score with a signature and
 * reads ranked score pages, global and per country, into two static caches. Pages come through
 * getScoresFromServer, which serves a file on external storage until it is an hour old.
 * getGlobalHighScores and getLocalHighScores gather the first five pages and re-rank them in
 * cleanUpScores. When the player is logged in, they also append a window of entries around the
 * player, found with the rankings that postScore stores. init fills both caches and then marks
 * loading complete; logout clears the player's remembered scores and ranks.
 */
package ssp;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;

import common.Alert;
import common.F;

import engine.MetaData;
import engine.SSActivity;

import gui.SspLoginCreateAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import managers.ApiManager;
import managers.ResourceManager;
import managers.WindowManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static and shared; the single instance carries the login session and the request
 * methods inherited from the parent service.
 */
@SuppressLint("DefaultLocale")
public class SspGameLeaderboard extends SspLoginService
{
	private static final int CACHE_VALIDITY_MINUTES = 60;
	private static final String SERVICE_NAME = "GLB";
	private static final int PAGE_SIZE_FROM_SERVER = 20;

	public static SspGameLeaderboard instance;

	/**
	 * Filled from five server pages on first use and reused while non-empty; cleanUpScores sorts
	 * and rewrites these same lists in place.
	 */
	private static ArrayList<Score> scoresGlobalCache;
	private static ArrayList<Score> scoresLocalCache;

	/**
	 * Game-state key holding the last accepted score as "primary|secondary"; development builds
	 * use a separate key.
	 */
	final static String dbPropertyGLBScore = "SSP_GLB_Score" + (SspConfig.isDevelopmentEnvironment() ? "_DEV": "");

	/**
	 * Ranks from the last successful post; the around-me lookups use them to pick the server page
	 * that holds the player.
	 */
	static Integer myGlobalRanking            = null;
	static Integer myLocalRanking             = null;
	/**
	 * Scores of the last post attempt that passed the zero and key checks; cleanUpScores copies
	 * them onto the player's own entries, so lists show them before the server does.
	 */
	static Integer myPrimaryScore             = null;
	static Integer mySecondaryScore           = null;
	/**
	 * Throttle: while it is unexpired, postScore sends nothing.
	 */
	static Alert scoreAlert                   = null;
	private static boolean isLoading          = true;
	/**
	 * One-shot flag: the next getScoresFromServer call ignores its file cache and then clears it.
	 */
	private static boolean skipCache          = false;
	/**
	 * This class never resets it, so the login form is offered at most once while the class stays
	 * loaded.
	 */
	static boolean loginPopupShown            = false;

	public static void init()
	{
		if (instance == null)
			instance = new SspGameLeaderboard();

		getGlobalHighScores();
		getLocalHighScores();

		// Both fetches above run synchronously, so loading is reported complete only after they
		// have returned.
		isLoading = false;
	}

	public static boolean isLoadingComplete()
	{
		return !isLoading;
	}

	SspGameLeaderboard()
	{
		super(SERVICE_NAME, "https://leaderboards.game-service.example/login/leaderboards", true);

		// Resumes a stored session when an account exists but this service has no login yet.
		if (SspAccount.instance != null && !isLoggedIn())
			super.loginWithRefreshToken();
	}

	@Override
	public void logout()
	{
		super.logout();

		myGlobalRanking   = null;
		myLocalRanking    = null;
		myPrimaryScore    = null;
		mySecondaryScore  = null;
	}

	public static void postScore(final String signatureKey, final int primaryScore, final int secondaryScore)
	{
		// The Handler binds to the calling thread's Looper, so postScore must be called from a
		// thread that has one; the network post then runs on that thread.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// A zero score is never submitted.
				if (primaryScore == 0)
				{
					if (instance != null)
						instance.l("primaryScore == 0");
					return;
				}

				if (instance == null)
					instance = new SspGameLeaderboard();

				if (signatureKey == null || signatureKey.trim().equals(""))
				{
					instance.l("signatureKey == empty");
					return;
				}

				myPrimaryScore   = primaryScore;
				mySecondaryScore = secondaryScore;

				if (!instance.isLoggedIn())
				{
					instance.l("!SspGameLeaderboard.isLoggedIn()");

					// The login form appears only for an account logged in as SSP, after at least
					// one minute of play in this session, and only when no other window is
					// visible.
					if (SspAccount.instance != null && SspAccount.instance.isLoggedInAsSsp() && SSActivity.game.getMinutesPlayedInThisSession() >= 1 && !loginPopupShown)
					{
						if (!WindowManager.isAnyWindowVisible())
						{
							loginPopupShown = true;
							SSActivity.executeOnUiThread(new Runnable() { public void run() { SspLoginCreateAccount.showLoginForm(SspAccount.instance.getUsername()); }});
						}
					}

					return;
				}

				if (scoreAlert != null)
				{
					if (!scoreAlert.isExpired())
						return;
				}

				String scoreToPost               = primaryScore + "|" + secondaryScore;
				String previousScoreFromDatabase = SSActivity.dcm.getGameStateProperty(dbPropertyGLBScore, null);

				// The same score was already accepted and both ranks are known, so there is
				// nothing to send. After logout the ranks are null, so the score is sent again.
				if (myGlobalRanking != null && myLocalRanking != null && previousScoreFromDatabase != null && scoreToPost.equals(previousScoreFromDatabase))
					return;

				int tertiaryScore = 0, quaternaryScore = 0;
				// The fields are joined with no separators, in a fixed order, followed by the
				// literal "3". For example, 1200 and 35 with two zeros give "12003500", then "0"
				// for a non-cheater, then the country code, game id and SAGID. The signature is
				// computed over this string and signatureKey.
				String valueToSign = primaryScore + "" + secondaryScore
						+ tertiaryScore    + ""
						+ quaternaryScore  + ""
						+ (ApiManager.isCheater() ? "1": "0")
						+ getCountryCode() + ""
						+ SspAccount.instance.getGameId() + ""
						+ SspAccount.instance.getSAGID() + "" + "3";

				try
				{
					String signature = F.getRFC2104HMAC(valueToSign, signatureKey);
					String json =
							"{" + "\t\t\t\t\t\t\t\t\t\t\t  \"username\": \"" + SspAccount.instance.getUsername() + "\"" + "\t"
							+ "\t, \"sauid\": \"" + SspAccount.instance.getSAUID() + "\"" + "\t"
							+ "\t, \"sagid\": \"" + SspAccount.instance.getSAGID() + "\"" + "\t"
							+ "\t, \"gameUuid\": \"" + SspAccount.instance.getGameId() + "\"" + "\t"
							+ "\t, \"countryCode\": \"" + getCountryCode() + "\"" + "\t"
							+ "\t, \"primaryScore\": " + primaryScore                        + "\t"
							+ "\t, \"secondaryScore\": " + secondaryScore                    + "\t"
							+ "\t, \"tertiaryScore\": " + tertiaryScore
							+ "\t, \"quaternaryScore\": " + quaternaryScore
							+ "\t, \"isCheater\": " + (ApiManager.isCheater() ? "true": "false")
							+ "\t, \"signature\": \"" + signature + "\"" + "\t"
							+ "}";
					// The access token travels in the query string; the JSON body carries the
					// signed fields.
					String response = instance.getApiResponseWithJSON("https://leaderboards.game-service.example/leaderboards/records?access_token=" + instance.getAccessToken(), json);
					instance.l(response);

					JSONArray data = toJSONArray(response);
					if (data != null)
					{
						for (int i = 0; i < data.length(); i++)
						{
							JSONObject rec = data.getJSONObject(i);

							// A post counts as accepted only when a returned record echoes the
							// posted primary score. Only then is the score stored and are the
							// ranks updated.
							if (rec.has("primaryScore") && rec.getInt("primaryScore") == primaryScore)
							{
								instance.l("Posting score was a success!");
								SSActivity.dcm.setGameStateProperty(dbPropertyGLBScore, scoreToPost);

								myGlobalRanking = rec.getInt("gameRank");
								myLocalRanking  = rec.getInt("countryRank");

								scoreAlert = Alert.setRelativeExpirationSeconds(30);
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Failures back off longer (60 s) than successes (30 s).
					scoreAlert = Alert.setRelativeExpirationSeconds(60);
				}
			}
		});
	}

	public static class Score
	{
		private String username   = null;
		private String sagId      = null;
		private String countrycode= null;
		private int gameRank      = 0;
		private int countryRank   = 0;
		private int primaryScore  = 0;
		private int secondaryScore= 0;

		public Score(String username, String sagId, String countrycode, int gameRank,
			int countryRank, int primaryScore, int secondaryScore)
		{
			super();
			this.username 		= username;
			this.sagId 			= sagId;
			this.countrycode 	= countrycode;
			this.gameRank 		= gameRank;
			this.countryRank 	= countryRank;
			this.primaryScore 	= primaryScore;
			this.secondaryScore = secondaryScore;
		}

		public String getUsername()
		{
			return username;
		}
		public String getSagId()
		{
			return sagId;
		}
		public String getCountrycode()
		{
			return countrycode;
		}
		public int getGameRank()
		{
			return gameRank;
		}
		public int getCountryRank()
		{
			return countryRank;
		}
		public int getPrimaryScore()
		{
			return primaryScore;
		}
		public int getSecondaryScore()
		{
			return secondaryScore;
		}
		public boolean isMe()
		{
			// Both the SAGID and the username must match the current account, ignoring case.
			return sagId != null && SspAccount.instance != null && SspAccount.instance.getSAGID() != null && SspAccount.instance.getUsername() != null && sagId.equalsIgnoreCase(SspAccount.instance.getSAGID()) && username.equalsIgnoreCase(SspAccount.instance.getUsername());
		}
	}

	@SuppressLint("UseSparseArrays")
	public static ArrayList<Score> getLocalHighScores()
	{
		return getLocalHighScores(1);
	}

	@SuppressLint("UseSparseArrays")
	private static ArrayList<Score> getLocalHighScores(int tries)
	{
		ArrayList<Score> result = new ArrayList<Score>();

		if (scoresLocalCache == null)
			scoresLocalCache = new ArrayList<Score>();

		// The list is non-null here, so only emptiness decides whether to fetch. Pages 1 to 5 of
		// 20 cover ranks up to 100.
		if (scoresLocalCache == null || scoresLocalCache.size() == 0)
		{
			ArrayList<Score> scores = new ArrayList<Score>();

			int page     = 1;
			int maxPages = 5;
			while (page <= maxPages)
			{
				ArrayList<Score> s = getScoresFromServer(page, getCountryCode());
				if (s != null && s.size() > 0)
					scores.addAll(s);

				page++;
			}

			scoresLocalCache = scores;
		}

		// The cleaned cache is copied into result, so appending the separator and window does not
		// touch the cache.
		result.addAll(cleanUpScores(scoresLocalCache, false));

		if (instance != null && instance.isLoggedIn())
		{
			ArrayList<Score> aroundMe = getScoresAroundMeLocal();
			if (aroundMe != null && aroundMe.size() > 0)
			{
				// A null entry separates the top list from the around-me window; callers must skip
				// nulls.
				result.add(null);
				result.addAll(aroundMe);
			}

			boolean found = false;
			for (Score score : result)
				if (score != null && score.isMe())
					found = true;

			// If the player appears nowhere, one retry is made with skipCache set; tries == 2
			// stops further recursion.
			if (!found && tries == 1)
			{
				skipCache = true;
				result = getLocalHighScores(tries + 1);
			}
		}

		return result;
	}

	@SuppressLint("UseSparseArrays")
	public static ArrayList<Score> getGlobalHighScores()
	{
		return getGlobalHighScores(1);
	}

	@SuppressLint("UseSparseArrays")
	private static ArrayList<Score> getGlobalHighScores(int tries)
	{
		ArrayList<Score> result = new ArrayList<Score>();

		if (scoresGlobalCache == null)
			scoresGlobalCache = new ArrayList<Score>();

		if (scoresGlobalCache == null || scoresGlobalCache.size() == 0)
		{
			ArrayList<Score> scores = new ArrayList<Score>();

			int page     = 1;
			int maxPages = 5;
			while (page <= maxPages)
			{
				ArrayList<Score> s = getScoresFromServer(page, null);
				if (s != null && s.size() > 0)
					scores.addAll(s);

				page++;
			}

			scoresGlobalCache = scores;
		}

		result.addAll(cleanUpScores(scoresGlobalCache, true));

		if (instance != null && instance.isLoggedIn())
		{
			ArrayList<Score> aroundMe = getScoresAroundMeGlobal();
			if (aroundMe != null && aroundMe.size() > 0)
			{
				result.add(null);
				result.addAll(aroundMe);
			}

			boolean found = false;
			for (Score score : result)
				if (score != null && score.isMe())
					found = true;

			if (!found && tries == 1)
			{
				skipCache = true;
				result = getGlobalHighScores(tries + 1);
			}
		}

		return result;
	}

	@SuppressLint("UseSparseArrays")
	private static ArrayList<Score> getScoresAroundMeGlobal()
	{
		// Players within the top 100 are already in the cached five pages. The page is ceil(rank /
		// 20): rank 130 gives n = 130, 110, …, 10, -10, so the loop runs 7 times, reaching page 7.
		if (myGlobalRanking != null && myGlobalRanking > 100)
		{
			int page = 0;
			int n    = myGlobalRanking;
			while (n > 0)
			{
				n -= PAGE_SIZE_FROM_SERVER;
				page++;
			}

			return strip(cleanUpScores(getScoresFromServer(page, null), true));
		}
		else
			return null;
	}

	@SuppressLint("UseSparseArrays")
	private static ArrayList<Score> getScoresAroundMeLocal()
	{
		if (myLocalRanking   != null && myLocalRanking > 100)
		{
			int page = 0;
			int n    = myLocalRanking;
			while (n > 0)
			{
				n -= PAGE_SIZE_FROM_SERVER;
				page++;
			}

			return strip(cleanUpScores(getScoresFromServer(page, getCountryCode()), false));
		}
		else
			return null;
	}

	@SuppressLint("DefaultLocale")
	private static ArrayList<Score> getScoresFromServer(int pagenumber, String countryCode)
	{
		// Non-positive pages become page 1, and an empty country code means the global board.
		if (pagenumber <= 0) pagenumber  = 1;
		if (countryCode != null && countryCode.equals("")) countryCode = null;
		if (instance == null) instance = new SspGameLeaderboard();

		// One file per board and page, e.g. "SspGameLeaderboard_us_p3", with "_DEV" added in
		// development.
		String cacheFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cache/" + SSActivity.getAppId() + "/"
				+ "SspGameLeaderboard_" + (countryCode == null ? "global" : countryCode) + "_p" + pagenumber
				+ (SspConfig.isDevelopmentEnvironment() ? "_DEV" : "");
		String json = ResourceManager.getFileContents(cacheFile);
		String stampProperty = cacheFile + "_lastUpdateStamp";

		instance.l("cacheFile: " + cacheFile);

		long now                            = F.getYYYYMMDDHHSS();
		long lastServerCall                 = F.toLong(SSActivity.dcm.getGameStateProperty(stampProperty), 0);
		long secondsSinceLastServerCall     = F.getSecondsDiff(lastServerCall, now);
		long secondsAllowedBetweenUpdates   = CACHE_VALIDITY_MINUTES * 60;

		// The server is called when forced, when there is no stamp yet, when the stamp is over
		// 3600 seconds old, or when the cached file is empty.
		if (skipCache || (lastServerCall == 0 || secondsSinceLastServerCall > secondsAllowedBetweenUpdates) || json == null || json.trim().equals(""))
		{
			// Cleared before the request, so only one page per forced refresh bypasses the cache.
			skipCache = false;
			json = instance.getApiResponseGET("https://leaderboards.game-service.example/leaderboards/boards/" + instance.getGameId() + "/"
					+ (countryCode == null ? "" : countryCode.toLowerCase() + "/") + pagenumber);

			ResourceManager.writeToFile(cacheFile, json);
			SSActivity.dcm.setGameStateProperty(stampProperty, now);
		}

		ArrayList<Score> scores = new ArrayList<SspGameLeaderboard.Score>();

		try
		{
			JSONArray data = toJSONArray(json);
			for (int i = 0; i < data.length(); i++)
			{
				JSONObject rec = data.getJSONObject(i);

				// Records lacking these keys are skipped. Any JSON error ends parsing, and records
				// added before it are still returned.
				if (rec.has("username") && rec.has("gameRank") && rec.has("primaryScore") && rec.has("secondaryScore"))
				{
					scores.add(new Score(rec.getString("username"),
										 rec.getString("sagid"),
										 rec.getString("countryCode"),
										 rec.getInt("gameRank"),
										 rec.getInt("countryRank"),
										 rec.getInt("primaryScore"),
										 rec.getInt("secondaryScore")));
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return scores;
	}

	private static ArrayList<Score> strip(ArrayList<Score> scores)
	{
		ArrayList<Score> result = new ArrayList<Score>();

		Integer myPosition = null;
		int i;
		for (i = 0; i < scores.size(); i++)
			if (scores.get(i) != null && scores.get(i).isMe())
				myPosition = i;

		if (myPosition != null)
		{
			// A five-entry window, two before the player: player at index 6 gives indices 4 to 8.
			// Near the start it shifts, so index 0 gives 0 to 4. If the player is absent, the
			// result is empty.
			int startPosition = myPosition - 2;
			if (startPosition < 0) startPosition = 0;

			for (i = startPosition; i < scores.size() && i < startPosition + 5; i++)
				result.add(scores.get(i));
		}

		return result;
	}

	private static ArrayList<Score> cleanUpScores(ArrayList<Score> scores, boolean isGlobal)
	{
		// Null or empty input is returned unchanged.
		if (scores == null || scores.size() == 0)
			return scores;

		// Only entries for the current account are overwritten, and the server list itself is
		// changed.
		if (myPrimaryScore != null && mySecondaryScore != null)
		{
			for (Score score : scores)
			{
				if (score.isMe())
				{
					score.primaryScore   = myPrimaryScore;
					score.secondaryScore = mySecondaryScore;
				}
			}
		}

		// The sort puts the highest primary score first and breaks ties on the secondary score.
		Collections.sort(scores, comparator);

		// The list starts at its best rank, which the first entry may no longer hold after the sort
		int rank = Integer.MAX_VALUE;
		for (Score score : scores)
			rank = Math.min(rank, isGlobal ? score.gameRank : score.countryRank);

		// equal scores share the rank of the first of them
		int rankToShow = rank;
		String prev = null;
		// With the best rank 1 and scores 50|0, 50|0, 40|0, the shown ranks are 1, 1, 3: rank
		// keeps counting through ties, and rankToShow catches up when a score changes.
		for (Score score : scores)
		{
			String s = score.primaryScore + "|" + score.secondaryScore;

			if (prev != null && !s.equalsIgnoreCase(prev))
				rankToShow = rank;

			// The shown rank is written into gameRank for both global and country lists.
			score.gameRank = rankToShow;
			rank++;
			prev           = s;
		}

		return scores;
	}

	private static Comparator<Score> comparator = new Comparator<Score>()
	{
		@Override
		public int compare(Score o1, Score o2)
		{
			// Returns a negative value when o1 has the higher score, so the sort order is
			// descending.
			if (o1.primaryScore > o2.primaryScore)
				return -1;
			else if (o1.primaryScore < o2.primaryScore)
				return 1;
			else
			{
				if (o1.secondaryScore > o2.secondaryScore)
					return -1;
				else if (o1.secondaryScore < o2.secondaryScore)
					return 1;
				else
					return 0;
			}
		}
	};

	static  String getCountryCode()
	{
		String countryCode = MetaData.getCountryCode();

		// A missing or blank code defaults to "us"; all other codes are trimmed and lowercased to
		// match the board URLs and file names.
		if (countryCode == null || countryCode.trim().equals(""))
			countryCode = "us";
		else
			countryCode = countryCode.trim().toLowerCase();

		return countryCode;
	}
}
