/*
 * Static hub for reporting errors: show forwards a message to whichever Popup was registered with
 * setPopup and drops it silently while none is set, log prints it to standard output, and the exit
 * overloads receive OpenGL and shader failures.
 */
package com.gardeza.CanvasLandWallpaper.Debug;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.gardeza.CanvasLandWallpaper.Config;

public class ErrorHandler
{
	public static final boolean isDebug = false;
	
	public static Popup popup = null;
	
	public static void setPopup(Popup popup)
	{
		ErrorHandler.popup = popup;
	}
	
	public static void show(String error)
	{
		if(popup != null)
			popup.show(error);
	}
	
    public static void exitOnGLError()
    {
    	// glGetError is polled only when the config enables the handler; zero means no error, and
    	// any other code is passed to exit with an OpenGL prefix.
    	if(Config.get().ENABLE_ERROR_HANDLER)
    	{
	        int errorValue = Gdx.gl.glGetError();
	        if(errorValue == 0)
	            return;
	
	        exit("OpenGL" + errorValue);
    	}
    }
    
    public static void exit(String function, ShaderProgram shader)
    {
        System.err.println("Canvasland: CL-ERROR - " + function);
        System.err.println("Canvasland: CL-ERROR - " + shader.toString());
        System.err.println("Canvasland: CL-ERROR - " + shader.getLog());
        
        exit(function);
    }
    
	public static void exit(String error)
    {
    }
	
	public static void log(String error)
	{
		System.out.println("Canvasland: CL-ERROR - " + error);
	}
}
