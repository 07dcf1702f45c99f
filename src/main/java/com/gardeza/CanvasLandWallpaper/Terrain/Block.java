/*
 * Builds the vertex data for one unit face of a block as two triangles: six vertices of six floats
 * each (x, y, z, texture u, v, and a shade value), so 36 floats per face. generateSide writes an
 * upright face that hangs one unit down from y, and generateVert writes a flat face at y or y - 1.
 * Each has an overload that writes into a float array and one that writes into a FloatBuffer, and
 * each returns the offset just past what it wrote, so a caller can chain faces back to back. The
 * texture tile is cell (u, v) of a UVSLICES-by-UVSLICES grid, and each corner's shade is Config
 * SHADE when its Grid shadow bit is set in ao, otherwise ambient.
 */
package com.gardeza.CanvasLandWallpaper.Terrain;

import com.gardeza.CanvasLandWallpaper.Config;
import com.gardeza.CanvasLandWallpaper.Debug.ErrorHandler;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class Block {
    /**
     * Width and height of one texture tile in UV units, shrunk to 99%: with UVSLICES = 16 the tile
     * at u = 3 spans 0.1875 to 0.249375, stopping short of the next tile's edge at 0.25. It is
     * read once at class load, while uv below is recomputed on every call.
     */
    final static float[] slice = {.99f / Config.get().UVSLICES, .99f / Config.get().UVSLICES};

    /**
     * Writes an upright face into the array starting at offset, which needs room for 36 floats.
     * When type is true the face runs along z with x fixed; when false it runs along x with z
     * fixed. It reaches from y down to y - 1, so (x, y, z) is its top near corner: type false at
     * (2, 5, 7) gives corners (2,5,7), (3,4,7), (2,4,7) and (3,5,7). Returns offset + 36.
     */
    public static int generateSide(float[] vertices, int offset, float ambient, int ao, boolean type, float x, float y, float z, int u, int v) {
        float addX = type ? 0 : 1,
                addZ = type ? 1 : 0;
        // Top-left UV of tile (u, v): u = 3 with UVSLICES = 16 gives 0.1875. The float cast avoids
        // integer division, which would give 0 for any u below UVSLICES.
        float[] uv = new float[]{(float) u / Config.get().UVSLICES, (float) v / Config.get().UVSLICES};
        vertices[offset++] = x;
        vertices[offset++] = y;
        vertices[offset++] = z;
        vertices[offset++] = uv[0];
        vertices[offset++] = uv[1];
        // First triangle: top near, bottom far, bottom near. Each corner tests its own shadow bit
        // in ao, and a set bit replaces ambient with SHADE.
        vertices[offset++] = (ao & Grid.ShadowZEROS) > 0 ? Config.get().SHADE : ambient;
        vertices[offset++] = x + addX;
        vertices[offset++] = y - 1;
        vertices[offset++] = z + addZ;
        vertices[offset++] = uv[0] + slice[0];
        vertices[offset++] = uv[1] + slice[1];
        vertices[offset++] = (ao & Grid.ShadowPLUSXYS) > 0 ? Config.get().SHADE : ambient;
        vertices[offset++] = x;
        vertices[offset++] = y - 1;
        vertices[offset++] = z;
        vertices[offset++] = uv[0];
        vertices[offset++] = uv[1] + slice[1];
        vertices[offset++] = (ao & Grid.ShadowPLUSYS) > 0 ? Config.get().SHADE : ambient;
        // Second triangle: it repeats the top near and bottom far corners and adds top far, so
        // both triangles share the diagonal from (x, y, z) to the bottom far corner.
        vertices[offset++] = x;
        vertices[offset++] = y;
        vertices[offset++] = z;
        vertices[offset++] = uv[0];
        vertices[offset++] = uv[1];
        vertices[offset++] = (ao & Grid.ShadowZEROS) > 0 ? Config.get().SHADE : ambient;
        vertices[offset++] = x + addX;
        vertices[offset++] = y - 1;
        vertices[offset++] = z + addZ;
        vertices[offset++] = uv[0] + slice[0];
        vertices[offset++] = uv[1] + slice[1];
        vertices[offset++] = (ao & Grid.ShadowPLUSXYS) > 0 ? Config.get().SHADE : ambient;
        vertices[offset++] = x + addX;
        vertices[offset++] = y;
        vertices[offset++] = z + addZ;
        vertices[offset++] = uv[0] + slice[0];
        vertices[offset++] = uv[1];
        vertices[offset++] = (ao & Grid.ShadowPLUSXS) > 0 ? Config.get().SHADE : ambient;
        return offset;
    }

    /**
     * Writes a flat face covering x..x+1 by z..z+1, at height y when type is true or y - 1 when
     * false, which is the top or bottom of a block whose top is at y. It uses the same float
     * layout as generateSide and returns offset + 36.
     */
    public static int generateVert(float[] vertices, int offset, float ambient, int ao, boolean type, float x, float y, float z, int u, int v) {
        float add = type ? 0 : -1;
        float[] uv = new float[]{(float) u / Config.get().UVSLICES, (float) v / Config.get().UVSLICES};
        // First triangle: (x, z), (x+1, z+1), (x+1, z). UV corners follow the same mapping, with
        // +x going to +u and +z to +v.
        vertices[offset++] = x;
        vertices[offset++] = y + add;
        vertices[offset++] = z;
        vertices[offset++] = uv[0];
        vertices[offset++] = uv[1];
        vertices[offset++] = (ao & Grid.ShadowZEROS) > 0 ? Config.get().SHADE : ambient;
        vertices[offset++] = 1 + x;
        vertices[offset++] = y + add;
        vertices[offset++] = 1 + z;
        vertices[offset++] = uv[0] + slice[0];
        vertices[offset++] = uv[1] + slice[1];
        vertices[offset++] = (ao & Grid.ShadowPLUSXYS) > 0 ? Config.get().SHADE : ambient;
        vertices[offset++] = 1 + x;
        vertices[offset++] = y + add;
        vertices[offset++] = z;
        vertices[offset++] = uv[0] + slice[0];
        vertices[offset++] = uv[1];
        vertices[offset++] = (ao & Grid.ShadowPLUSXS) > 0 ? Config.get().SHADE : ambient;
        // Second triangle: (x, z), (x+1, z+1), (x, z+1), sharing the diagonal with the first.
        vertices[offset++] = x;
        vertices[offset++] = y + add;
        vertices[offset++] = z;
        vertices[offset++] = uv[0];
        vertices[offset++] = uv[1];
        vertices[offset++] = (ao & Grid.ShadowZEROS) > 0 ? Config.get().SHADE : ambient;
        vertices[offset++] = 1 + x;
        vertices[offset++] = y + add;
        vertices[offset++] = 1 + z;
        vertices[offset++] = uv[0] + slice[0];
        vertices[offset++] = uv[1] + slice[1];
        vertices[offset++] = (ao & Grid.ShadowPLUSXYS) > 0 ? Config.get().SHADE : ambient;
        vertices[offset++] = x;
        vertices[offset++] = y + add;
        vertices[offset++] = 1 + z;
        vertices[offset++] = uv[0];
        vertices[offset++] = uv[1] + slice[1];
        vertices[offset++] = (ao & Grid.ShadowPLUSYS) > 0 ? Config.get().SHADE : ambient;
        return offset;
    }
    /**
     * FloatBuffer form of generateSide. It first narrows the limit to offset + SIDE_SIZE and then
     * moves the position to offset; setting the limit first keeps the position from ever lying
     * past it. Casting to Buffer links these calls against Buffer's signatures rather than
     * FloatBuffer's covariant overrides, which not every Java runtime has. The 36 relative puts
     * must fit under that limit, or put throws BufferOverflowException.
     */
    public static int generateSide(FloatBuffer vertices, int offset, float ambient, int ao, boolean type, float x, float y, float z, int u, int v) {
        float addX = type ? 0 : 1,
                addZ = type ? 1 : 0;
        float[] uv = new float[]{(float) u / Config.get().UVSLICES, (float) v / Config.get().UVSLICES};
        ((Buffer) vertices).limit(Config.get().SIDE_SIZE + offset);
        ((Buffer) vertices).position(offset);
        // If the limit falls short of the required end, exits through ErrorHandler and reports
        // both values.
        if (vertices.limit() < Config.get().SIDE_SIZE + offset) {
            ErrorHandler.exit("V" + vertices.limit() + " C:" + (Config.get().SIDE_SIZE + offset));
        }
        vertices.put(x);
        vertices.put(y);
        vertices.put(z);
        vertices.put(uv[0]);
        vertices.put(uv[1]);
        vertices.put((ao & Grid.ShadowZEROS) > 0 ? Config.get().SHADE : ambient);
        vertices.put(x + addX);
        vertices.put(y - 1);
        vertices.put(z + addZ);
        vertices.put(uv[0] + slice[0]);
        vertices.put(uv[1] + slice[1]);
        vertices.put((ao & Grid.ShadowPLUSXYS) > 0 ? Config.get().SHADE : ambient);
        vertices.put(x);
        vertices.put(y - 1);
        vertices.put(z);
        vertices.put(uv[0]);
        vertices.put(uv[1] + slice[1]);
        vertices.put((ao & Grid.ShadowPLUSYS) > 0 ? Config.get().SHADE : ambient);
        vertices.put(x);
        vertices.put(y);
        vertices.put(z);
        vertices.put(uv[0]);
        vertices.put(uv[1]);
        vertices.put((ao & Grid.ShadowZEROS) > 0 ? Config.get().SHADE : ambient);
        vertices.put(x + addX);
        vertices.put(y - 1);
        vertices.put(z + addZ);
        vertices.put(uv[0] + slice[0]);
        vertices.put(uv[1] + slice[1]);
        vertices.put((ao & Grid.ShadowPLUSXYS) > 0 ? Config.get().SHADE : ambient);
        vertices.put(x + addX);
        vertices.put(y);
        vertices.put(z + addZ);
        vertices.put(uv[0] + slice[0]);
        vertices.put(uv[1]);
        vertices.put((ao & Grid.ShadowPLUSXS) > 0 ? Config.get().SHADE : ambient);
        // After the 36 puts the position is offset + 36, the same value the array version returns.
        return vertices.position();
    }

    /**
     * FloatBuffer form of generateVert, with the same limit and position setup as generateSide
     * above; it returns the position after its 36 puts.
     */
    public static int generateVert(FloatBuffer vertices, int offset, float ambient, int ao, boolean type, float x, float y, float z, int u, int v) {
        float add = type ? 0 : -1;
        float[] uv = new float[]{(float) u / Config.get().UVSLICES, (float) v / Config.get().UVSLICES};
        ((Buffer) vertices).limit(Config.get().SIDE_SIZE + offset);
        ((Buffer) vertices).position(offset);
        vertices.put(x);
        vertices.put(y + add);
        vertices.put(z);
        vertices.put(uv[0]);
        vertices.put(uv[1]);
        vertices.put((ao & Grid.ShadowZEROS) > 0 ? Config.get().SHADE : ambient);
        vertices.put(1 + x);
        vertices.put(y + add);
        vertices.put(1 + z);
        vertices.put(uv[0] + slice[0]);
        vertices.put(uv[1] + slice[1]);
        vertices.put((ao & Grid.ShadowPLUSXYS) > 0 ? Config.get().SHADE : ambient);
        vertices.put(1 + x);
        vertices.put(y + add);
        vertices.put(z);
        vertices.put(uv[0] + slice[0]);
        vertices.put(uv[1]);
        vertices.put((ao & Grid.ShadowPLUSXS) > 0 ? Config.get().SHADE : ambient);
        vertices.put(x);
        vertices.put(y + add);
        vertices.put(z);
        vertices.put(uv[0]);
        vertices.put(uv[1]);
        vertices.put((ao & Grid.ShadowZEROS) > 0 ? Config.get().SHADE : ambient);
        vertices.put(1 + x);
        vertices.put(y + add);
        vertices.put(1 + z);
        vertices.put(uv[0] + slice[0]);
        vertices.put(uv[1] + slice[1]);
        vertices.put((ao & Grid.ShadowPLUSXYS) > 0 ? Config.get().SHADE : ambient);
        vertices.put(x);
        vertices.put(y + add);
        vertices.put(1 + z);
        vertices.put(uv[0]);
        vertices.put(uv[1] + slice[1]);
        vertices.put((ao & Grid.ShadowPLUSYS) > 0 ? Config.get().SHADE : ambient);
        return vertices.position();
    }
}
