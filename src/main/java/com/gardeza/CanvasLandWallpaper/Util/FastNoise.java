/*
 * Maps a 2-D point to an int from 0 to 255 by blending hashed lattice values across its cell and
 * summing octaves, the same input always giving the same output.
 */
package com.gardeza.CanvasLandWallpaper.Util;

/**
 * Deterministic 2-D value noise: hashed lattice values blended smoothly, summed over octaves of
 * doubling frequency and halving weight, returned as 0 to 255.
 */
public class FastNoise {
    public static int noise(double x, double y, int octaves) {
        double sum = 0, weights = 0, weight = 1;
        for (int octave = 0; octave < octaves; octave++) {
            sum += weight * value(x, y);
            weights += weight;
            weight *= 0.5;
            x *= 2;
            y *= 2;
        }
        // Dividing by the summed weights keeps the result in 0 to 255: with 2 octaves the weights
        // are 1 + 0.5 = 1.5; with 0 octaves, 0/0 is NaN and the int cast gives 0.
        return (int) (sum / weights * 255);
    }

    private static double value(double x, double y) {
        int cellX = (int) Math.floor(x), cellY = (int) Math.floor(y);
        double fx = smooth(x - cellX), fy = smooth(y - cellY);
        double bottom = hash(cellX, cellY) + fx * (hash(cellX + 1, cellY) - hash(cellX, cellY));
        double top = hash(cellX, cellY + 1) + fx * (hash(cellX + 1, cellY + 1) - hash(cellX, cellY + 1));
        return bottom + fy * (top - bottom);
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    /**
     * Lattice value in [0, 1].
     */
    private static double hash(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xffff) / 65535.0;
    }
}
