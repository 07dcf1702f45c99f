/*
 * A model instance placed in cylindrical coordinates around the vertical axis. Its position is
 * given by rotation, an angle kept within [-45, 45) inside one shot; frontShot, the 90-degree
 * quadrant; depth, the radius; and height. Each move method changes one coordinate and rebuilds
 * the transform with updateTranslation. It then checks the voxel under the object against that
 * shot's terrain grid and rolls the move back on a hit or when the object leaves the grid. update
 * applies gravity and bounce and squashes or stretches the scale with vertical speed.
 */
package com.gardeza.CanvasLandWallpaper.Geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.gardeza.CanvasLandWallpaper.Config;
import com.gardeza.CanvasLandWallpaper.Terrain.BlockTerrain;
import com.gardeza.CanvasLandWallpaper.Terrain.Grid;
import com.gardeza.CanvasLandWallpaper.Time;

public class Object extends ModelInstance
{
	public static enum ModelType
	{
		SPHERE, BOX, CONE, CYLINDER
	};
	
	/**
	 * initModels must fill this before the ModelType constructor is used; the order in which it
	 * adds models matches the enum ordinals SPHERE, BOX, CONE, CYLINDER.
	 */
	protected static Array<Model> models = new Array<Model>();
	protected static ModelBuilder modelBuilder = new ModelBuilder();
	
	/**  Deklariert das sich zu rotierende im aktuellen Zeitschritt */
	public float rotation = 0f;
	/** Normale richtung, verschiebt das Mitte des Blattes nach hinten so dass es sich sin/cos ausrichtet */
	protected float depth                = 0f;
	/** Höhe des BlockControllerObjekts */
	protected float height               = 0f;
	
	protected Vector3 scale = new Vector3(1, 1, 1);
	
	private float localRotation = 0;
	private float localRoll = 0;
	
	private ColorAttribute diffuse;
	private ColorAttribute specular;
	private TextureAttribute textureAttr;
	
	protected boolean touchingWalls = false;
	protected float velocityY = 0.0f;
	protected float mass = 1.0f;
	protected boolean touchingGround = false;
	protected boolean touchingCeiling = false;
	
	/**
	 * The sound is created when the class loads, so Gdx.audio must already exist when Object is
	 * first used.
	 */
	static Sound jumpSound = Gdx.audio.newSound(Gdx.files.internal("sounds/foot.mp3"));
	
	/**
	 * Holds the last position computed by updateTranslation; updateLocalRotation reads it, so it
	 * must run after a translation update.
	 */
	Vector3 tmp = new Vector3();
	Vector3 lastRollPosition = new Vector3();
	Vector2 heading = new Vector2();
	Vector2 lastHeadingPosition = new Vector2();
	boolean climbing = false;
	
	public int frontShot = 0;
	Vector3 voxelPosition = new Vector3();
	private BoundingBox bounds = new BoundingBox();
	
	public Object(Model model)
	{
		super(model);
		
		// Bounds are taken once from the untransformed model; getBounds applies the current scale
		// on each call.
		this.calculateBoundingBox(bounds);
	}
		
	/**
	 * Rotation, depth, height and colours are copied, but frontShot, scale and texture are not, so
	 * the clone starts on shot 0 with unit scale.
	 */
	private Object(Object copy)
	{
		this(copy.model);
		
		this.rotation = copy.getRotation();
		this.depth = copy.getDepth();
		this.height = copy.getHeight();
		
		if(copy.diffuse != null)
			this.setAttribute(copy.diffuse);
		if(copy.specular != null)
			this.setAttribute(copy.specular);
		
		this.updateTranslation();
	}
	
	public Object(ModelType prim)
	{
		this(models.get(prim.ordinal()));
	}
	
