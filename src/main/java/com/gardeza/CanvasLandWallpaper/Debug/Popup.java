/*
 * Receiver for the messages that ErrorHandler.show passes on once registered.
 */
package com.gardeza.CanvasLandWallpaper.Debug;

public interface Popup
{
	public void show(String error);
}
