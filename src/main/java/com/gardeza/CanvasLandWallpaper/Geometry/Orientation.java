/*
 * Lets ItemManager ask which shot is in front; Intro implements it.
 */
package com.gardeza.CanvasLandWallpaper.Geometry;

public interface Orientation
{
	public int getFrontShot();
}
