/*
 * Drives the shared app's streaming of shots. It speeds the intro's turn across one shot boundary
 * and checks which terrain grids and face textures are dropped and loaded, drops a shot before its
 * queued jobs run, and empties JobManager's queue through both clearAll and workTime.
 */
package com.gardeza.CanvasLandWallpaper;

import com.gardeza.CanvasLandWallpaper.GUI.Intro;
import com.gardeza.CanvasLandWallpaper.SkyBox.Job;
import com.gardeza.CanvasLandWallpaper.SkyBox.JobManager;
import com.gardeza.CanvasLandWallpaper.SkyBox.SkyBoxBlit;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StreamingTest
{
	@Test
	public void passingAShotBoundaryDropsTheShotAheadAndLoadsOneBehind() throws Exception
	{
		final CanvasLand app = RunningApp.get();
		final int buffer = Config.get().BUFFER_SIZE_READING;
		final int front = RunningApp.onGlThread(() -> Intro.get().getFrontShot());
		// This is the shot that enters the loaded range when the front moves from front to front -
		// 1; with front 0 and a buffer of 2, it is -3.
		final int behind = front - 1 - buffer;
		RunningApp.onGlThread(() ->
		{
			assertTrue(app.terrain.grids.containsKey(front + 1));
			assertFalse(app.skyboxBlit.terrainTexturesBuffer.containsKey(behind));
			// A high speed reaches the boundary within a few frames; the condition below sets it
			// back to 0 on the first frame past it, so the front moves by only one shot.
			Config.get().INTRO_SPEED = 3000.0f;
			return null;
		});
		// Stops the turn on the first frame past the boundary.
		RunningApp.waitFor(() ->
		{
			boolean passed = Intro.get().getFrontShot() != front;
			if(passed)
				Config.get().INTRO_SPEED = 0.0f;
			return passed;
		}, 60);
		// The asserts below need the loading of behind and the dropping of front + 1 finished, so
		// this waits until no job is queued.
		RunningApp.waitFor(() -> JobManager.get().size() == 0, 60);
		
		RunningApp.onGlThread(() ->
		{
			assertEquals(front - 1, Intro.get().getFrontShot());
			assertNull(app.terrain.grids.get(front + 1));
			assertFalse(app.skyboxBlit.terrainTexturesBuffer.containsKey(front + 1));
			
			assertTrue(app.terrain.isPrepared(behind));
			// needsTransfer keys put the shot above four low bits that hold the face ordinal: shot
			// -3 with face 2 gives -48 + 2 = -46.
			for(SkyBoxBlit.Face face : SkyBoxBlit.Face.values())
			{
				assertNotNull(app.skyboxBlit.terrainTexturesBuffer.get(behind)[face.ordinal()]);
				// Set once the face has been rendered, until it is shown.
				assertTrue(face.name(), app.skyboxBlit.needsTransfer.contains((((long) behind) << 4) + face.ordinal()));
			}
			// Turned by one shot, the side behind the view is shown too.
			for(int slot = 0; slot < 6; slot++)
				assertNotNull("slot " + slot, app.skybox.getCubemapTextures(slot));
			return null;
		});
	}
	
	@Test
	public void aShotDroppedBeforeItsJobsRanIsNeitherGeneratedNorRendered() throws Exception
	{
		final CanvasLand app = RunningApp.get();
		RunningApp.onGlThread(() ->
		{
			int shot = 500000;
			app.skyboxBlit.addJobsForLoadingShot(shot);
			// Removed before finishAllJobs runs the queued jobs, which must then skip the shot.
			app.skyboxBlit.removeShot(shot);
			JobManager.get().finishAllJobs();
			
			assertFalse(app.terrain.grids.containsKey(shot));
			for(SkyBoxBlit.Face face : SkyBoxBlit.Face.values())
				assertFalse(app.skyboxBlit.needsTransfer.contains((((long) shot) << 4) + face.ordinal()));
			return null;
		});
	}
	
	/** Queues jobs that are done as soon as they run. */
	static void queue(JobManager jobs, int count)
	{
		for(int i = 0; i < count; i++)
		{
			Job job = jobs.obtain();
			job.init(null, 0, SkyBoxBlit.Face.FORWARD, null, SkyBoxBlit.JobType.SAVE);
			jobs.add(job);
		}
	}
	
	@Test
	public void everyQueuedJobIsRunOrClearedInOnePass() throws Exception
	{
		RunningApp.get();
		RunningApp.onGlThread(() ->
		{
			JobManager jobs = JobManager.get();
			queue(jobs, 4);
			// Read after queueing, so clearAll must return exactly the four queued jobs to the
			// pool.
			int free = jobs.jobPool.getFree();
			jobs.clearAll();
			assertEquals(0, jobs.size());
			assertEquals(free + 4, jobs.jobPool.getFree());
			
			queue(jobs, 4);
			// The large budget lets all four queued jobs run within this one call.
			jobs.workTime(60000);
			assertEquals(0, jobs.size());
			return null;
		});
	}
}
