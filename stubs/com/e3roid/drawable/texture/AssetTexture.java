// Stand-in for the e3roid library's asset texture: the game uses only its colour filters.
package com.e3roid.drawable.texture;

public class AssetTexture {

	public enum Filter { RED, GREEN, BLUE, GRAY, SEMI_TRANSPARENT }
}
