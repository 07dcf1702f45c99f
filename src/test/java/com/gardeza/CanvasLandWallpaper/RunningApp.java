package com.gardeza.CanvasLandWallpaper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts CanvasLand once per test run in a real LWJGL3 window (under Xvfb where there
 * is no display) and runs test code on its thread between frames.
 */
public class RunningApp
{
	private static CanvasLand app;
	
	/**
	 * Synchronized so callers racing on the first call start only one app.
	 */
	public static synchronized CanvasLand get() throws InterruptedException
	{
		if(app == null)
		{
			final CountDownLatch created = new CountDownLatch(1);
			// Signals only after create has finished, so no test touches the app half built.
			final CanvasLand canvasLand = new CanvasLand()
			{
				@Override
				public void create()
				{
					super.create();
					created.countDown();
				}
			};
			// The Lwjgl3Application constructor runs the main loop and returns only when the app
			// exits, so it needs its own thread.
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
					config.setWindowedMode(320, 240);
					new Lwjgl3Application(canvasLand, config);
				}
			});
			// Daemon, so the test JVM can exit with the window still open.
			thread.setDaemon(true);
			thread.start();
			if(!created.await(120, TimeUnit.SECONDS))
				throw new IllegalStateException("CanvasLand did not start");
			// Set only after create finished; after a timeout it stays null and the next call
			// starts another app.
			app = canvasLand;
		}
		return app;
	}
	
	/**
	 * Runs the task on the GL thread before a coming frame and waits for it. A failure in the task
	 * comes back wrapped in an ExecutionException. Called from the GL thread itself, it can only
	 * time out.
	 */
	public static <T> T onGlThread(Callable<T> task) throws Exception
	{
		FutureTask<T> future = new FutureTask<T>(task);
		Gdx.app.postRunnable(future);
		return future.get(120, TimeUnit.SECONDS);
	}
	
	/**
	 * Polls the condition on the GL thread once a frame until it holds.
	 */
	public static void waitFor(Callable<Boolean> condition, long seconds) throws Exception
	{
		long end = System.currentTimeMillis() + seconds * 1000;
		// The condition is checked at least once, even with zero seconds.
		while(!onGlThread(condition))
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(15);
		}
	}
	
	/**
	 * Draws one frame of the program and reads it back.
	 */
	public static Pixmap renderFrame()
	{
		// Must run on the GL thread. It reads the back buffer just drawn, before any swap.
		app.render();
		return Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
	}
	
	public static Pixmap read(Texture texture)
	{
		FrameBuffer fbo = new FrameBuffer(Pixmap.Format.RGBA8888, texture.getWidth(), texture.getHeight(), false);
		fbo.begin();
		// Attached after begin binds the buffer, so the read returns the given texture rather than
		// the buffer's own.
		Gdx.gl.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, texture.getTextureObjectHandle(), 0);
		Pixmap pixmap = Pixmap.createFromFrameBuffer(0, 0, texture.getWidth(), texture.getHeight());
		fbo.end();
		fbo.dispose();
		return pixmap;
	}
}
