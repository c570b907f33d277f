/*
 * Gives the rest of the game static access to fonts, text files on external storage, and bitmaps.
 * Each typeface is created from an asset on first request and kept in a static field, so later
 * calls return the same object; every font getter needs SSActivity.instance to be set. File reads
 * and writes go through getFile, which maps a path below external storage and creates its folders.
 * Bitmaps come from assets or absolute paths: they are decoded whole on Lollipop and newer, and
 * subsampled on older versions. Images from URLs are loaded through Universal Image Loader.
 */
package managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sparklingsociety.sslib.R;

import common.BitmapUtil;
import common.F;

import engine.SSActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceManager
{

    private static Typeface customFont;
    private static Typeface arialBlackFont;
    private static Typeface customFontBold;
    private static Typeface customSerifFont;
    private static Typeface customSerifFontBold;
    private static Typeface customLabelFont;

    /// requests a garbage collection
	public static void clear()
	{
        // clear only asks the VM to collect garbage; it does not release any cached typeface.
        System.gc();
	}

    public static Typeface getArialBlackFont()
    {
        // The font is created only on the first call. Its asset path is read via SSActivity.string
        // with a fixed key, and the other font getters below follow the same pattern.
        if (arialBlackFont==null)
        {
            arialBlackFont=Typeface.createFromAsset(SSActivity.instance.getAssets(),
                    SSActivity.string("FONT_ARIALBLACK_LOCATION"));
        }
        return arialBlackFont;
    }


    public static Typeface getFont() {
        if (customFont == null) {
            customFont = Typeface.createFromAsset(SSActivity.instance.getAssets(),
                    SSActivity.string("FONT_DEFAULT_LOCATION"));
        }
        return customFont;
    }

    public static Typeface getBoldFont() {
        if (customFontBold == null) {
            customFontBold = Typeface.createFromAsset(SSActivity.instance.getAssets(),
                    SSActivity.string("FONT_BOLD_LOCATION"));
        }
        return customFontBold;
    }

    public static Typeface getSerifFont() {
        if (customSerifFont == null) {
            customSerifFont = Typeface.createFromAsset(SSActivity.instance.getAssets(),
                    SSActivity.string("FONT_SERIF_LOCATION"));
        }
        return customSerifFont;
    }

    public static Typeface getSerifBoldFont() {
        if (customSerifFontBold == null) {
            customSerifFontBold = Typeface.createFromAsset(SSActivity.instance.getAssets(),
                    SSActivity.string("FONT_SERIF_BOLD_LOCATION"));
        }
        return customSerifFontBold;
    }


    public static Typeface getLabelFont()
    {
        if (customLabelFont == null)
        {
            customLabelFont = Typeface.createFromAsset(SSActivity.instance.getAssets(),
                    SSActivity.string("FONT_LABEL_LOCATION"));
        }
        return customLabelFont;
    }


    /**
     * Resolves a path relative to the external storage directory, creating its parent folders.
     *
     * @param filepath path below the external storage directory
     * @return the file at that path
     */
    private static File getFile(String filepath) {
        String root = Environment.getExternalStorageDirectory().toString();
        // Leading slashes are dropped so the path always sits under the storage root; for example
        // "/saves/city.txt" becomes "saves/city.txt".
        while (filepath.startsWith("/")) {
            filepath = filepath.substring(1);
        }
        String dir_path = String.format("%s/", root);
        String[] dir_p = filepath.split("\\/");
        String file_name = dir_p[dir_p.length - 1];
        File dir_file = null;
        String dir_name = dir_path;
        // Every segment but the last forms the folder. For "saves/city/data.txt" the folder is
        // root plus "/saves/city/" and the file name is "data.txt"; a path with no slash puts the
        // file directly in the root.
        for (int i = 0; i < dir_p.length - 1; i++) {
            dir_name += dir_p[i] + "/";
        }
        dir_file = new File(dir_name);
        // The result of mkdirs is not checked, so getFile returns a File whether or not its folder
        // exists or could be made.
        dir_file.mkdirs();
        File file = new File(dir_file, file_name);
        return file;
    }

    /**
     * Reads a file from external storage.
     *
     * @param filepath path below the external storage directory
     * @return the file contents, or null if the file does not exist or cannot be read
     */
    public static String getFileContents(String filepath) {
        File file = ResourceManager.getFile(filepath);
        // A missing file yields null before any stream is opened. Read errors also end in null,
        // because read is set only after the whole file has been copied.
        if (file.exists() == false) {
            return null;
        }
        FileInputStream is = null;
        String read = null;
        try {
            is = new FileInputStream(file);
            ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n = 0;
            while ((n = is.read(buffer)) != -1) {
                fileContent.write(buffer, 0, n);
            }
            // The whole file is decoded at once with the platform default charset.
            read = fileContent.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return read;
    }

    /**
     * Writes content to a file on external storage, replacing any existing file.
     *
     * @param filepath path below the external storage directory
     * @param content text to write
     */
    public static void writeToFile(String filepath, String content) {
        File file = ResourceManager.getFile(filepath);
        // Any existing file is deleted first, so the new content fully replaces it rather than
        // being written over it.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            // Text is encoded with the platform default charset, which matches how getFileContents
            // decodes it. Write errors are printed and swallowed, so callers get no sign of
            // failure.
            os.write(content.getBytes());
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static boolean assetExists(String pathToFile) {
        try {
            // Existence is tested by opening the asset and reading one byte, so an empty asset
            // counts as missing. Any exception from opening or reading gives false.
            InputStream stream = SSActivity.game.getAssetManager().open(pathToFile);
            int result = stream.read();
            stream.close();
            return result >= 0;
        } catch (Exception e) {
            return false;
        }
    }


	/**
	 * Returns an asset bitmap with alpha, without scaling.
	 */
	public static Bitmap getAlphaBitmapUnscaled(String file)
	{
        return BitmapUtil.getAlphaBitmapFromAsset(file);
	}

	/**
	 * Returns an asset bitmap without scaling.
     */
	public static Bitmap getBitmapUnscaled(String file)
	{
        return BitmapUtil.getBitmapFromAsset(file);
    }

	/**
	 * Loads a bitmap from an absolute path or an asset; below Lollipop it is subsampled towards the requested size.
     */
	public static Bitmap getBitmap(String path, int reqWidth, int reqHeight)
	{
		// readOnly is passed as false, so this call always reaches one of the decoding branches.
		return decodeSampledBitmap(false, path, reqWidth, reqHeight);
	}

    

    private static Bitmap decodeSampledBitmap(boolean readOnly, String fileName, int reqWidth, int reqHeight)
    {
        Bitmap result = null;
        if (readOnly)
        {
            // read-only requests decode nothing
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Decode the full bitmap
            InputStream stream = null;
            try
            {
                // A path starting with a slash is opened from the file system, and anything else
                // is opened as an asset name; the older-version branch uses the same rule.
                if (fileName.startsWith("/"))
                {
                    stream =  new FileInputStream(fileName);
                } else {
                    stream = SSActivity.game.getAssetManager().open(fileName);
                }
                // On this branch reqWidth and reqHeight are ignored and the bitmap is decoded at
                // full size. An IOException leaves result null.
                result = BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally
            {
                if (stream!=null)
                {
                    try
                    {
                        stream.close();
                    }catch(Exception e){}
                }
            }
        } else
        {
            InputStream is = null;
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPreferredConfig=Bitmap.Config.ARGB_8888;
            try
            {
                if (fileName.startsWith("/"))
                {
                    is =  new FileInputStream(fileName);
                } else {
                    is = SSActivity.game.getAssetManager().open(fileName);
                }
                BitmapFactory.decodeStream(is, null, options);
                // The bounds-only pass has read the stream, so the bitmap is read from a new one.
                is.close();
                is = fileName.startsWith("/") ? new FileInputStream(fileName) : SSActivity.game.getAssetManager().open(fileName);

                // The sample size is worked out from outWidth and outHeight, filled in by the
                // bounds pass. inJustDecodeBounds must be reset to false, or the second decode
                // would again return no bitmap.
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                result = BitmapFactory.decodeStream(is, null, options);
                // A null bitmap is logged with the file name and then returned to the caller as
                // null.
                if (result==null)
                {
                    F.debug("Bitmap == null",fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return result;
    }


    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Subsampling applies only when either side is larger than requested; otherwise the value
        // stays 1 and the image is decoded at full size.
        if (height > reqHeight || width > reqWidth)
        {
            // The ratio of the shorter side is used. A 2000x1000 image requested at 500x250 gives
            // round(1000/250)=4, and an 800x600 image requested at 400x400 gives
            // round(600/400)=round(1.5)=2.
            if (width > height)
            {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

	/**
	 * Loads an image from a URL into the view asynchronously, showing a transparent placeholder.
     */
	public static void loadBitmap(String url, ImageView imageView)
	{
		// A transparent image is shown while loading, on failure and for an empty URL. Results are
		// cached in memory and on disc, so repeated loads of the same URL can skip the network.
		final DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.transparent)
		.showImageOnFail(R.drawable.transparent)
		.showStubImage(R.drawable.transparent)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}


}