	public static void initModels()
	{
		models.clear();
		
		Model sphereMesh = modelBuilder.createSphere(1.0f, 1.0f, 1.0f, 10, 10, 
				new Material(), 
				Usage.Position | Usage.Normal | Usage.TextureCoordinates);
		models.add(sphereMesh);
		
		Model boxMesh = modelBuilder.createBox(1.0f, 1.0f, 1.0f, 
				new Material(), 
				Usage.Position | Usage.Normal | Usage.TextureCoordinates);
		models.add(boxMesh);
		
		Model coneMesh = modelBuilder.createCone(1.0f, 1.0f, 1.0f, 10, 
				new Material(), 
				Usage.Position | Usage.Normal | Usage.TextureCoordinates);
		models.add(coneMesh);
		
		Model cylinderMesh = modelBuilder.createCylinder(1.0f, 1.0f, 1.0f, 10, 
				new Material(), 
				Usage.Position | Usage.Normal | Usage.TextureCoordinates);
		models.add(cylinderMesh);
	}
	
	public void shallowCopy(Object copy)
	{
		this.rotation = copy.getRotation();
		this.depth = copy.getDepth();
		this.height = copy.getHeight();
		
		// Only the first material and the full transform are copied; the scale vector and
		// frontShot stay as they were.
		this.materials.get(0).set(copy.materials.get(0));
		this.transform.set(copy.transform);
	}
	
	public void setDiffuse(float r, float g, float b)
	{
        diffuse = ColorAttribute.createDiffuse(r, g, b, 0);
		
		for(int i = 0; i < this.materials.size; i++)
			this.materials.get(i).set(diffuse);
	}
	
	public void setSpecular(float r, float g, float b)
	{
        specular = ColorAttribute.createSpecular(r, g, b, 0);
		
		for(int i = 0; i < this.materials.size; i++)
			this.materials.get(i).set(specular);
	}

	public void setTexture(Texture tex)
	{
        textureAttr = new TextureAttribute(TextureAttribute.Diffuse, tex);
		
		for(int i = 0; i < this.materials.size; i++)
			this.materials.get(i).set(textureAttr);
	}
	
	public Vector3 getBounds()
	{
		// The dimensions multiplied by scale.
		return bounds.getDimensions(new Vector3()).scl(scale);
	}

	public void setAttribute(Attribute attribute)
	{
		this.materials.get(0).set(attribute);
	}

	public void setScale(Vector3 scale)
	{
		this.scale = scale;
	}
	
	@Override
	public Object clone()
	{
		return new Object(this);
	}
	
	public void updateTranslation()
	{
		// For example, rotation 30, frontShot 5 and depth 2 give an angle of 30 + 90 = 120
		// degrees, so x ≈ 1.73 and z = -1.
		float x = MathUtils.sinDeg(rotation + ((frontShot % 4) * 90.0f)) * depth;
		float z = MathUtils.cosDeg(rotation + ((frontShot % 4) * 90.0f)) * depth;
		
		tmp.set(x, height, z);
		
		// The object rolls only when it moves horizontally or its height changes by more than 0.1.
		// The roll is the distance covered times ROTATION_SPEED. Because the reference point moves
		// only here, small vertical changes build up until they pass the threshold.
		if(tmp.x != lastRollPosition.x || tmp.z != lastRollPosition.z || tmp.y < lastRollPosition.y - 0.1f || tmp.y > lastRollPosition.y + 0.1f)
		{
			float roll = tmp.dst(lastRollPosition) * Config.get().ROTATION_SPEED;
			
			localRoll += roll;
			localRoll %= 360.0f;
			
			lastRollPosition.set(tmp);
		}
		
		// Translate, then scale, then yaw and roll, so both rotations act in the model's own space
		// around its centre.
		transform.idt();
		transform.translate(tmp);
		transform.scl(scale);
		transform.rotate(Vector3.Y, localRotation);
		transform.rotate(Vector3.Z, localRoll);
	}
	
	public void updateLocalRotation()
	{
		// The heading is smoothed: it keeps 95% of itself and adds 5% of the displacement since
		// the last heading point. The angle is taken only while both components are non-zero, and
		// the reference point moves only then.
		heading.scl(0.95f);
		heading.add((lastHeadingPosition.x - tmp.x) * 0.05f, (tmp.z - lastHeadingPosition.y) * 0.05f);
		
		if(heading.x != 0 && heading.y != 0)
		{
			localRotation = heading.angle();
			
			lastHeadingPosition.set(tmp.x, tmp.z);
		}
	}
	
