package com.gardeza.CanvasLandWallpaper;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Runs the wallpaper in a desktop window.
 */
public class DesktopLauncher
{
	public static void main(String[] args)
	{
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("CanvasLand");
		config.setWindowedMode(960, 540);
		config.setForegroundFPS(60);
		config.useVsync(true);
		// The constructor runs the render loop and returns only once the window is closed, so exit
		// follows the close.
		new Lwjgl3Application(new CanvasLand(), config);
		
		// Grid's generator threads would keep the process alive after the window closes.
		System.exit(0);
	}
}
