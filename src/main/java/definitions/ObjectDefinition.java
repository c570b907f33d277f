package definitions;

import engine.SSActivity;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Properties of the placeable objects, read once from assets/objects.json (one object per key,
 * one value per property).
 */
public class ObjectDefinition
{
	private static final String FILE = "objects.json";
	private static JSONObject definitions;

	private static synchronized JSONObject getDefinitions()
	{
		if (definitions == null)
		{
			try (InputStream stream = SSActivity.game.getAssetManager().open(FILE); Scanner scanner = new Scanner(stream, "UTF-8"))
			{
				definitions = new JSONObject(scanner.useDelimiter("\\A").next());
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Cannot read " + FILE, e);
			}
		}
		return definitions;
	}

	/** The property as a string, or null for an unknown key or property. */
	public static String getProperty(String key, String property)
	{
		JSONObject object = getDefinitions().optJSONObject(key);
		return object == null || !object.has(property) ? null : object.opt(property).toString();
	}

	/** Like getProperty, but null instead of any failure. */
	public static String getPropertySafe(String key, String property)
	{
		try
		{
			return getProperty(key, property);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
