/*
 * Limits drawing and updating to objects whose shot lies within one of the orientation's current
 * front shot, so only the shot in view and its neighbours take part. render does nothing, not even
 * clearing the buffers, until setOrientation has been called. update has no such guard and needs
 * the orientation to be set first.
 */
package com.gardeza.CanvasLandWallpaper.Geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.utils.Array;
import com.gardeza.CanvasLandWallpaper.Terrain.BlockTerrain;

public class ItemManager extends GeometryManager
{
	private Orientation orientation;
	
	public void setOrientation(Orientation orientation)
	{
		this.orientation = orientation;
	}
	
	@Override
	public void render(Shader shader, Array<Object> list, PerspectiveCamera camera)
	{
		if(orientation != null)
		{
			setStates();
			
			Gdx.graphics.getGL20().glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
			
			modelBatch.begin(camera);
			
			for(Object object : list)
			{
				// With front shot 10, only objects on shots 9, 10 and 11 are drawn.
				if(object.getFrontShot() == orientation.getFrontShot() - 1 || 
					object.getFrontShot() == orientation.getFrontShot() ||  
					object.getFrontShot() == orientation.getFrontShot() + 1)
				{
					modelBatch.render(object, shader);
				}
			}
			
			modelBatch.end();
		}
	}
	
	@Override
	public void update(PerspectiveCamera cam, BlockTerrain terrain, int frontShot)
	{
		// This uses the same three-shot window as render, so objects outside it stay frozen until
		// the view comes back to them.
		for(Object object : objects)
		{
			if(object.getFrontShot() == orientation.getFrontShot() - 1 || 
				object.getFrontShot() == orientation.getFrontShot() ||  
				object.getFrontShot() == orientation.getFrontShot() + 1)
			{
				object.update(cam, terrain);
			}
		}
	}
}