	public void update(PerspectiveCamera cam, BlockTerrain terrain)
	{
		// Clearing the climb flag at the start lets at most one climb boost happen per update
		// cycle.
		this.resetClimbing();
		
		touchingGround = false;
		touchingCeiling = false;
		
		if(moveHeight(terrain, velocityY))
		{
			if(velocityY < 0)
				touchingGround = true;
			else
				touchingCeiling = true;
			
			// A bounce reverses and damps the speed: falling at -10 and hitting ground gives +6.
			// The sound plays only above 1, at volume min(6 / JUMP_SOUND, 0.6).
			velocityY = -velocityY;
			velocityY *= 0.6f;
			
			if(velocityY > 1)
			{
				jumpSound.play(Math.min(velocityY / Config.get().JUMP_SOUND, 0.6f));
			}
		}
		
		
		// Gravity is applied only when a probe slightly below is free. It subtracts mass once per
		// update and is not scaled by the frame time.
		if(!testHeight(terrain, -0.1f))
		{
			velocityY -= mass;
		}
		
		if(collides(terrain))
		{
			// An object stuck inside a block is pushed up by 4.5 times the frame time per update,
			// without checking for collisions.
			forceMoveHeight(4.5f);
		}
		
		// Falling at -20 widens x and z to 1.5 with y kept at 1; rising at 20 stretches y to 1.5.
		if(velocityY < 0)
		{
			scale.y = 1;
			scale.x = scale.z = -velocityY / 40.0f + 1.0f;
		}
		else
		{
			scale.y = velocityY / 40.0f + 1.0f;
			scale.x = scale.z = 1.0f;
		}

	}
	
	public void climb()
	{
		if(!climbing)
		{
			velocityY = mass * Config.get().CLIMBSPEED;
			climbing = true;
		}
	}
	
	public void jump()
	{
		// touchingGround comes from the last bounce in update, so a jump works only right after
		// the object has landed.
		if(touchingGround)
		{
			velocityY = mass * Config.get().JUMPSPEED;
			updateTranslation();
			jumpSound.play();
		}
	}
	
	public void resetClimbing()
	{
		climbing = false;
	}
	
	public void resetVelocityY()
	{
		velocityY = 0.0f;
	}
	
	public void scale(Vector3 size)
	{
		transform.scl(size);
	}
	
	public void rotate(Vector3 axis, float degree)
	{
		transform.rotate(axis, degree);
	}
	
	/**
	 * Gibt die aktuelle Rotation zurück
	 */
	public float getRotation()
	{
		return rotation;
	}	
	
	/**
	 * Setzt die neue Rotation
	 * @param rotation Rotation
	 */
	public void setRotation(float rotation)
	{
		this.rotation = rotation;
	}
	
	/**
	 * Rotiert das Objekt auf Basis einer Rotationsgeschwindigkeit
	 * @param rot Rotation
	 */
	public boolean moveRotate(BlockTerrain terrain, float rot)
	{
		// Kreisumfang (U) = 2 * PI * Radius (r);
		float f = rot / (2 * MathUtils.PI * this.depth);
		
		float oldRotation = rotation;
		int oldShot = frontShot;
		
		rotation += Time.getDelta() * f;
		
		// The wrap keeps the absolute angle: rotation 47 becomes -43 on the next shot, and 47 +
		// 90k equals -43 + 90(k+1).
		if(rotation >= 45)
		{
			frontShot++;
			rotation -= 90;
		}
		else if(rotation < -45)
		{
			frontShot--;
			rotation += 90;
		}
		
		updateTranslation();
		
		// Moving into a block reverts the step and calls climb, which gives an upward velocity so
		// the object can get over the obstacle. Leaving the grid also reverts the step, but here
		// it returns false.
		if(collides(terrain))
		{
			rotation = oldRotation;
			frontShot = oldShot;
			updateTranslation();
			this.climb();
			
			touchingWalls = true;
			return true;
		}
		else if(outOfBounds())
		{
			rotation = oldRotation;
			frontShot = oldShot;
			updateTranslation();
		}
		else
		{
			updateLocalRotation();
			touchingWalls = false;
		}
		
		return false;
	}
	
