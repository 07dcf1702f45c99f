/*
 * Samples ImprovedNoise at a fixed third coordinate and FastNoise with a fixed third argument over
 * a 400 by 100 grid. For each point it checks that the value is in range and that a second
 * identical call returns the identical value, then checks that the extremes over the whole grid
 * lie far apart.
 */
package com.gardeza.CanvasLandWallpaper;

import com.gardeza.CanvasLandWallpaper.Util.FastNoise;
import com.gardeza.CanvasLandWallpaper.Util.ImprovedNoise;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NoiseTest
{
	/**
	 * Both noises stay in the ranges that fillGrid scales them by, repeat themselves and vary.
	 */
	@Test
	public void noisesStayInRangeRepeatAndVary()
	{
		// Each minimum starts at its range's top and each maximum at its bottom, so the first
		// sample replaces both.
		double improvedMin = 1, improvedMax = -1;
		int fastMin = 255, fastMax = 0;
		for(int i = -200; i < 200; i++)
		{
			for(int j = -50; j < 50; j++)
			{
				double x = i * 0.173, y = j * 0.291;
				double improved = ImprovedNoise.noise(x, y, 0.37);
				int fast = FastNoise.noise(x, y, 4);
				assertTrue(improved >= -1 && improved <= 1);
				assertTrue(fast >= 0 && fast <= 255);
				assertEquals(improved, ImprovedNoise.noise(x, y, 0.37), 0);
				assertEquals(fast, FastNoise.noise(x, y, 4));
				improvedMin = Math.min(improvedMin, improved);
				improvedMax = Math.max(improvedMax, improved);
				fastMin = Math.min(fastMin, fast);
				fastMax = Math.max(fastMax, fast);
			}
		}
		assertTrue(improvedMin < -0.4 && improvedMax > 0.4);
		assertTrue(fastMin < 80 && fastMax > 175);
	}
}
