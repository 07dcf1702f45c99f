package com.gardeza.CanvasLandWallpaper;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.gardeza.CanvasLandWallpaper.SkyBox.SkyBoxBlit;
import com.gardeza.CanvasLandWallpaper.Terrain.Grid;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GenerationTest
{
	/**
	 * Shots from 400000 on, clear of EditTest's 600000 range.
	 */
	static final int SHOT = 400000;
	
	static byte[] cells(Grid grid)
	{
		int size = Config.GRID_SIZE;
		// Cell (i, j, k) goes to index (i × size + j) × size + k; with size 32, cell (1, 2, 3)
		// goes to 1091.
		byte[] cells = new byte[size * size * size];
		for(int i = 0; i < size; i++)
			for(int j = 0; j < size; j++)
				for(int k = 0; k < size; k++)
					cells[(i * size + j) * size + k] = (byte) grid.get(i, j, k);
		return cells;
	}
	
	/**
	 * Generates the shots at once, as the program does, and waits until all are prepared.
	 */
	static void generate(final CanvasLand app, final int... shots) throws Exception
	{
		RunningApp.onGlThread(() ->
		{
			for(int shot : shots)
				app.blockManager.isPrepared(shot);
			return null;
		});
		RunningApp.waitFor(() ->
		{
			for(int shot : shots)
				if(!app.terrain.isPrepared(shot))
					return false;
			return true;
		}, 60);
	}
	
	static void free(final CanvasLand app, final int... shots) throws Exception
	{
		RunningApp.onGlThread(() ->
		{
			for(int shot : shots)
				app.blockManager.saveAndfreeGrid(shot);
			return null;
		});
	}
	
	/**
	 * Alone or generated together with other shots, as the program generates them, a shot comes
	 * out the same; other shots come out otherwise.
	 */
	@Test
	public void theSameShotAlwaysGivesTheSameTerrain() throws Exception
	{
		CanvasLand app = RunningApp.get();
		generate(app, SHOT);
		byte[] alone = cells(app.terrain.grids.get(SHOT));
		free(app, SHOT);
		
		for(int round = 1; round <= 8; round++)
		{
			// Each round uses shots other + 1 to other + 4, which never meet SHOT or another
			// round's shots.
			int other = SHOT + 10 * round;
			generate(app, SHOT, other + 1, other + 2, other + 3, other + 4);
			assertArrayEquals("round " + round, alone, cells(app.terrain.grids.get(SHOT)));
			assertFalse(Arrays.equals(alone, cells(app.terrain.grids.get(other + 1))));
			// Freed first, so that the next round takes another shot's grid for it and generates it anew.
			free(app, SHOT, other + 1, other + 2, other + 3, other + 4);
		}
	}
	
	@Test
	public void aPreparedShotDrawsItsBlocks() throws Exception
	{
		final CanvasLand app = RunningApp.get();
		generate(app, SHOT);
		RunningApp.onGlThread(() ->
		{
			// Shot 400000 is a +z side: looking along +z the whole shot is in view.
			SquarePerspectiveCamera camera = new SquarePerspectiveCamera(90, 64, 64);
			camera.near = Config.get().NEAR;
			camera.far = Config.get().FAR;
			camera.direction.set(0, 0, 1);
			// Up is -Y, as on SkyBox's side faces.
			camera.up.set(0, -1, 0);
			camera.update();
			// With a depth buffer, so that nearer blocks hide farther ones.
			FrameBuffer fbo = new FrameBuffer(Pixmap.Format.RGBA8888, 64, 64, true);
			fbo.begin();
			app.blockManager.render(SHOT, SkyBoxBlit.Face.FORWARD, camera);
			Pixmap pixmap = Pixmap.createFromFrameBuffer(0, 0, 64, 64);
			fbo.end();
			fbo.dispose();
			
			// The backdrop is left at alpha .9, blocks are drawn opaque.
			int blocks = 0;
			for(int y = 0; y < 64; y++)
				for(int x = 0; x < 64; x++)
					if((pixmap.getPixel(x, y) & 0xff) == 0xff)
						blocks++;
			pixmap.dispose();
			// More than a quarter of the pixels: 1024 of 4096.
			assertTrue("blocks " + blocks, blocks > 64 * 64 / 4);
			return null;
		});
		free(app, SHOT);
	}
}
