/*
 * Checks objects in the running app by rendering frames with and without them and by reading their
 * physics state on the GL thread. Each test first sets the intro speed to zero so the front shot
 * and camera direction hold still between frames. It also makes a white texture so an object's
 * colour comes from its diffuse setting; afterwards the objects are cleared and the speed
 * restored. Objects are placed by front shot, rotation, depth and height, and updateTranslation is
 * called before getVoxelPosition or a frame uses that placement.
 */
package com.gardeza.CanvasLandWallpaper.Geometry;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.gardeza.CanvasLandWallpaper.CanvasLand;
import com.gardeza.CanvasLandWallpaper.Config;
import com.gardeza.CanvasLandWallpaper.GUI.Intro;
import com.gardeza.CanvasLandWallpaper.RunningApp;
import com.gardeza.CanvasLandWallpaper.Shaders.ObjectShader;
import com.gardeza.CanvasLandWallpaper.Terrain.Grid;
import com.gardeza.CanvasLandWallpaper.Time;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ObjectTest
{
	CanvasLand app;
	float introSpeed;
	Texture texture;
	
	@Before
	public void holdTheView() throws Exception
	{
		app = RunningApp.get();
		RunningApp.onGlThread(() ->
		{
			introSpeed = Config.get().INTRO_SPEED;
			Config.get().INTRO_SPEED = 0.0f;
			Pixmap white = new Pixmap(4, 4, Pixmap.Format.RGBA8888);
			white.setColor(Color.WHITE);
			white.fill();
			texture = new Texture(white);
			white.dispose();
			return null;
		});
	}
	
	@After
	public void letItTurn() throws Exception
	{
		RunningApp.onGlThread(() ->
		{
			// Removes the objects a test added, so they are not drawn or updated in the next
			// test's frames.
			app.itemManager.clearObjects();
			Config.get().INTRO_SPEED = introSpeed;
			texture.dispose();
			return null;
		});
	}
	
	Object paint(Object object)
	{
		object.setDiffuse(1.0f, 0.1f, 0.1f);
		object.setSpecular(0.2f, 0.2f, 0.2f);
		object.setTexture(texture);
		return object;
	}
	
	/**
	 * Height of the top of the highest block under the grid cell, for an object's middle.
	 */
	static float groundHeight(Grid grid, int x, int z)
	{
		int y = Config.GRID_SIZE - 1;
		// Byte.MIN_VALUE is an empty cell; the loop stops at the first non-empty cell from the
		// top, or at 0 when the whole column is empty.
		while(y > 0 && grid.get(x, y, z) == Byte.MIN_VALUE)
			y--;
		// Cell y's top is y + 1, half the grid is subtracted so the grid's middle is height 0, and
		// 0.5 is taken off for the object's middle: with GRID_SIZE 32 and a top block at 15, 16 -
		// 16 - 0.5 = -0.5.
		return y + 1 - Config.GRID_SIZE / 2 - 0.5f;
	}
	
	static int differingPixels(Pixmap a, Pixmap b)
	{
		int count = 0;
		for(int y = 0; y < a.getHeight(); y++)
			for(int x = 0; x < a.getWidth(); x++)
				if(a.getPixel(x, y) != b.getPixel(x, y))
					count++;
		return count;
	}
	
	@Test
	public void anObjectOnTheFrontShotIsDrawnAndComesToRestOnTheGround() throws Exception
	{
		final Object object = RunningApp.onGlThread(() ->
		{
			int front = Intro.get().getFrontShot();
			Object ball = paint(new Object(Object.ModelType.SPHERE));
			// In the view and inside the front shot.
			Vector3 direction = app.camera.direction;
			// Camera yaw in degrees, counted from +z toward +x, less 90 per step of front % 4,
			// giving the angle relative to the front shot's side: yaw 100 with front % 4 == 1
			// gives 10.
			float rotation = MathUtils.atan2(direction.x, direction.z) * MathUtils.radiansToDegrees - (front % 4) * 90.0f;
			// Wraps into [-45, 315) and clamps to ±25: for -350, + 45 = -305, % 360 stays -305, +
			// 360 = 55, % 360 = 55, - 45 = 10.
			rotation = MathUtils.clamp(((rotation + 45.0f) % 360.0f + 360.0f) % 360.0f - 45.0f, -25.0f, 25.0f);
			ball.setFrontShot(front);
			ball.setRotation(rotation);
			// Three cells above the ground, the first place out from the camera where that is in view.
			for(float depth = 6.0f; depth < 20.0f; depth++)
			{
				ball.setDepth(depth);
				ball.updateTranslation();
				Vector3 cell = ball.getVoxelPosition();
				ball.setHeight(groundHeight(app.terrain.grids.get(front), (int) cell.x, (int) cell.z) + 3.0f);
				// At depth 6 the ball is kept only if its height is within 3 of zero; each further
				// cell of depth allows half a cell more.
				if(Math.abs(ball.getHeight()) < depth / 2)
					break;
			}
			// The last setHeight came after the last updateTranslation, so the placement is
			// updated once more.
			ball.updateTranslation();
			
			Pixmap without = RunningApp.renderFrame();
			app.itemManager.addObject(ball);
			Pixmap with = RunningApp.renderFrame();
			assertTrue(differingPixels(without, with) > 20);
			without.dispose();
			with.dispose();
			return ball;
		});
		
		// The program updates it every frame.
		Thread.sleep(4000);
		RunningApp.onGlThread(() ->
		{
			// After the frames rendered during the wait, the ball rests on the ground without
			// overlapping blocks, and a jump sets its upward speed to exactly JUMPSPEED.
			assertTrue(object.touchingGround);
			assertFalse(object.collides(app.terrain));
			object.jump();
			assertEquals(Config.get().JUMPSPEED, object.velocityY, 0);
			return null;
		});
	}
	
	@Test
	public void aCloneTakesThePlaceAndColourOfItsObject() throws Exception
	{
		RunningApp.onGlThread(() ->
		{
			Object plain = new Object(Object.ModelType.BOX);
			plain.setDepth(7.0f);
			assertEquals(7.0f, plain.clone().getDepth(), 0);
			
			Object painted = paint(new Object(Object.ModelType.BOX));
			assertEquals(painted.materials.get(0).get(ColorAttribute.Diffuse), painted.clone().materials.get(0).get(ColorAttribute.Diffuse));
			return null;
		});
	}
	
	/**
	 * An object straight ahead of the view, given to the shot.
	 */
	Object objectInView(int shot, Object.ModelType type)
	{
		int front = Intro.get().getFrontShot();
		Object object = paint(new Object(type));
		Vector3 direction = app.camera.direction;
		// The unclamped relative yaw, so the object lies straight along the view at depth 5 and
		// height 0.
		object.setRotation(MathUtils.atan2(direction.x, direction.z) * MathUtils.radiansToDegrees - (front % 4) * 90.0f);
		object.setDepth(5.0f);
		object.setHeight(0.0f);
		object.setFrontShot(shot);
		object.updateTranslation();
		return object;
	}
	
	@Test
	public void onlyObjectsWithinOneShotOfTheViewAreUpdatedAndDrawn() throws Exception
	{
		RunningApp.onGlThread(() ->
		{
			int front = Intro.get().getFrontShot();
			// front + 4 lies outside the one-shot range around the view and front - 1 inside it;
			// near starts 10 high so that its fall can be seen.
			Object far = objectInView(front + 4, Object.ModelType.BOX);
			Object near = paint(new Object(Object.ModelType.BOX));
			near.setFrontShot(front - 1);
			near.setDepth(5.0f);
			near.setHeight(10.0f);
			
			Pixmap empty = RunningApp.renderFrame();
			app.itemManager.addObject(far);
			app.itemManager.addObject(near);
			// The first frame only gives the fall its speed.
			RunningApp.renderFrame().dispose();
			Pixmap withFar = RunningApp.renderFrame();
			// Neither frame shows far, and its height stays exactly 0 while near's has dropped, so
			// far is skipped both in drawing and in updating.
			assertEquals("far drawn", 0, differingPixels(empty, withFar));
			assertEquals("far updated", 0.0f, far.getHeight(), 0);
			assertTrue("near not updated", near.getHeight() < 10.0f);
			
			far.setFrontShot(front);
			Pixmap drawn = RunningApp.renderFrame();
			assertTrue(differingPixels(empty, drawn) > 20);
			empty.dispose();
			withFar.dispose();
			drawn.dispose();
			return null;
		});
	}
	
	@Test
	public void objectShaderDrawsTheObjectsWhenPassed() throws Exception
	{
		RunningApp.onGlThread(() ->
		{
			ObjectShader shader = new ObjectShader();
			// render(shader, camera) runs once before the object is added, giving the baseline for
			// the lower-left 320 by 240 pixels.
			shader.init();
			app.itemManager.render(shader, app.camera);
			Pixmap empty = Pixmap.createFromFrameBuffer(0, 0, 320, 240);
			app.itemManager.addObject(objectInView(Intro.get().getFrontShot(), Object.ModelType.CYLINDER));
			app.itemManager.render(shader, app.camera);
			Pixmap drawn = Pixmap.createFromFrameBuffer(0, 0, 320, 240);
			assertTrue(differingPixels(empty, drawn) > 20);
			empty.dispose();
			drawn.dispose();
			return null;
		});
	}
	
	@Test
	public void aModelQueuedWithLoadIsAddedOnceTheProgramHasLoadedIt() throws Exception
	{
		RunningApp.onGlThread(() ->
		{
			// load only queues the model; addObject by path is called after the asset manager
			// reports it loaded, which the app's render loop brings about through
			// assetManager.update.
			app.itemManager.load("models/box.obj");
			return null;
		});
		RunningApp.waitFor(() -> CanvasLand.getAssetManager().isLoaded("models/box.obj"), 30);
		RunningApp.onGlThread(() ->
		{
			Object box = paint(app.itemManager.addObject("models/box.obj"));
			assertEquals(1.0f, box.getBounds().x, 0.001f);
			return null;
		});
	}
	
	/**
	 * An object high in the air of the front shot, walled in on every side by a box of blocks.
	 */
	Object walledIn()
	{
		int front = Intro.get().getFrontShot();
		Object object = paint(new Object(Object.ModelType.SPHERE));
		object.setFrontShot(front);
		object.setDepth(12.0f);
		object.setHeight(Config.GRID_SIZE / 2 - 5.0f);
		object.updateTranslation();
		Vector3 cell = object.getVoxelPosition().cpy();
		Grid grid = app.terrain.grids.get(front);
		// Sizes of 2 on each side fill a 5 by 5 by 5 box of kind 5 around the cell, and emptying
		// the centre leaves the object in a one-cell hole.
		grid.addVoxelCube((int) cell.x, (int) cell.y, (int) cell.z, 2, 2, 2, (byte) 5);
		grid.deleteVoxelCube((int) cell.x, (int) cell.y, (int) cell.z, 0, 0, 0);
		return object;
	}
	
	@Test
	public void movesIntoBlocksOrOutOfTheGridAreUndone() throws Exception
	{
		RunningApp.onGlThread(() ->
		{
			int front = Intro.get().getFrontShot();
			float delta = Time.getDelta();
			
			// Sideways by a cell and a half into the wall: undone, and it climbs.
			Object object = walledIn();
			// True means the move was undone: the rotation is back at 0, the object touches walls
			// and its vertical speed is set to CLIMBSPEED.
			assertTrue(object.moveRotate(app.terrain, 1.5f * 360.0f / delta));
			assertEquals(0.0f, object.getRotation(), 0);
			assertTrue(object.touchingWalls);
			assertEquals(Config.get().CLIMBSPEED, object.velocityY, 0);
			
			// Out past the grid's far side: undone.
			Object outer = paint(new Object(Object.ModelType.SPHERE));
			outer.setFrontShot(front);
			outer.setDepth(40.0f);
			outer.setHeight(Config.GRID_SIZE / 2 - 5.0f);
			outer.updateTranslation();
			assertFalse(outer.collides(app.terrain));
			// Starting clear of blocks at depth 40, the move outward is undone and the depth stays
			// 40.
			assertTrue(outer.moveDepth(app.terrain, 10.0f / delta));
			assertEquals(40.0f, outer.getDepth(), 0);
			
			// Where no grid is loaded, everything is solid.
			outer.setFrontShot(front + 50);
			// front + 50 has no loaded grid here, so collides reports true.
			assertTrue(outer.collides(app.terrain));
			
			// Clears the 5 by 5 by 5 box that walledIn built, so the edit does not stay in the
			// front shot's grid for later tests.
			app.terrain.grids.get(front).deleteVoxelCube((int) object.getVoxelPosition().x, (int) object.getVoxelPosition().y, (int) object.getVoxelPosition().z, 2, 2, 2);
			return null;
		});
	}
}
