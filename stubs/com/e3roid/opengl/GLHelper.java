// Stand-in for the e3roid library's GL helper: only the GL error logging switch.
package com.e3roid.opengl;

public class GLHelper {

	private static boolean logGLError = true;

	public static void logGLError(boolean enable) {
		logGLError = enable;
	}
}
