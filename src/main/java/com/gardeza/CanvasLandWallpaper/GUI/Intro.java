/*
 * Runs an automatic camera turn around the skybox, one shot per 90 degrees. The singleton starts
 * on a random shot, and init must run before update because it supplies the camera and blitter and
 * then calls start. start loads every shot in the reading buffer synchronously. After that, update
 * turns the camera and slides the buffer one shot at a time as shots are left behind.
 */
package com.gardeza.CanvasLandWallpaper.GUI;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.gardeza.CanvasLandWallpaper.Config;
import com.gardeza.CanvasLandWallpaper.Geometry.Orientation;
import com.gardeza.CanvasLandWallpaper.SkyBox.JobManager;
import com.gardeza.CanvasLandWallpaper.SkyBox.SkyBoxBlit;
import com.gardeza.CanvasLandWallpaper.Time;

public class Intro implements Orientation
{
	private static Intro instance;
	
	public static Intro get()
	{
		if(instance == null)
			instance = new Intro(MathUtils.random.nextInt());
		
		return instance;
	}
	
	/**
	 * Rotation sweeps from +45 down to -45 within one shot, so each shot covers 90 degrees.
	 */
	private float rotation = 45.0f;
	private int frontShot;
	private int oldFrontShot;
	
	private PerspectiveCamera camera;
	private SkyBoxBlit skyboxBlit;
	
	/**
	 * Both counters start equal, so the first update sees no shot change.
	 */
	public Intro(int initialFrontShot)
	{
		this.frontShot = initialFrontShot;
		this.oldFrontShot = frontShot;
	}
	
	public static void init(PerspectiveCamera camera, SkyBoxBlit skyboxBlit)
	{
		Intro.get().camera = camera;
		Intro.get().skyboxBlit = skyboxBlit;
		
		Intro.get().start();
	}

	@Override
	public int getFrontShot()
	{
		return frontShot;
	}
	
	public void start()
	{
		camera.direction.set(0.0f, 0.0f, 1.0f);
		camera.up.set(0.0f, 1.0f, 0.0f);
		camera.update();
		
		JobManager.get().clearAll();
		// Offsets run from -BUFFER_SIZE_READING to +1; with a buffer of 3 and front shot 10 this
		// loads shots 7 to 11, and finishAllJobs waits for them before the front shot is shown.
		for(int offset = -Config.get().BUFFER_SIZE_READING; offset <= 1; offset++)
		{
			int shot = getFrontShot() + offset;
			skyboxBlit.addJobsForLoadingShot(shot);
			System.out.println(shot);
		}
		JobManager.get().finishAllJobs();
		skyboxBlit.transferShotInVision(getFrontShot());
	}
	
	public void update()
	{
		rotation -= Config.get().INTRO_SPEED * Time.getDelta();
		
		if(rotation < -45.0f)
		{
			frontShot -= 1;
			rotation += 90.0f;
		}
		
		int diff = frontShot - oldFrontShot;
		if(diff > Config.get().BUFFER_SIZE_READING)
			diff -= Integer.MAX_VALUE;
		else if(diff < -Config.get().BUFFER_SIZE_READING)
			diff -= Integer.MIN_VALUE;
		
		// Only one shot is released and queued per call, so if frontShot jumps several shots the
		// buffer catches up over several frames.
		if(diff < 0)
		{
			skyboxBlit.removeShot(oldFrontShot + 1);
			skyboxBlit.addJobsForLoadingShot(oldFrontShot - 1 - Config.get().BUFFER_SIZE_READING);
			System.out.println(oldFrontShot);
			oldFrontShot--;
		}
		
		// Java's % keeps the sign, so frontShot -5 gives -1 and -90 degrees, which is the same
		// heading as 270.
		float absRot = rotation + ((frontShot % 4) * 90.0f);
		camera.direction.set(0.0f, 0.0f, 1.0f);
		camera.rotate(Vector3.Y, absRot);
		camera.update(false);
	}
}
