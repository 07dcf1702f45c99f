package com.gardeza.CanvasLandWallpaper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

/**
 * A white face-sized texture, the top and bottom of the skybox before any shot is cut into them.
 */
public class WhiteSpace
{
	private static WhiteSpace instance;
	
	public static WhiteSpace get()
	{
		if(instance == null)
			instance = new WhiteSpace();
		
		return instance;
	}
	
	private FrameBuffer fbo;
	
	private WhiteSpace()
	{
		// Built on the first get, which must run on the GL thread. The buffer is one face in size
		// and has no depth buffer.
		fbo = new FrameBuffer(Pixmap.Format.RGBA8888, Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT, false);
		// Cleared to white once and not drawn into again.
		fbo.begin();
		Gdx.gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		fbo.end();
	}
	
	public Texture getFBO()
	{
		// The same texture on every call; callers share it and should not dispose it.
		return fbo.getColorBufferTexture();
	}
}
