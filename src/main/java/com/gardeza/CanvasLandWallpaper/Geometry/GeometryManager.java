/*
 * Holds a list of model instances and renders them through one ModelBatch with a TextureShader
 * that is created and initialised in the constructor. Objects come from a primitive type, a ready
 * Model or an asset file name. A file must first be queued with load, and the asset manager must
 * finish it before addObject(String) is used. Each render overload ends in render(Shader, Array,
 * camera), which sets depth and colour state, clears both buffers and then draws the list.
 */
package com.gardeza.CanvasLandWallpaper.Geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.utils.Array;
import com.gardeza.CanvasLandWallpaper.CanvasLand;
import com.gardeza.CanvasLandWallpaper.Shaders.TextureShader;
import com.gardeza.CanvasLandWallpaper.Terrain.BlockTerrain;
import com.gardeza.CanvasLandWallpaper.Util.State;

public class GeometryManager
{
	/**
	 * Object here is the Geometry Object subclass of ModelInstance, not java.lang.Object.
	 */
	public Array<Object> objects;
	protected ModelBatch modelBatch;
	protected Shader shader;
	
	public static float modelsLoaded()
	{
		return CanvasLand.getAssetManager().getProgress();
	}
	
	public GeometryManager()
	{
		this.objects = new Array<Object>();
		this.modelBatch = new ModelBatch();
		this.shader = new TextureShader();
		this.shader.init();
	}
	
	public void addObject(Object object)
	{
		objects.add(object);
	}
	
	public void removeObject(Object object)
	{
		// The identity flag removes only this exact instance, not an equal one.
		objects.removeValue(object, true);
	}
	
	public void clearObjects()
	{
		objects.clear();
	}
	
	public Object addObject(Object.ModelType prim)
	{
		Object object = new Object(prim);
		addObject(object);
		
		return object;
	}
	
	public Object addObject(Model model)
	{
		Object object = new Object(model);
		addObject(object);
		
		return object;
	}
	
	public Object addObject(String filename)
	{
		// AssetManager.get requires the model to be fully loaded; load only queues it, and
		// modelsLoaded reports the overall progress.
		Model model = CanvasLand.getAssetManager().get(filename, Model.class);
		Object object = new Object(model);
		addObject(object);
		
		return object;
	}
	
	public void load(String filename)
	{
		if(!CanvasLand.getAssetManager().isLoaded(filename, Model.class))
		{
			CanvasLand.getAssetManager().load(filename, Model.class);
			System.out.println("loading");
		}
	}
	
	public void update(PerspectiveCamera cam, BlockTerrain terrain, int frontShot)
	{
		for(int i = 0; i < objects.size; i++)
		{
			objects.get(i).update(cam, terrain);
		}
	}
	
	public void render(PerspectiveCamera camera)
	{
		render(objects, camera);
	}
	
	public void render(Array<Object> objects, PerspectiveCamera camera)
	{
		this.render(this.shader, objects, camera);
	}
	
	public void render(Shader shader, PerspectiveCamera camera)
	{
		this.render(shader, objects, camera);
	}
	
	/**
	 * Depth writes and depth testing are on and face culling is off, so both sides of every mesh
	 * are drawn.
	 */
	public static void setStates()
	{
		State.glDisable(GL20.GL_CULL_FACE);		
		State.glDepthMask(true);
		State.glClearDepthf(1.0f);
		State.glEnable(GL20.GL_DEPTH_TEST);
		
		Gdx.graphics.getGL20().glColorMask(true, true, true, true);
		Gdx.graphics.getGL20().glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	}
	
	public void render(Shader shader, Array<Object> list, PerspectiveCamera camera)
	{
		setStates();
		
		// Every render call clears colour and depth first, so a second render in the same frame
		// wipes out the first.
		Gdx.graphics.getGL20().glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		
		modelBatch.begin(camera);
		modelBatch.render(list, shader);
		modelBatch.end();
	}
	
	/**
	 * Only the batch and shader are released here; the models held by the objects are not disposed
	 * by this class.
	 */
	public void dispose()
	{
		modelBatch.dispose();
		shader.dispose();
	}
}
