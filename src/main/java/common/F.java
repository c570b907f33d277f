/*
 * Holds the game's shared static helpers. Time stamps go to and from epoch millis through a local
 * Calendar, so stamp arithmetic crosses minute, day and month borders correctly. Text helpers
 * parse numbers with a fallback value and format counts and durations for the HUD. The file also
 * has a SHA-1 HMAC signer, logging, background task starting and bitmap effects. Its only state is
 * the shared Random.
 */
package common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import managers.ResourceManager;

/**
 * Helpers shared by the whole game. Time stamps are local times written as yyyyMMddHHmmss longs.
 */
public class F
{
	private static final String TAG = "Game";
	private static final Random random = new Random();

	// ---- time stamps ----

	private static long toMillis(long stamp)
	{
		// clear() zeroes every field, including milliseconds, so equal stamps always map to equal
		// millis.
		Calendar c = Calendar.getInstance();
		c.clear();
		// Each field is cut out by dividing off the lower digits and keeping two, e.g. a stamp
		// ending 093005 gives hour 9, minute 30, second 5. The month is lowered by one because
		// Calendar counts months from 0.
		c.set((int) (stamp / 10000000000L), (int) (stamp / 100000000 % 100) - 1, (int) (stamp / 1000000 % 100),
				(int) (stamp / 10000 % 100), (int) (stamp / 100 % 100), (int) (stamp % 100));
		return c.getTimeInMillis();
	}

