/*
 * Checks the skybox on the single app that RunningApp starts, running each check on the GL thread.
 * The cube faces around the front shot must exist and a rendered frame must hold both backdrop and
 * land. The top and bottom faces must be pieced from each nearby shot's own renders, and State's
 * cache must resend non-default GL settings after clear. Shots map to side slots through side, and
 * inQuarter uses the slot's world direction from SIDE_DIRECTIONS.
 */
package com.gardeza.CanvasLandWallpaper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.BufferUtils;
import com.gardeza.CanvasLandWallpaper.GUI.Intro;
import com.gardeza.CanvasLandWallpaper.Util.State;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PanoramaTest
{
	/** World direction (x, z) of each side slot. */
	static final int[][] SIDE_DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
	
	static int side(int shot)
	{
		// Plain % keeps the dividend's sign, so for shot -1, -1 % 4 is -1 and (-1 + 4) % 4 gives
		// slot 3; shot 5 gives slot 1.
		return ((shot % 4) + 4) % 4;
	}
	
	@Test
	public void startShowsTheLandscapeAroundTheCamera() throws Exception
	{
		final CanvasLand app = RunningApp.get();
		RunningApp.onGlThread(() ->
		{
			int front = Intro.get().getFrontShot();
			for(int shot = front - 1; shot <= front + 1; shot++)
				assertNotNull("side of shot " + shot, app.skybox.getCubemapTextures(side(shot)));
			assertNotNull("top", app.skybox.getCubemapTextures(4));
			assertNotNull("bottom", app.skybox.getCubemapTextures(5));
			
			// The white backdrop above, the shaded grey blocks below.
			Pixmap frame = RunningApp.renderFrame();
			int sky = 0, land = 0;
			for(int y = 0; y < frame.getHeight(); y++)
			{
				for(int x = 0; x < frame.getWidth(); x++)
				{
					// The pixel is RGBA8888 with red in the top byte; the unsigned shift keeps
					// reds of 128 and up positive.
					int red = frame.getPixel(x, y) >>> 24;
					if(red > 250)
						sky++;
					else if(red > 20 && red < 200)
						land++;
				}
			}
			// Both counts must exceed a twentieth of the frame, 3840 pixels at 320 by 240;
			// near-black reds and reds from 200 to 250 count toward neither.
			int pixels = frame.getWidth() * frame.getHeight();
			// Freed before the asserts, so a failing assert does not leave the pixmap allocated.
			frame.dispose();
			assertTrue("sky " + sky, sky > pixels / 20);
			assertTrue("land " + land, land > pixels / 20);
			return null;
		});
	}
	
	/**
	 * The top and bottom hold, in the quarter toward each shot in vision, that shot's own render of
	 * them, so they join the sides.
	 */
	@Test
	public void topAndBottomHoldEachShotInItsQuarter() throws Exception
	{
		final CanvasLand app = RunningApp.get();
		RunningApp.onGlThread(() ->
		{
			int front = Intro.get().getFrontShot();
			Pixmap top = RunningApp.read(app.skybox.getCubemapTextures(4));
			Pixmap bottom = RunningApp.read(app.skybox.getCubemapTextures(5));
			for(int shot = front - 1; shot <= front + 1; shot++)
			{
				Pixmap shotTop = RunningApp.read(app.skyboxBlit.terrainTexturesBuffer.get(shot)[1]);
				Pixmap shotBottom = RunningApp.read(app.skyboxBlit.terrainTexturesBuffer.get(shot)[2]);
				int[] direction = SIDE_DIRECTIONS[side(shot)];
				for(int y = 0; y < top.getHeight(); y += 4)
				{
					for(int x = 0; x < top.getWidth(); x += 4)
					{
						// The top face's rows run toward +z, the bottom's toward -z.
						float worldX = (2 * x + 1) / (float) top.getWidth() - 1;
						// Pixel centres map onto -1 to 1, so the first column of a 256-wide face
						// sits at 1/256 - 1.
						float rowZ = (2 * y + 1) / (float) top.getHeight() - 1;
						if(inQuarter(worldX, rowZ, direction))
							assertEquals("top of shot " + shot, shotTop.getPixel(x, y), top.getPixel(x, y));
						// Negating the row coordinate makes the bottom face's rows run toward +z
						// like the top's.
						if(inQuarter(worldX, -rowZ, direction))
							assertEquals("bottom of shot " + shot, shotBottom.getPixel(x, y), bottom.getPixel(x, y));
					}
				}
				shotTop.dispose();
				shotBottom.dispose();
			}
			top.dispose();
			bottom.dispose();
			return null;
		});
	}
	
	/**
	 * The drawing sets its GL state through State. After clear, as after a new context, each
	 * call that differs from GL's defaults reaches GL.
	 */
	@Test
	public void afterClearTheStateCacheStartsFromGlDefaults() throws Exception
	{
		RunningApp.get();
		RunningApp.onGlThread(() ->
		{
			State.glCullFace(GL20.GL_FRONT);
			State.glDepthMask(false);
			State.glClearDepthf(0.0f);
			Gdx.gl.glCullFace(GL20.GL_BACK);
			Gdx.gl.glDepthMask(true);
			Gdx.gl.glClearDepthf(1.0f);
			// GL was set back to its defaults behind State's back, so only a cleared cache lets
			// the next three calls reach GL; a stale cache would take them as already set and skip
			// them.
			State.clear();
			
			State.glCullFace(GL20.GL_FRONT);
			State.glDepthMask(false);
			State.glClearDepthf(0.0f);
			IntBuffer cullFace = BufferUtils.newIntBuffer(16);
			Gdx.gl.glGetIntegerv(GL20.GL_CULL_FACE_MODE, cullFace);
			ByteBuffer depthMask = BufferUtils.newByteBuffer(16);
			Gdx.gl.glGetBooleanv(GL20.GL_DEPTH_WRITEMASK, depthMask);
			FloatBuffer clearDepth = BufferUtils.newFloatBuffer(16);
			Gdx.gl.glGetFloatv(GL20.GL_DEPTH_CLEAR_VALUE, clearDepth);
			// Restored through State so that GL and the cache agree for later tests sharing the
			// app.
			State.glCullFace(GL20.GL_BACK);
			State.glDepthMask(true);
			State.glClearDepthf(1.0f);
			
			assertEquals(GL20.GL_FRONT, cullFace.get(0));
			assertEquals(0, depthMask.get(0));
			assertEquals(0.0f, clearDepth.get(0), 0.0f);
			return null;
		});
	}
	
	private static boolean inQuarter(float x, float z, int[] direction)
	{
		float along = x * direction[0] + z * direction[1];
		float across = Math.abs(x * direction[1] - z * direction[0]);
		// Along is the point's reach toward the direction and across is its distance off that
		// axis, so this keeps the 90-degree wedge facing the direction, minus a 0.03 margin at the
		// diagonals where shots meet. For direction (0, 1), the point (0.5, 0.6) passes since 0.6
		// > 0.53, but (0.5, 0.52) fails.
		return along > across + 0.03f;
	}
}
