/*
 * Contract for an input source that one player index drives: lifecycle hooks, a per-frame render
 * with the camera, movement and block-edit queries, and menu handling.
 */
package com.gardeza.CanvasLandWallpaper.GameControllers;

import com.badlogic.gdx.graphics.PerspectiveCamera;

public interface CharacterController
{
	void init(int player_index);
	void resume();
	void pause();
	void resize(int width, int height);
	void render(PerspectiveCamera camera);
	
	float getHorizontal();
	float getDepth();
	boolean getJump();
	int getSwitchCube();
	boolean getDestroySmall();
	boolean getPlaceSmall();
	boolean getDestroyLarge();
	boolean getPlaceLarge();
	
	boolean isDisconnected();
	void setAsInput();
	String getID();
	
	boolean showMainMenu();
	void menuControls();
}
