package com.gardeza.CanvasLandWallpaper.Util;

import java.util.Random;

/**
 * Deterministic 3-D gradient noise in [-1, 1]: a fixed permutation of the lattice points picks one
 * of twelve edge gradients at each corner, blended with a quintic fade.
 */
public class ImprovedNoise {
    private static final int[] permutation = new int[512];

    static {
        int[] shuffled = new int[256];
        for (int i = 0; i < 256; i++) {
            shuffled[i] = i;
        }
        // The fixed seed gives the same table on every run, so the same coordinates always give
        // the same noise.
        Random random = new Random(1);
        // A Fisher–Yates shuffle: each i swaps with a j from 0 to i.
        for (int i = 255; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        // The table is doubled to 512 so chained lookups need no wrap. permutation[cellX] + cellY
        // reaches at most 510, and the later +1 reaches 511.
        for (int i = 0; i < 512; i++) {
            permutation[i] = shuffled[i & 255];
        }
    }

    public static double noise(double x, double y, double z) {
        // & 255 makes the lattice repeat every 256 units on each axis; x = -1.5 gives floor -2,
        // which maps to cell 254.
        int cellX = (int) Math.floor(x) & 255,
                cellY = (int) Math.floor(y) & 255,
                cellZ = (int) Math.floor(z) & 255;
        // Offsets within the cell, in [0, 1).
        x -= Math.floor(x);
        y -= Math.floor(y);
        z -= Math.floor(z);
        // 6t⁵ - 15t⁴ + 10t³ has zero first and second derivatives at 0 and 1; fade(0.5) = 0.5.
        double u = fade(x), v = fade(y), w = fade(z);

        int a = permutation[cellX] + cellY, aa = permutation[a] + cellZ, ab = permutation[a + 1] + cellZ,
                b = permutation[cellX + 1] + cellY, ba = permutation[b] + cellZ, bb = permutation[b + 1] + cellZ;

        // A trilinear blend of the eight corners' gradient contributions, first along x, then y,
        // then z.
        return lerp(w, lerp(v, lerp(u, grad(permutation[aa], x, y, z), grad(permutation[ba], x - 1, y, z)),
                        lerp(u, grad(permutation[ab], x, y - 1, z), grad(permutation[bb], x - 1, y - 1, z))),
                lerp(v, lerp(u, grad(permutation[aa + 1], x, y, z - 1), grad(permutation[ba + 1], x - 1, y, z - 1)),
                        lerp(u, grad(permutation[ab + 1], x, y - 1, z - 1), grad(permutation[bb + 1], x - 1, y - 1, z - 1))));
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /**
     * Dot product of the corner offset with one of the twelve gradients (±1, ±1, 0) and its
     * permutations, chosen by the low four bits of the hash.
     */
    private static double grad(int hash, double x, double y, double z) {
        // The 16 hash values map onto 12 gradients, with 12 to 15 repeating 0, 2, 1 and 11. For
        // example, h = 5 gives u = x, v = z and returns -x + z.
        int h = hash & 15;
        double u = h < 8 ? x : y;
        double v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }
}