	public float getDepth()
	{
		return depth;
	}
	
	public void setDepth(float depth)
	{
		this.depth = depth;
	}
	
	public boolean moveDepth(BlockTerrain terrain, float dep)
	{
		float old = depth;
		
		depth += Time.getDelta() * dep;
		
		// The radius never drops below 1.
		if(depth < 1.0f )
		{
			depth = 1;
		}
		
		updateTranslation();
		
		// Unlike moveRotate, this returns true for both a block hit and leaving the grid.
		if(collides(terrain))
		{
			depth = old;
			updateTranslation();
			
			this.climb();
			touchingWalls = true;
			return true;
		}
		else if(outOfBounds())
		{
			depth = old;
			updateTranslation();
			
			return true;
		}
		else
		{
			updateLocalRotation();
			touchingWalls = false;
		}
		
		return false;
	}
	
	public float getHeight()
	{
		return height;
	}
	
	public void setHeight(float height)
	{
		this.height = height;
	}
	
	/**
	 * update uses the true result, for a block or the grid edge, to trigger a bounce.
	 */
	public boolean moveHeight(BlockTerrain terrain, float he)
	{
		float old = height;
		
		height += Time.getDelta() * he;
		
		updateTranslation();
		
		if(collides(terrain) || outOfBounds())
		{
			height = old;
			updateTranslation();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * The height is changed only to probe the voxel and is then restored, together with the
	 * transform; only blocks are checked, not the grid bounds.
	 */
	public boolean testHeight(BlockTerrain terrain, float he)
	{
		float old = height;
		
		height += Time.getDelta() * he;
		
		updateTranslation();
		
		boolean result = collides(terrain);
		
		height = old;
		updateTranslation();
		
		return result;
	}
	
	/**
	 * The transform is not rebuilt here; the next updateTranslation picks up the new height.
	 */
	public void forceMoveHeight(float he)
	{
		height += Time.getDelta() * he;
	}
	
	public int getFrontShot()
	{
		return frontShot;
	}
	
	public void setFrontShot(int frontShot)
	{
		this.frontShot = frontShot;
	}
	
	public Vector3 getVoxelPosition()
	{
		// The world translation is turned back by the quadrant angle plus 45 degrees into the
		// shot's grid frame. It is then shifted by TERRAIN_OFFSET horizontally and by half the
		// grid size vertically, and floored to voxel indices.
		voxelPosition.set(0, 0, 0);
		this.transform.getTranslation(voxelPosition);
		voxelPosition.rotate(-(frontShot % 4) * 90.0f + 45.0f, 0, 1, 0);
		
		voxelPosition.set(MathUtils.floor(voxelPosition.x - Config.get().TERRAIN_OFFSET), 
				MathUtils.floor(voxelPosition.y + 0.5f) + (Config.GRID_SIZE / 2), 
				MathUtils.floor(voxelPosition.z - Config.get().TERRAIN_OFFSET));
		
		return voxelPosition;
	}
	
	public boolean outOfBounds()
	{
		Vector3 pos = getVoxelPosition();
		
		if((int)pos.x >= Config.GRID_SIZE || (int)pos.z >= Config.GRID_SIZE || (int)pos.y < 0)
			return true;
		
		return false;
	}
	
	public boolean collides(BlockTerrain terrain)
	{
		Vector3 pos = getVoxelPosition();
		
		// Each shot has its own grid, looked up by frontShot.
		Grid grid = terrain.grids.get(frontShot);
		
		// a missing grid counts as solid; -128 marks an empty voxel
		if(grid == null)
			return true;
		
		if(grid.get((int)pos.x, (int)pos.y, (int)pos.z) != -128)
			return true;
		
		return false;
	}
}
