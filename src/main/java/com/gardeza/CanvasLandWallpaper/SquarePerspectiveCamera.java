package com.gardeza.CanvasLandWallpaper;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;

/**
 * Perspective camera for rendering into a texture of its own width and height: project maps into
 * that size instead of the window.
 */
public class SquarePerspectiveCamera extends PerspectiveCamera
{
	public SquarePerspectiveCamera(float fieldOfView, float width, float height)
	{
		super(fieldOfView, width, height);
	}
	
	@Override
	public Vector3 project(Vector3 worldCoords)
	{
		// Projects into 0..viewportWidth and 0..viewportHeight instead of the window's size; e.g.
		// a 64 × 64 camera gives 0..64.
		return project(worldCoords, 0, 0, viewportWidth, viewportHeight);
	}
}
