package objects;

import drawables.Image;

/**
 * Overlay icon above a unit (profit, sleeping, level...). "images/icon_transparent.png" shows nothing.
 */
public class Icon extends SpriteHolder
{
	private final SpriteHolder owner;
	private String imagePath;

	public Icon(SpriteHolder owner)
	{
		this.owner = owner;
		setImagePath("images/icon_transparent.png");
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String path)
	{
		imagePath = path;
		setSprite(Image.fromCache(path));
		setVisible(true);
	}

	/** Hidden together with its unit. */
	@Override
	public boolean isVisible()
	{
		return super.isVisible() && owner.isVisible();
	}
}
