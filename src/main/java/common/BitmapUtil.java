/*
 * Decodes an image from the game's assets into a bitmap; the two public methods differ only in the
 * pixel format they ask the shared decode step for.
 */
package common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import engine.SSActivity;

import java.io.InputStream;

public class BitmapUtil
{
	public static Bitmap getAlphaBitmapFromAsset(String assetPath)
	{
		return decode(assetPath, Bitmap.Config.ARGB_8888);
	}

	public static Bitmap getBitmapFromAsset(String assetPath)
	{
		// RGB_565 has no alpha channel, so transparent pixels are lost; use the alpha variant for
		// images with see-through parts.
		return decode(assetPath, Bitmap.Config.RGB_565);
	}

	private static Bitmap decode(String assetPath, Bitmap.Config config)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		try (InputStream stream = SSActivity.game.getAssetManager().open(assetPath))
		{
			return BitmapFactory.decodeStream(stream, null, options);
		}
		catch (Exception e)
		{
			F.debug("BitmapUtil", assetPath + ": " + e);
			// An open or decode failure is logged under the asset path and becomes null, so
			// callers must cope with a missing bitmap.
			return null;
		}
	}
}
