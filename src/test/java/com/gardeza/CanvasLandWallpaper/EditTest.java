package com.gardeza.CanvasLandWallpaper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.IntIntMap;
import com.gardeza.CanvasLandWallpaper.SkyBox.JobManager;
import com.gardeza.CanvasLandWallpaper.SkyBox.SkyBoxBlit;
import com.gardeza.CanvasLandWallpaper.Terrain.Grid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EditTest
{
	/**
	 * Shots from 600000 on, clear of GenerationTest's 400000 range. The tests here use SHOT + 8, +
	 * 30 and + 31 as well.
	 */
	static final int SHOT = 600000;
	/**
	 * The value of an empty cell, as the air checks below show.
	 */
	static final byte EMPTY = Byte.MIN_VALUE;
	/**
	 * 28 = 32 - 4, so a box of size 1 spans rows 27 to 29, inside 0..31.
	 */
	static final int TOP = Config.GRID_SIZE - 4;
	
	static FileHandle folder()
	{
		return Gdx.files.external("CraftField/" + Config.get().GAME_NAME);
	}
	
	@Before
	public void useAFolderOfItsOwn() throws Exception
	{
		// The app is running before the folder name changes and the test folder is emptied.
		RunningApp.get();
		Config.get().GAME_NAME = "CanvasLandTest";
		folder().deleteDirectory();
	}
	
	@After
	public void removeTheFolder()
	{
		folder().deleteDirectory();
		// A fresh Config carries the default name.
		Config.get().GAME_NAME = new Config().GAME_NAME;
	}
	
	/** Floats of the grid's vertex buffer in use, free slots included. */
	static int floatCount(Grid grid) throws Exception
	{
		// Reads private fields and methods by name, so renaming them in Grid breaks these tests
		// only when they run.
		Field field = Grid.class.getDeclaredField("floatCount");
		field.setAccessible(true);
		return field.getInt(grid);
	}
	
	/** Whether the mesh holds the given face of cell x, y, z. */
	static boolean hasFace(Grid grid, int x, int y, int z, Grid.Side side) throws Exception
	{
		Field field = Grid.class.getDeclaredField("positionMap");
		field.setAccessible(true);
		Method key = Grid.class.getDeclaredMethod("posToInt", int.class, int.class, int.class, Grid.Side.class);
		key.setAccessible(true);
		return ((IntIntMap) field.get(grid)).containsKey((Integer) key.invoke(grid, x, y, z, side));
	}
	
	/** Writes a chunk file of the given rows along z, each GRID_SIZE cells of one value. */
	static void writeChunk(int shot, int rows, int value) throws Exception
	{
		// write(false) replaces any earlier file. The rows are deflated bytes of GRID_SIZE cells
		// each; a full grid is 32 × 32 = 1024 rows.
		DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(folder().child(shot + ".chnk").write(false)));
		byte[] row = new byte[Config.GRID_SIZE];
		Arrays.fill(row, (byte) value);
		for(int i = 0; i < rows; i++)
			out.write(row);
		out.close();
	}
	
	/**
	 * Checks a cube of side 2 × size + 1; size 1 covers 27 cells.
	 */
	static void assertBox(Grid grid, int x, int y, int z, int size, int value)
	{
		for(int i = x - size; i <= x + size; i++)
			for(int j = y - size; j <= y + size; j++)
				for(int k = z - size; k <= z + size; k++)
					assertEquals(i + "," + j + "," + k, value, grid.get(i, j, k));
	}
	
	@Test
	public void editsChangeTheCellsAndPatchTheMesh() throws Exception
	{
		final CanvasLand app = RunningApp.get();
		GenerationTest.generate(app, SHOT);
		RunningApp.onGlThread(() ->
		{
			Grid grid = app.terrain.grids.get(SHOT);
			// High in the upper half there is only air.
			assertBox(grid, 10, TOP, 10, 1, EMPTY);
			// The buffer size right after generation. Each later count is measured against it.
			int generated = floatCount(grid);
			
			// Cleared so that only this edit's flags show.
			grid.screenUpdate = 0;
			assertTrue(grid.addVoxelCube(10, TOP, 10, 1, 1, 1, (byte) 5));
			assertBox(grid, 10, TOP, 10, 1, 5);
			assertTrue(floatCount(grid) > generated);
			// 1 | 2 = 3.
			assertEquals("forward and up", 1 | 2, grid.screenUpdate);
			
			// A second block after the box, so that the box's freed faces are not at the end.
			assertTrue(grid.addVoxelCube(20, TOP, 20, 0, 0, 0, (byte) 5));
			int withBoth = floatCount(grid);
			assertTrue(grid.deleteVoxelCube(10, TOP, 10, 1, 1, 1));
			assertBox(grid, 10, TOP, 10, 1, EMPTY);
			// Deleting does not shrink the buffer, because the freed faces lie before the second
			// block's faces.
			assertEquals(withBoth, floatCount(grid));
			// The next block's faces go into the freed slots.
			assertTrue(grid.addVoxelCube(24, TOP, 24, 0, 0, 0, (byte) 5));
			assertEquals(withBoth, floatCount(grid));
			// Freed at the end of the buffer, the slots are given back.
			assertTrue(grid.deleteVoxelCube(20, TOP, 20, 0, 0, 0));
			assertTrue(grid.deleteVoxelCube(24, TOP, 24, 0, 0, 0));
			// With the trailing slots freed, the size falls back to the count after generation.
			assertEquals(generated, floatCount(grid));
			
			// Deep in the lower half everything is solid.
			grid.screenUpdate = 0;
			assertTrue(grid.deleteVoxelCube(20, 2, 20, 0, 0, 0));
			assertEquals(EMPTY, grid.get(20, 2, 20));
			// 1 | 4 = 5.
			assertEquals("forward and down", 1 | 4, grid.screenUpdate);
			
			// Emptied up to the middle height, the block above it shows its bottom face.
			int middle = Config.GRID_SIZE / 2;
			// The box fills rows 14 to 18. The delete clears 14 to 16, so row 17 (middle + 1) gets
			// air below it and shows its bottom face.
			assertTrue(grid.addVoxelCube(10, middle, 10, 2, 2, 2, (byte) 5));
			assertFalse(hasFace(grid, 10, middle + 1, 10, Grid.Side.BOTTOM));
			assertTrue(grid.deleteVoxelCube(10, middle - 1, 10, 1, 1, 1));
			assertTrue(hasFace(grid, 10, middle + 1, 10, Grid.Side.BOTTOM));
			return null;
		});
		GenerationTest.free(app, SHOT);
	}
	
	@Test
	public void anEditedFaceIsRedrawn() throws Exception
	{
		final CanvasLand app = RunningApp.get();
		RunningApp.onGlThread(() ->
		{
			int shot = SHOT + 8;
			app.skyboxBlit.addJobsForLoadingShot(shot);
			// Runs the queued loading jobs to the end before the face is read.
			JobManager.get().finishAllJobs();
			Texture forward = app.skyboxBlit.terrainTexturesBuffer.get(shot)[SkyBoxBlit.Face.FORWARD.ordinal()];
			Pixmap before = RunningApp.read(forward);
			
			// A box in the air straight ahead.
			assertTrue(app.terrain.grids.get(shot).addVoxelCube(6, Config.GRID_SIZE / 2 + 3, 6, 1, 1, 1, (byte) 5));
			assertTrue(app.blockManager.needsUpdate(shot, SkyBoxBlit.Face.FORWARD));
			app.skyboxBlit.updateTerrain(shot, SkyBoxBlit.Face.FORWARD, 0, 0, forward.getWidth(), forward.getHeight());
			assertFalse(app.blockManager.needsUpdate(shot, SkyBoxBlit.Face.FORWARD));
			
			Pixmap after = RunningApp.read(forward);
			// ByteBuffer.equals compares the remaining bytes, so any changed pixel makes the
			// buffers differ.
			assertFalse(before.getPixels().equals(after.getPixels()));
			before.dispose();
			after.dispose();
			app.skyboxBlit.removeShot(shot);
			return null;
		});
	}
	
	@Test
	public void aGridNotYetPreparedRefusesEdits() throws Exception
	{
		RunningApp.onGlThread(() ->
		{
			// A Grid that was never prepared refuses both edits and sets no flags.
			Grid grid = new Grid();
			assertFalse(grid.addVoxelCube(10, TOP, 10, 1, 1, 1, (byte) 5));
			assertFalse(grid.deleteVoxelCube(20, 2, 20, 0, 0, 0));
			assertEquals(0, grid.screenUpdate);
			return null;
		});
	}
	
	@Test
	public void editsAreKeptWhenTheShotIsFreedAndGeneratedAgain() throws Exception
	{
		final CanvasLand app = RunningApp.get();
		GenerationTest.generate(app, SHOT, SHOT + 1);
		final byte[] edited = RunningApp.onGlThread(() ->
		{
			Grid grid = app.terrain.grids.get(SHOT);
			grid.addVoxelCube(10, TOP, 10, 1, 1, 1, (byte) 5);
			// Random kinds in the ground, so that the file does not shrink to a few bytes.
			Random random = new Random(1);
			for(int i = 0; i < Config.GRID_SIZE; i++)
				for(int j = 0; j < 5; j++)
					for(int k = (i + j) % 2; k < Config.GRID_SIZE; k += 2)
						grid.addVoxelCube(i, j, k, 0, 0, 0, (byte) (1 + random.nextInt(100)));
			grid.deleteVoxelCube(20, 2, 20, 1, 1, 1);
			return GenerationTest.cells(grid);
		});
		// Only the edited shot leaves a chunk file; the untouched shot leaves none.
		GenerationTest.free(app, SHOT + 1, SHOT);
		assertTrue(folder().child(SHOT + ".chnk").exists());
		assertFalse(folder().child((SHOT + 1) + ".chnk").exists());
		
		// Another shot first takes the shot's freed grid, so the shot is generated anew in the
		// other's.
		GenerationTest.generate(app, SHOT + 2);
		// Generated again, the shot must come back with exactly the edited cells.
		GenerationTest.generate(app, SHOT);
		assertArrayEquals(edited, GenerationTest.cells(app.terrain.grids.get(SHOT)));
		GenerationTest.free(app, SHOT, SHOT + 2);
	}
	
	@Test
	public void aChunkFileCutShortKeepsNoCellsOfTheShotBefore() throws Exception
	{
		final CanvasLand app = RunningApp.get();
		final int shot = SHOT + 30, before = SHOT + 31;
		GenerationTest.generate(app, shot);
		byte[] generated = GenerationTest.cells(app.terrain.grids.get(shot));
		GenerationTest.free(app, shot);
		
		// A shot edited all through, then the shot from a file that ends after the first rows, in
		// the same grid.
		writeChunk(before, Config.GRID_SIZE * Config.GRID_SIZE, 5);
		GenerationTest.generate(app, before);
		GenerationTest.free(app, before);
		// 3 × 32 + 7 = 103 rows, which ends partway through the fourth slice. The shot must still
		// match its generated cells, with no 5s left over.
		writeChunk(shot, Config.GRID_SIZE * 3 + 7, 127);
		GenerationTest.generate(app, shot);
		assertArrayEquals(generated, GenerationTest.cells(app.terrain.grids.get(shot)));
		GenerationTest.free(app, shot);
	}
}
