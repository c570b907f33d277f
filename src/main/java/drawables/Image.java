package drawables;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.e3roid.drawable.texture.AssetTexture;

import java.util.HashMap;

import managers.ResourceManager;

/**
 * A sprite from an image in the assets. Images are cached by path; filtered variants share the
 * bitmap, identifier and size and differ only in how they are drawn.
 */
public class Image extends Sprite {
	private static final HashMap<String, Image> cache = new HashMap<String, Image>();

	private final String assetPath;

	private Image(String assetPath, Bitmap bitmap) {
		super(bitmap, assetPath);
		this.assetPath = assetPath;
	}

	public static Image fromCache(String assetPath) {
		synchronized (cache) {
			Image image = cache.get(assetPath);
			if (image == null) {
				image = new Image(assetPath, ResourceManager.getAlphaBitmapUnscaled(assetPath));
				cache.put(assetPath, image);
			}
			return image;
		}
	}

	public String getAssetPath() {
		return assetPath;
	}

	public Image applyFilter(AssetTexture.Filter filter) {
		Image image = new Image(assetPath, bitmap);
		ColorMatrix m = new ColorMatrix();
		switch (filter) {
		case GRAY:
			m.setSaturation(0);
			break;
		case RED:
			m.setScale(1f, 0.4f, 0.4f, 1f);
			break;
		case GREEN:
			m.setScale(0.4f, 1f, 0.4f, 1f);
			break;
		case BLUE:
			m.setScale(0.4f, 0.4f, 1f, 1f);
			break;
		case SEMI_TRANSPARENT:
			m.setScale(1f, 1f, 1f, 0.5f);
			break;
		}
		image.paint.setColorFilter(new ColorMatrixColorFilter(m));
		return image;
	}
}