	private static long toStamp(long millis)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// This is the reverse of toMillis. The month is raised by one and each field is shifted
		// into its own two digits, so a result ending 093005 means 09:30:05.
		return c.get(Calendar.YEAR) * 10000000000L + (c.get(Calendar.MONTH) + 1) * 100000000L + c.get(Calendar.DAY_OF_MONTH) * 1000000L
				+ c.get(Calendar.HOUR_OF_DAY) * 10000L + c.get(Calendar.MINUTE) * 100L + c.get(Calendar.SECOND);
	}

	public static long getYYYYMMDDHHSS()
	{
		return toStamp(System.currentTimeMillis());
	}

	public static long getYYYYMMDDHHSS(long offsetSeconds)
	{
		return toStamp(System.currentTimeMillis() + offsetSeconds * 1000);
	}

	public static long getYYYYMMDD()
	{
		// Dividing by 1000000 drops the six HHmmss digits and keeps yyyyMMdd.
		return getYYYYMMDDHHSS() / 1000000;
	}

	/** Seconds from stamp from to stamp to (negative when to lies before from). */
	public static long getSecondsDiff(long from, long to)
	{
		// Both stamps are whole seconds, so the millis difference divides evenly; for example,
		// stamps ending 120010 and 115940 are 30 seconds apart.
		return (toMillis(to) - toMillis(from)) / 1000;
	}

	public static long reduceSeconds(long timestamp, long seconds)
	{
		// Going through millis handles borrowing across fields: reducing a stamp ending 120010 by
		// 30 seconds gives one ending 115940. A negative amount moves the stamp later.
		return toStamp(toMillis(timestamp) - seconds * 1000);
	}

	// ---- parsing and formatting ----

	public static int toInt(String value, int defaultValue)
	{
		// Delegates to the Integer overload; the default is boxed, so the returned Integer is
		// never null and unboxes safely.
		return toInt(value, Integer.valueOf(defaultValue));
	}

	public static Integer toInt(String value, Integer defaultValue)
	{
		try
		{
			// trim() allows surrounding spaces. Null, empty or non-numeric text throws and falls
			// through to the default.
			return Integer.valueOf(value.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static long toLong(String value, long defaultValue)
	{
		try
		{
			return Long.parseLong(value.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static double toDouble(String value, double defaultValue)
	{
		try
		{
			return Double.parseDouble(value.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static String toString(String... parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String part : parts) sb.append(part);
		return sb.toString();
	}

	public static String toString(ArrayList<String> list, String separator)
	{
		return String.join(separator, list);
	}

	public static String capitalizeFirstLetter(String s)
	{
		return s == null || s.isEmpty() ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/** Thousands separators; compact (HUD) form shortens millions and billions to "1.25M", "3.4B". */
	public static String numberFormat(long value, boolean compact)
	{
		long abs = Math.abs(value);
		// A negative value is tested by its size, so -2500000 also becomes "-2.5M"; values under a
		// million, or any value when compact is false, get locale thousands separators.
		if (compact && abs >= 1000000000L) return shorten(value / 1e9) + "B";
		if (compact && abs >= 1000000L) return shorten(value / 1e6) + "M";
		return String.format("%,d", value);
	}

	private static String shorten(double value)
	{
		// The value is floored to two decimals, never rounded up: 1256789 / 1e6 gives 1.256789,
		// which becomes "1.25". Locale.US keeps the decimal point a dot.
		String s = String.format(java.util.Locale.US, "%.2f", Math.floor(value * 100) / 100);
		// The trailing zeros and a bare dot are stripped, so "3.40" becomes "3.4" and "2.00"
		// becomes "2".
		return s.replaceAll("\\.?0+$", "");
	}

	/** "2d 03h", "1h 05m", "4m 09s" or "12s". */
	public static String timeFormat(long seconds)
	{
		seconds = Math.max(0, seconds);
		// Example for 97384 seconds: d = 1, h = 27 % 24 = 3, m = 1623 % 60 = 3, s = 4, which
		// formats as "1d 03h". Only the two largest nonzero units are shown.
		long d = seconds / 86400, h = seconds / 3600 % 24, m = seconds / 60 % 60, s = seconds % 60;
		if (d > 0) return String.format("%dd %02dh", d, h);
		if (h > 0) return String.format("%dh %02dm", h, m);
		if (m > 0) return String.format("%dm %02ds", m, s);
		return s + "s";
	}

	/** Random int between min and max, both included. */
	public static int getRandom(int min, int max)
	{
		// nextInt is exclusive at its bound, hence the +1. For min 3 and max 5, nextInt(3) gives 0
		// to 2, so the result is 3 to 5; a reversed or empty range returns min.
		return max <= min ? min : min + random.nextInt(max - min + 1);
	}

	public static String getRFC2104HMAC(String data, String key) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		// The 20-byte SHA-1 MAC of the UTF-8 data becomes 28 Base64 characters with padding.
		// NO_WRAP keeps out the line break that Base64 would otherwise append.
		return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	// ---- logging and threads ----

	public static void debug(String message)
	{
		// String.valueOf turns a null message into "null", because Log.d needs a non-null message.
		Log.d(TAG, String.valueOf(message));
	}

	public static void debug(String tag, String message)
	{
		Log.d(tag, String.valueOf(message));
	}

	public static void debug(Exception e)
	{
		Log.e(TAG, "", e);
	}

	@SuppressWarnings("unchecked")
	public static <P, Q, R> void execute(AsyncTask<P, Q, R> task)
	{
		// no params: a generic empty array would be an Object[] that doInBackground(Void...) can't take
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (P[]) null);
	}

	// ---- views and bitmaps ----

	public static void enableHardwareRendering(View view)
	{
		view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	public static void disableHardwareRendering(View view)
	{
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public static void setFacebookProfilePicture(ImageView view, String facebookId)
	{
		ResourceManager.loadBitmap("https://graph.facebook.com/" + facebookId + "/picture?type=square", view);
	}

	public static Bitmap createTransparentImage(int width, int height)
	{
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public static Bitmap mirrorImage(Bitmap bitmap)
	{
		Matrix matrix = new Matrix();
		// preScale(-1, 1) flips only the x axis; createBitmap applies the matrix to give a new
		// left-right mirrored bitmap of the same size.
		matrix.preScale(-1, 1);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	}

	public static Bitmap toGrayscale(Bitmap bitmap, int alpha)
	{
		Bitmap result = createTransparentImage(bitmap.getWidth(), bitmap.getHeight());
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 maps each pixel to its gray value; the paint alpha then fades the copy (255
		// opaque, 0 invisible) while the source stays unchanged.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		paint.setAlpha(alpha);
		new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
		return result;
	}
}
