package com.gardeza.CanvasLandWallpaper;

/**
 * Tuning values of the wallpaper, read through Config.get(); GRID_SIZE is fixed because the grid
 * arrays are sized by it.
 */
public class Config
{
	/** Cells along each side of a shot's grid. */
	public static final int GRID_SIZE = 32;
	
	private static Config instance;
	
	/**
	 * Created on first use and not synchronized. The fields are public and can change at run time:
	 * tests set INTRO_SPEED and GAME_NAME and put them back.
	 */
	public static Config get()
	{
		if(instance == null)
			instance = new Config();
		
		return instance;
	}
	
	/** Folder name under CraftField/ in the external storage where edited grids are kept. */
	public String GAME_NAME = "CanvasLand";
	public boolean ENABLE_ERROR_HANDLER = false;
	
	/** Shots kept loaded behind the front shot. */
	public int BUFFER_SIZE_READING = 3;
	/** Turning speed of the intro in degrees per second. */
	public float INTRO_SPEED = 4.0f;
	/** Vertical field of view of the view camera in degrees. */
	public float FIELD_OF_VIEW = 67.0f;
	/**
	 * Near and far planes of the view camera; FAR 100 spans more than three grids of 32 cells.
	 */
	public float NEAR = 0.1f;
	public float FAR = 100.0f;
	
	/** Size in pixels of one rendered skybox face. */
	public int SAVE_WIDTH = 512;
	public int SAVE_HEIGHT = 512;
	
	/** Distance of a grid's corner from the camera along the shot's middle. */
	public float TERRAIN_OFFSET = 0.0f;
	public double TERRAIN_NOISEX = 0.8;
	public double TERRAIN_NOISEZ = 0.08;
	public double TERRAIN2_NOISEX = 1.5;
	public double TERRAIN2_NOISEZ = 0.1;
	/** Height added per cell of distance from the camera, so the land rises toward the horizon. */
	public double DEPTH_NOISE = 2.5;
	
	/** Tiles along each side of the block texture sheet. */
	public int UVSLICES = 16;
	/** Floats of one face: 6 vertices of 6 floats. */
	public int SIDE_SIZE = 36;
	/** Vertices a grid's mesh can hold; generated shots use up to about 11000. */
	public int MAX_VERTEX_SIZE = 6 * 4096;
	
	/** Shade of a corner that touches a neighbouring block. */
	public float SHADE = 0.55f;
	/**
	 * Brightness factors by face, with the bottom darkest at 0.65.
	 */
	public float SHADE_VALUE_DEFAULT = 1.0f;
	public float SHADE_VALUE_SIDE = 0.8f;
	public float SHADE_VALUE_BOTTOM = 0.65f;
	
	/** Degrees an object rolls per unit it moves: 360 over the circumference of a unit ball. */
	public float ROTATION_SPEED = 114.6f;
	/**
	 * Upward speeds given to velocityY: CLIMBSPEED when an object is stopped by a wall, JUMPSPEED
	 * on jump.
	 */
	public float CLIMBSPEED = 6.0f;
	public float JUMPSPEED = 12.0f;
	/** Bounce speed at which the step sound plays at full volume. */
	public float JUMP_SOUND = 20.0f;
}
