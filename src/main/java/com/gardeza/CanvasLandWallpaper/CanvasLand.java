/*
 * Builds the wallpaper's parts in create, where their order matters: the block manager is made
 * over the terrain, and the skybox blit over the skybox and block manager. Intro is set up from
 * the camera and blit before the item manager takes its orientation from Intro.get(). Each render
 * call first loads assets in steps, advances the intro and works one batch of skybox jobs. It then
 * transfers the front shot's skybox faces and updates and draws the objects before the skybox, so
 * they end up in front. The asset manager is held statically and is null until create runs.
 */
package com.gardeza.CanvasLandWallpaper;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.gardeza.CanvasLandWallpaper.GUI.Intro;
import com.gardeza.CanvasLandWallpaper.Geometry.ItemManager;
import com.gardeza.CanvasLandWallpaper.Geometry.Object;
import com.gardeza.CanvasLandWallpaper.SkyBox.JobManager;
import com.gardeza.CanvasLandWallpaper.SkyBox.SkyBox;
import com.gardeza.CanvasLandWallpaper.SkyBox.SkyBoxBlit;
import com.gardeza.CanvasLandWallpaper.Terrain.BlockManager;
import com.gardeza.CanvasLandWallpaper.Terrain.BlockTerrain;
import com.gardeza.CanvasLandWallpaper.Terrain.Grid;

/**
 * The wallpaper: joins terrain, skybox and intro, streams shots as the view turns and draws the
 * objects in front of the skybox.
 */
public class CanvasLand implements ApplicationListener
{
	private static AssetManager assetManager;
	
	public static AssetManager getAssetManager()
	{
		return assetManager;
	}
	
	public BlockTerrain terrain;
	public BlockManager blockManager;
	public SkyBox skybox;
	public SkyBoxBlit skyboxBlit;
	public ItemManager itemManager;
	public PerspectiveCamera camera;
	
	@Override
	public void create()
	{
		// The block shaders leave some of the uniforms that BlockManager sets unused.
		ShaderProgram.pedantic = false;
		// Made first and reached through getAssetManager, for example by code that waits for a
		// queued model to load.
		assetManager = new AssetManager();
		
		terrain = new BlockTerrain();
		blockManager = new BlockManager(terrain);
		skybox = new SkyBox();
		skyboxBlit = new SkyBoxBlit(skybox, blockManager);
		
		camera = new PerspectiveCamera(Config.get().FIELD_OF_VIEW, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera.near = Config.get().NEAR;
		camera.far = Config.get().FAR;
		camera.position.set(0.0f, 0.0f, 0.0f);
		Intro.init(camera, skyboxBlit);
		
		Object.initModels();
		itemManager = new ItemManager();
		itemManager.setOrientation(Intro.get());
		Grid.attachItemManager(itemManager);
	}
	
	@Override
	public void render()
	{
		assetManager.update();
		Intro.get().update();
		
		JobManager.get().workBatch();
		skyboxBlit.transferShotInVision(Intro.get().getFrontShot());
		
		itemManager.update(camera, terrain, Intro.get().getFrontShot());
		itemManager.render(camera);
		// Drawn last: it keeps depth writes off and tests with LEQUAL, so it shows only where the
		// objects left the depth buffer at its far value.
		skybox.render(camera);
	}
	
	@Override
	public void resize(int width, int height)
	{
		// Only the viewport changes; the field of view set in create stays, and update recomputes
		// the matrices for the new size.
		camera.viewportWidth = width;
		camera.viewportHeight = height;
		camera.update();
	}
	
	@Override
	public void pause()
	{
	}
	
	@Override
	public void resume()
	{
	}
	
	@Override
	public void dispose()
	{
		itemManager.dispose();
		skyboxBlit.dispose();
		skybox.dispose();
		blockManager.dispose();
		assetManager.dispose();
	}
}
