package com.gardeza.CanvasLandWallpaper;

import com.badlogic.gdx.Gdx;

/**
 * Frame time for the animated parts.
 */
public class Time
{
	/**
	 * Seconds since the last frame.
	 */
	public static float getDelta()
	{
		// In seconds. Speeds are scaled by it so that motion does not depend on the frame rate.
		return Gdx.graphics.getDeltaTime();
	}
}
