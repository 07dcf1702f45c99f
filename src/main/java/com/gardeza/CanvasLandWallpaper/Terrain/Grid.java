/*
 * Holds one cubic chunk of voxels, fills it on a shared background pool and keeps a GPU mesh of
 * its visible faces in step with edits. init replaces the mesh and queues fillGrid, which loads
 * the cells saved as edited for the shot, fills every other cell from noise seeded by the shot,
 * scatters objects, writes all faces with createVertices and only then sets isComplete. Faces are
 * built only on a cell's x-1 and z-1 sides, upward in the lower half and downward in the upper
 * half, each in a SIDE_SIZE-float slot found through positionMap. addVoxelCube and deleteVoxelCube
 * need a prepared grid; they free and reuse slots through openVertexPositions, trim free slots
 * from the buffer end and recompute corner shadows around the changed box. save writes only edited
 * cells under the current shot's name, so it must run before init moves the grid to another shot.
 */
package com.gardeza.CanvasLandWallpaper.Terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.StreamUtils;
import com.gardeza.CanvasLandWallpaper.Config;
import com.gardeza.CanvasLandWallpaper.Debug.ErrorHandler;
import com.gardeza.CanvasLandWallpaper.Geometry.ItemManager;
import com.gardeza.CanvasLandWallpaper.Util.FastNoise;
import com.gardeza.CanvasLandWallpaper.Util.ImprovedNoise;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class Grid {
    /**
     * SIDE_SIZE zeros that clearSide writes over a freed face slot, so all its vertices collapse
     * to one point and its triangles have no area while the slot waits to be reused or trimmed.
     */
    static float[] nullArray;

    /**
     * Corner bits, 2 to the power of each Shadow ordinal: ZERO is 1, PlUSY is 2, PLUSXY is 4 and
     * PLUSX is 8; the getShadows methods OR these into a four-bit corner mask per face.
     */
    public static int ShadowPLUSXS = (int) Math.pow(2, Shadow.PLUSX.ordinal());
    public static int ShadowPLUSYS = (int) Math.pow(2, Shadow.PlUSY.ordinal());
    public static int ShadowPLUSXYS = (int) Math.pow(2, Shadow.PLUSXY.ordinal());
    public static int ShadowZEROS = (int) Math.pow(2, Shadow.ZERO.ordinal());
    /**
     * Cleared by init and set only at the end of a fillGrid whose shot is still current; get,
     * isPrepared and both edit methods depend on it.
     */
    public boolean isComplete = false;
    /**
     * Bit mask set to 7 after a fill; each edited cell sets bit 1, plus bit 4 when its y is at
     * most GRID_SIZE/2 and bit 2 otherwise.
     */
    public int screenUpdate;
    /**
     * Current chunk id: it names the save file, seeds the object generator, offsets the terrain
     * noise, and its parity swaps the shade values used for RIGHT and LEFT faces.
     */
    public int shot;
    /**
     * Shared by every Grid, so at most five fills run at the same time and further ones wait in
     * the queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);
    /**
     * Replaced by each init that switches shot; fillGrid and the edit methods write straight into
     * its vertex buffer.
     */
    private Mesh mesh;
    /**
     * Number of vertices render draws, kept at floatCount / 6 because each vertex holds six floats
     * as laid out in createAttributes.
     */
    private int verticesCount;
    /**
     * Scratch space for one face, rebuilt and then copied into the vertex buffer whenever a single
     * face is appended or rewritten in place.
     */
    private float[] tmpData = new float[Config.get().SIDE_SIZE];
    /**
     * Cells indexed [x][y][z] with y vertical; Byte.MIN_VALUE means empty and any other value is a
     * block whose texture tile comes from getUVX and getUVY.
     */
    private byte[][][] grid;
    /**
     * True for cells read as edited from the save file or changed by an edit; fillGrid leaves
     * these cells alone and save writes only them.
     */
    private boolean[][][] gridChanges;
    private static ItemManager itemManager;
    private Array<com.gardeza.CanvasLandWallpaper.Geometry.Object> items;
    /**
     * Makes the first init run even when the requested shot equals the field's default of 0.
     */
    private boolean firstTime;
    /**
     * Cleared at the start of each fill and set by every edit; save writes nothing while it is
     * false.
     */
    boolean hasChanged;
    /**
     * End of the used part of the vertex buffer in floats; every slot below it is either a live
     * face recorded in positionMap or a hole listed in openVertexPositions.
     */
    private int floatCount;
    /**
     * Maps a posToInt key for one side of one cell to the float offset where that face's SIDE_SIZE
     * floats start; a face absent from the map has no slot and nothing to rewrite or free.
     */
    private IntIntMap positionMap = new IntIntMap();
    /**
     * Float offsets of freed face slots below floatCount; pop reuses the most recently added one
     * before the buffer grows. The array is unordered, so removing a value may move other entries.
     */
    private IntArray openVertexPositions = new IntArray(false, 64);
    /**
     * Fill task queued by the last init; empty cancels it.
     */
    Future future;

    static {
        // A new Java float array is all zeros, which is what clearSide relies on.
        nullArray = new float[Config.get().SIDE_SIZE];
    }

    /**
     * Allocates arrays only; mesh stays null until init, so init must run before render, dispose
     * or any edit.
     */
    public Grid() {
        grid = new byte[Config.GRID_SIZE][Config.GRID_SIZE][Config.GRID_SIZE];
        gridChanges = new boolean[Config.GRID_SIZE][Config.GRID_SIZE][Config.GRID_SIZE];
        items = new Array<>();
        firstTime = true;
    }

    /**
     * Same 2^ordinal bit as the static Shadow*S fields, for a Shadow chosen at run time.
     */
    public static int getShadowInt(Shadow sh) {
        return (int) Math.pow(2, sh.ordinal());
    }

    public static void attachItemManager(ItemManager manager) {
        itemManager = manager;
    }

    /**
     * Writes GRID_SIZE by GRID_SIZE rows of GRID_SIZE bytes through a deflater, in the [x][y]
     * order load reads them back, with 127 standing in for every cell that was not edited.
     */
    public void save() {
        if (hasChanged) {
            FileHandle file = Gdx.files.external("CraftField/" + Config.get().GAME_NAME + "/" + shot + ".chnk");
            DataOutputStream os = null;
            try {
                os = new DataOutputStream(new DeflaterOutputStream(file.write(false)));
                byte[] line = new byte[Config.GRID_SIZE];
                for (int i = 0; i < Config.GRID_SIZE; i++) {
                    for (int j = 0; j < Config.GRID_SIZE; j++) {
                        for (int k = 0; k < Config.GRID_SIZE; k++) {
                            if (gridChanges[i][j][k]) {
                                line[k] = grid[i][j][k] ;
                            } else {
                                line[k] = 127;
                            }
                        }
                        os.write(line);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                System.out.println("Saved: " + shot);
                // The finally block logs and closes the stream whether or not a write threw.
                StreamUtils.closeQuietly(os);
            }
        } else {
            System.out.println("Nothing to save: " + shot);
        }
        // Runs whether or not anything was saved: every object in items is removed from the shared
        // item manager, which attachItemManager must have set whenever items is not empty.
        for (com.gardeza.CanvasLandWallpaper.Geometry.Object item : items) {
            itemManager.removeObject(item);
        }
        items.clear();
    }

    /**
     * Loads the edited cells for a shot. If the file is missing, every cell becomes the 127 marker
     * and none count as edited, so fillGrid generates the whole chunk. If reading fails partway,
     * the rows read so far are kept and the rest are generated.
     */
    public void load(int shot) {
        // Same path as save, but built from the shot argument rather than the field.
        FileHandle file = Gdx.files.external("CraftField/" + Config.get().GAME_NAME + "/" + shot + ".chnk");
        if (!file.exists()) {
            for (int i = 0; i < Config.GRID_SIZE; i++) {
                for (int j = 0; j < Config.GRID_SIZE; j++) {
                    for (int k = 0; k < Config.GRID_SIZE; k++) {
                        grid[i][j][k] = 127;
                    }
                }
            }
            for (int i = 0; i < Config.GRID_SIZE; i++) {
                for (int j = 0; j < Config.GRID_SIZE; j++) {
                    for (int k = 0; k < Config.GRID_SIZE; k++) {
                        gridChanges[i][j][k] = false;
                    }
                }
            }
            System.out.println("Nothing to load: " + shot);
            return;
        }
        // Every flag is reset before reading, so any row the read never reaches counts as unedited
        // and fillGrid regenerates it.
        for (boolean[][] plane : gridChanges) {
            for (boolean[] row : plane) {
                Arrays.fill(row, false);
            }
        }
        DataInputStream dis = null;
        try {
            // Reads the deflated stream save wrote, one [i][j] row at a time straight into grid.
            dis = new DataInputStream(new InflaterInputStream(file.read()));
            for (int i = 0; i < Config.GRID_SIZE; i++) {
                for (int j = 0; j < Config.GRID_SIZE; j++) {
                    dis.readFully(grid[i][j]);
                    for (int k = 0; k < Config.GRID_SIZE; k++) {
                        // 127 is the marker save writes for unedited cells; every other byte is an
                        // edit to keep.
                        if (grid[i][j][k] == 127) {
                            gridChanges[i][j][k] = false;
                        } else {
                            gridChanges[i][j][k] = true;
                        }
                    }
                }
            }
        } catch (IOException ignored) {
            System.out.println("Tossed!");
        } finally {
            System.out.println("Loaded: " + shot);
            StreamUtils.closeQuietly(dis);
        }

    }

    /**
     * Once complete, coordinates at or above GRID_SIZE read as empty (-128); a negative
     * coordinate, or any read before completion, returns 1, which is not the empty value.
     */
    public int get(int i, int j, int k) {
        if (isComplete && i >= 0 && j >= 0 && k >= 0) {
            if (isComplete && j < Config.GRID_SIZE && i < Config.GRID_SIZE && k < Config.GRID_SIZE) {
                return grid[i][j][k];
            } else {
                return -128;
            }
        } else {
            return 1;
        }
    }

    /**
     * Does nothing when called again for the same shot. Otherwise it replaces the mesh, cancels
     * the previous fill, resets the flags and queues fillGrid; isPrepared turns true once that
     * fill completes.
     */
    public void init(final int shot) {
        if (firstTime || this.shot != shot) {
            firstTime = false;
            if (mesh != null) {
                mesh.dispose();
            }
            // Static vertex buffer object with room for MAX_VERTEX_SIZE vertices and no index
            // buffer; render draws its vertices directly as triangles.
            mesh = new Mesh(Mesh.VertexDataType.VertexBufferObject, true, Config.get().MAX_VERTEX_SIZE, 0, createAttributes());
            empty();
            screenUpdate = 0;
            // The field is set before the task is queued so the shot check at the end of fillGrid
            // can tell this run from a stale one.
            this.shot = shot;
            isComplete = false;
            future = executor.submit(new Runnable() {
                @Override
                public void run() {
                    fillGrid(shot);
                }
            });
        }
    }

    /**
     * cancel(true) keeps a task not yet started from running and interrupts one already running; a
     * stale fill that still finishes is kept from setting isComplete by the shot check at the end
     * of fillGrid.
     */
    public void empty() {
        if (future != null) future.cancel(true);
    }

    public boolean isPrepared(int shot) {
        return this.shot == shot && isComplete;
    }

    /**
     * Runs on a pool thread. Cells loaded as edited keep their values; every other cell is
     * overwritten, because each column writes all heights as either solid or empty, so nothing
     * from the previous shot remains.
     */
    public void fillGrid(int shot) {
        hasChanged = false;
        load(shot);
        // Surface height of each (x, z) column, used again below as the base height of objects.
        int[][] topYs = new int[Config.GRID_SIZE][Config.GRID_SIZE];

        // A generator of its own: up to five grids are filled at once on the shared pool.
        RandomXS128 random = new RandomXS128(shot);

        for (int i = 0; i < Config.GRID_SIZE; i++) {
            for (int j = 0; j < Config.GRID_SIZE; j++) {
                // dist and angle are polar coordinates of the column around the grid corner;
                // adding shot to the angle gives each shot a different slice of the noise.
                double dist = Math.sqrt(i * i + j * j);
                double angle = 0.5 + (Math.atan2(i, j) / Math.PI) * 2 + shot;
                // Noise shifted by 1 and scaled by 127, so a noise value in [-1, 1] gives 0 to
                // 254; the next line averages it with a term growing with dist and halves it as an
                // integer, e.g. 127 and a depth term of 20 give 147 / 2 = 73.
                int tex = (int) ((ImprovedNoise.noise(angle * Config.get().TERRAIN_NOISEX, dist * Config.get().TERRAIN_NOISEZ, 0d) + 1) * 127);
                tex = (int) ((tex + Config.get().DEPTH_NOISE * dist)) / 2;
                int tex2 = FastNoise.noise(angle * Config.get().TERRAIN2_NOISEX, dist * Config.get().TERRAIN2_NOISEZ, 4);

                // Calculate topY
                int topY = (int) ((tex / 255.f * 0.5f + 0.2f) * Config.GRID_SIZE);

                // topY is the surface height: tex 127 gives (0.498 * 0.5 + 0.2) = 0.449 of
                // GRID_SIZE, 14 when GRID_SIZE is 32. The three-by-three columns at the origin
                // corner are capped at GRID_SIZE/2; the cap sits inside the k loop but takes
                // effect at k = 0, before any cell is compared.
                if (i < 3 && j < 3) {
                    for (int k = 0; k < Config.GRID_SIZE; k++) {
                        if (topY > (Config.GRID_SIZE / 2)) {
                            topY = Config.GRID_SIZE / 2;
                        }
                        if (k < topY) {
                            if (!gridChanges[i][k][j]) {
                                // Solid cells get ((tex + k) % 3 + tex2) % 127; the final
                                // remainder bounds the value to -126..126, so a generated block is
                                // never 127, the marker save writes for unedited cells. With tex
                                // 73, k 2 and tex2 5 the value is (0 + 5) % 127 = 5.
                                grid[i][k][j] = (byte) ((((tex + k) % 3 + tex2) % 127));
                                if (grid[i][k][j] == Byte.MIN_VALUE) {
                                    grid[i][k][j]++;
                                }
                            }
                        } else {
                            if (!gridChanges[i][k][j]) {
                                grid[i][k][j] = Byte.MIN_VALUE;
                            }
                        }
                    }
                } else {
                    for (int k = 0; k < Config.GRID_SIZE; k++) {

                        if (k < topY) {
                            if (!gridChanges[i][k][j]) {
                                grid[i][k][j] = (byte) ((((tex + k) % 3 + tex2) % 127));
                                if (grid[i][k][j] == Byte.MIN_VALUE) {
                                    grid[i][k][j]++;
                                }
                            }
                        } else {
                            if (!gridChanges[i][k][j]) {
                                grid[i][k][j] = Byte.MIN_VALUE;
                            }
                        }
                    }
                }
                topYs[i][j] = topY;
            }
        }
        // Sum of the weights in BlockObjects.chances, the range each object pick is drawn from.
        int totalChances = 0;
        int k;
        for (k = 0; k < BlockObjects.chances.length; k++) {
            totalChances += BlockObjects.chances[k];
        }

        // Objects
        for (int i = 0; i < Config.GRID_SIZE; i++) {
            for (int j = 0; j < Config.GRID_SIZE; j++) {
                int topY = topYs[i][j];
                // About 2% of columns get an object; the draws come from the shot-seeded generator
                // in a fixed column order, so the same shot places the same objects again.
                if (random.nextFloat() < 0.02f) {
                    int rand = random.nextInt(totalChances);
                    int counter = 0;
                    // Weighted pick of the first index whose running sum exceeds rand: with
                    // chances {5, 3, 2}, total 10 and rand 6, the sum goes 5 then 8, so index 1 is
                    // chosen.
                    for (k = 0; k < BlockObjects.chances.length; k++) {
                        counter += BlockObjects.chances[k];
                        if (counter > rand) {
                            break;
                        }
                    }

                    // The template is indexed [y][z][x]; it is stamped with its origin at the
                    // column's surface (i, topY, j), extends toward +x, +y and +z, and is clipped
                    // at the grid edges.
                    byte[][][] obj = BlockObjects.objects[k];
                    for (int x = 0; x < obj[0][0].length; x++) {
                        for (int z = 0; z < obj[0].length; z++) {
                            for (int y = 0; y < obj.length; y++) {
                                int xi = i + x;
                                int yi = y + topY;
                                int zi = j + z;
                                if (xi >= 0 && yi >= 0 && zi >= 0 && xi < Config.GRID_SIZE && yi < Config.GRID_SIZE
                                        && zi < Config.GRID_SIZE) {
                                    // Edited cells keep their values, and Byte.MIN_VALUE cells in
                                    // the template leave the terrain beneath unchanged.
                                    if (!gridChanges[xi][yi][zi] && obj[y][z][x] != Byte.MIN_VALUE) {
                                        grid[xi][yi][zi] = obj[y][z][x];
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        try {
            // Rebuilds every face from offset 0, so holes recorded against an earlier layout no
            // longer apply and are discarded; any exception logs the buffer position and limit and
            // ends through ErrorHandler.exit.
            createVertices(mesh.getVerticesBuffer());
            openVertexPositions.clear();
        } catch (Exception ex) {
            System.out.println("Canvasland: pos: " + mesh.getVerticesBuffer().position());
            System.out.println("Canvasland: lim: " + mesh.getVerticesBuffer().limit());
            ErrorHandler.exit(ex.getMessage());
        }
        // A newer init may have changed this.shot while this run worked; only the run for the
        // current shot marks the grid complete and requests all three screen-update bits.
        if (shot == this.shot) {
            isComplete = true;
            screenUpdate = 7;
        }
    }

    /**
     * Draws the first verticesCount vertices; zeroed holes inside that range are drawn too but
     * cover no area.
     */
    public void render(ShaderProgram shader) {
        mesh.render(shader, GL20.GL_TRIANGLES, 0, verticesCount);
    }

    public void dispose() {
        mesh.dispose();
    }

    /**
     * Six floats per vertex in this order: position xyz, uv, and one shadow value; the / 6 used
     * for verticesCount relies on this layout.
     */
    private VertexAttribute[] createAttributes() {
        return new VertexAttribute[]{
                new VertexAttribute(VertexAttributes.Usage.Position, 3, "position"),
                new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "uv"),
                new VertexAttribute(VertexAttributes.Usage.Generic, 1, "shadow")};
    }

    /**
     * Face kinds; the ordinal fills the low two bits of a posToInt key. RIGHT is the face toward
     * the x-1 neighbour, LEFT toward z-1, TOP toward y+1 and BOTTOM toward y-1.
     */
    public enum Side {
        TOP, BOTTOM, LEFT, RIGHT
    }

    /**
     * Corners of a face, as bits held in the Shadow*S fields. For a TOP face getShadowsTop assigns
     * ZERO to the (-x, -z) corner, PlUSY to (-x, +z), PLUSXY to (+x, +z) and PLUSX to (+x, -z).
     */
    public enum Shadow {
        ZERO, PlUSY, PLUSXY, PLUSX
    }

    /**
     * Corner mask for the LEFT face of (x, y, z), read from the eight cells around (x, y) in layer
     * z-1: a solid edge neighbour sets the two corners on its side and a solid diagonal one
     * corner. At z = 0 the mask is 0.
     */
    private int getShadowsLeft(int x, int y, int z) {
        int result = 0;
        if (z > 0) {
            if (x + 1 < Config.GRID_SIZE && grid[x + 1][y][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSXS | ShadowPLUSXYS;
            }

            if (x > 0 && grid[x - 1][y][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowZEROS | ShadowPLUSYS;
            }

            if (y + 1 < Config.GRID_SIZE && grid[x][y + 1][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowZEROS | ShadowPLUSXS;
            }

            if (y > 0 && grid[x][y - 1][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSYS | ShadowPLUSXYS;
            }

            if (y > 0 && x > 0 && grid[x - 1][y - 1][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSYS;
            }

            if (x > 0 && y + 1 < Config.GRID_SIZE && grid[x - 1][y + 1][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowZEROS;
            }

            if (x + 1 < Config.GRID_SIZE && y + 1 < Config.GRID_SIZE && grid[x + 1][y + 1][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSXS;
            }

            if (x + 1 < Config.GRID_SIZE && y > 0 && grid[x + 1][y - 1][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSXYS;
            }
        }

        return result;
    }

    /**
     * Same rule for the RIGHT face, reading the eight cells around (y, z) in layer x-1. If only
     * (x-1, y+1, z) is solid the mask is ZERO | PLUSX = 9; at x = 0 it is 0.
     */
    private int getShadowsRight(int x, int y, int z) {
        int result = 0;

        if (x > 0) {
            if (z + 1 < Config.GRID_SIZE && grid[x - 1][y][z + 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSXS | ShadowPLUSXYS;
            }

            if (z > 0 && grid[x - 1][y][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowZEROS | ShadowPLUSYS;
            }

            if (y + 1 < Config.GRID_SIZE && grid[x - 1][y + 1][z] != Byte.MIN_VALUE) {
                result |= ShadowZEROS | ShadowPLUSXS;
            }

            if (y > 0 && grid[x - 1][y - 1][z] != Byte.MIN_VALUE) {
                result |= ShadowPLUSYS | ShadowPLUSXYS;
            }

            if (y > 0 && z > 0 && grid[x - 1][y - 1][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSYS;
            }

            if (z > 0 && y + 1 < Config.GRID_SIZE && grid[x - 1][y + 1][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowZEROS;
            }

            if (z + 1 < Config.GRID_SIZE && y + 1 < Config.GRID_SIZE && grid[x - 1][y + 1][z + 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSXS;
            }

            if (z + 1 < Config.GRID_SIZE && y > 0 && grid[x - 1][y - 1][z + 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSXYS;
            }
        }

        return result;
    }

    /**
     * Same rule for a TOP face, reading layer y+1. If only (x+1, y+1, z) is solid the mask is
     * PLUSX | PLUSXY = 12, and a solid (x+1, y+1, z+1) as well leaves 12 because its bit is
     * already set.
     */
    private int getShadowsTop(int x, int y, int z) {
        int result = 0;

        if (y + 1 < Config.GRID_SIZE) {
            if (z + 1 < Config.GRID_SIZE && grid[x][y + 1][z + 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSYS | ShadowPLUSXYS;
            }

            if (z > 0 && grid[x][y + 1][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowZEROS | ShadowPLUSXS;
            }

            if (x + 1 < Config.GRID_SIZE && grid[x + 1][y + 1][z] != Byte.MIN_VALUE) {
                result |= ShadowPLUSXS | ShadowPLUSXYS;
            }

            if (x > 0 && grid[x - 1][y + 1][z] != Byte.MIN_VALUE) {
                result |= ShadowZEROS | ShadowPLUSYS;
            }

            if (x > 0 && z > 0 && grid[x - 1][y + 1][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowZEROS;
            }

            if (x > 0 && z + 1 < Config.GRID_SIZE && grid[x - 1][y + 1][z + 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSYS;
            }

            if (x + 1 < Config.GRID_SIZE && z + 1 < Config.GRID_SIZE && grid[x + 1][y + 1][z + 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSXYS;
            }

            if (x + 1 < Config.GRID_SIZE && z > 0 && grid[x + 1][y + 1][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSXS;
            }
        }

        return result;
    }

    /**
     * Mirror of getShadowsTop for a BOTTOM face, reading layer y-1 with the same corner
     * assignment; at y = 0 the mask is 0.
     */
    private int getShadowsBottom(int x, int y, int z) {
        int result = 0;

        if (y > 0) {
            if (z + 1 < Config.GRID_SIZE && grid[x][y - 1][z + 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSYS | ShadowPLUSXYS;
            }

            if (z > 0 && grid[x][y - 1][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowZEROS | ShadowPLUSXS;
            }

            if (x + 1 < Config.GRID_SIZE && grid[x + 1][y - 1][z] != Byte.MIN_VALUE) {
                result |= ShadowPLUSXS | ShadowPLUSXYS;
            }

            if (x > 0 && grid[x - 1][y - 1][z] != Byte.MIN_VALUE) {
                result |= ShadowZEROS | ShadowPLUSYS;
            }

            if (x > 0 && z > 0 && grid[x - 1][y - 1][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowZEROS;
            }

            if (x > 0 && z + 1 < Config.GRID_SIZE && grid[x - 1][y - 1][z + 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSYS;
            }

            if (x + 1 < Config.GRID_SIZE && z + 1 < Config.GRID_SIZE && grid[x + 1][y - 1][z + 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSXYS;
            }

            if (x + 1 < Config.GRID_SIZE && z > 0 && grid[x + 1][y - 1][z - 1] != Byte.MIN_VALUE) {
                result |= ShadowPLUSXS;
            }
        }

        return result;
    }

    /**
     * Packs cell and side as ((x * G + y) * G + z) * 4 + side, distinct for every face inside the
     * grid. With GRID_SIZE 32, (1, 2, 3, LEFT) gives 4096 + 256 + 12 + 2 = 4366.
     */
    private int posToInt(int x, int y, int z, Side side) {
        return x * Config.GRID_SIZE * 4 * Config.GRID_SIZE + y * Config.GRID_SIZE * 4 + z * 4 + side.ordinal();
    }

    /**
     * Overwrites a freed slot with SIDE_SIZE zeros; the slot stays below floatCount until a
     * trimming loop in the edit methods cuts it off or a new face reuses it.
     */
    private void clearSide(int pos) {
        mesh.getVerticesBuffer().position(pos);
        mesh.getVerticesBuffer().put(nullArray);
    }

    /**
     * Rewrites in place the existing faces whose corner mask reads cell (x, y, z): BOTTOM faces of
     * the 3 by 3 cells in layer y+1, TOP faces in layer y-1, LEFT faces in layer z+1 and RIGHT
     * faces in layer x+1. Faces without a slot are skipped, so nothing is added or freed.
     */
    public void updateShadowsAround(int x, int y, int z) {
        int yi = y + 1;
        if (yi < Config.GRID_SIZE) {
            for (int k = -1; k < 2; k++) {
                for (int l = -1; l < 2; l++) {
                    int xi = x + l;
                    int zi = z + k;
                    if (xi >= 0 && xi < Config.GRID_SIZE && zi >= 0 && zi < Config.GRID_SIZE) {
                        if (grid[xi][yi][zi] != Byte.MIN_VALUE) {
                            int pos = posToInt(xi, yi, zi, Side.BOTTOM);
                            int writeTo = positionMap.get(pos, -1);
                            if (writeTo >= 0) {
                                Block.generateVert(this.tmpData, 0, Config.get().SHADE_VALUE_BOTTOM, getShadowsBottom(xi, yi, zi),
                                        false, xi, yi - Config.GRID_SIZE / 2, zi, getUVX(grid[xi][yi][zi]), getUVY(grid[xi][yi][zi]));
                                mesh.getVerticesBuffer().position(writeTo);
                                mesh.getVerticesBuffer().put(this.tmpData);
                            }
                        }
                    }
                }
            }
        }
        yi = y - 1;
        if (yi >= 0) {
            for (int k = -1; k < 2; k++) {
                for (int l = -1; l < 2; l++) {
                    int xi = x + l;
                    int zi = z + k;
                    if (xi >= 0 && xi < Config.GRID_SIZE && zi >= 0 && zi < Config.GRID_SIZE) {
                        if (grid[xi][yi][zi] != Byte.MIN_VALUE) {
                            int pos = posToInt(xi, yi, zi, Side.TOP);
                            int writeTo = positionMap.get(pos, -1);
                            if (writeTo >= 0) {
                                Block.generateVert(this.tmpData, 0, Config.get().SHADE_VALUE_DEFAULT, getShadowsTop(xi, yi, zi), true,
                                        xi, yi - Config.GRID_SIZE / 2, zi, getUVX(grid[xi][yi][zi]), getUVY(grid[xi][yi][zi]));
                                mesh.getVerticesBuffer().position(writeTo);
                                mesh.getVerticesBuffer().put(this.tmpData);
                            }
                        }
                    }
                }
            }
        }
        int zi = z + 1;
        if (zi < Config.GRID_SIZE) {
            for (int k = -1; k < 2; k++) {
                for (int l = -1; l < 2; l++) {
                    yi = y + l;
                    int xi = x + k;
                    if (yi >= 0 && yi < Config.GRID_SIZE && xi >= 0 && xi < Config.GRID_SIZE) {
                        if (grid[xi][yi][zi] != Byte.MIN_VALUE) {
                            int pos = posToInt(xi, yi, zi, Side.LEFT);
                            int writeTo = positionMap.get(pos, -1);
                            if (writeTo >= 0) {
                                // Shot parity picks the shade the same way createVertices does for
                                // LEFT faces, so a rewritten face keeps its brightness.
                                Block.generateSide(this.tmpData, 0, shot % 2 == 0 ? Config.get().SHADE_VALUE_SIDE : Config.get().SHADE_VALUE_DEFAULT,
                                        getShadowsLeft(xi, yi, zi), false, xi, yi - Config.GRID_SIZE / 2, zi,
                                        getUVX(grid[xi][yi][zi]), getUVY(grid[xi][yi][zi]));
                                mesh.getVerticesBuffer().position(writeTo);
                                mesh.getVerticesBuffer().put(this.tmpData);
                            }
                        }
                    }
                }
            }
        }
        int xi = x + 1;
        if (xi < Config.GRID_SIZE) {
            for (int k = -1; k < 2; k++) {
                for (int l = -1; l < 2; l++) {
                    yi = y + l;
                    zi = z + k;
                    if (zi >= 0 && zi < Config.GRID_SIZE && yi >= 0 && yi < Config.GRID_SIZE) {
                        if (grid[xi][yi][zi] != Byte.MIN_VALUE) {
                            int pos = posToInt(xi, yi, zi, Side.RIGHT);
                            int writeTo = positionMap.get(pos, -1);
                            if (writeTo >= 0) {
                                Block.generateSide(this.tmpData, 0, shot % 2 == 0 ? Config.get().SHADE_VALUE_DEFAULT : Config.get().SHADE_VALUE_SIDE,
                                        getShadowsRight(xi, yi, zi), true, xi, yi - Config.GRID_SIZE / 2, zi,
                                        getUVX(grid[xi][yi][zi]), getUVY(grid[xi][yi][zi]));
                                mesh.getVerticesBuffer().position(writeTo);
                                mesh.getVerticesBuffer().put(this.tmpData);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the box from (x - sizexi, y - sizeyi, z - sizezi) to (x + sizexi, y + sizeyi, z +
     * sizezi) inclusive with cube, skipping cells outside the grid; sizes of 0 set one cell.
     * Returns false without change until the grid is prepared for the current shot.
     */
    public boolean addVoxelCube(int x, int y, int z, int sizexi, int sizeyi, int sizezi, byte cube) {
        if (!isPrepared(shot)) {
            return false;
        }
        for (int xi = -sizexi; xi < sizexi + 1; xi++) {
            for (int yi = -sizeyi; yi < sizeyi + 1; yi++) {
                for (int zi = -sizezi; zi < sizezi + 1; zi++) {
                    int i = x + xi;
                    int j = y + yi;
                    int k = z + zi;
                    if (i >= 0 && j >= 0 && k >= 0 && i < Config.GRID_SIZE && j < Config.GRID_SIZE && k < Config.GRID_SIZE) {

                        // A solid cell's own faces are dropped first because the new block may
                        // carry another texture; those still visible are rebuilt below.
                        if (grid[i][j][k] != Byte.MIN_VALUE) {
                            for (Side side : Side.values()) {
                                int pos = posToInt(i, j, k, side);
                                int writeTo = positionMap.get(pos, -1);
                                if (writeTo >= 0) {
                                    openVertexPositions.add(writeTo);
                                    // The map entry goes with the slot, so a later lookup of this
                                    // face returns -1.
                                    positionMap.remove(pos, -1);
                                    clearSide(writeTo);
                                }
                            }
                        }
                        grid[i][j][k] = cube;

                        gridChanges[i][j][k] = true;
                        hasChanged = true;
                        // Update screen
                        screenUpdate |= j <= Config.GRID_SIZE / 2 ? 4 : 2;
                        screenUpdate |= 1;
                        // Only box cells on the -x or -z face, on the bottom layer in the upper
                        // half or on the top layer in the lower half can show a face; any other
                        // cell has its x-1, z-1 and facing vertical neighbour inside the box, so
                        // it gets no faces. Neighbour faces the cell now hides are removed in
                        // every case.
                        if (xi != -sizexi && zi != -sizezi) {
                            if (yi == -sizeyi && j >= Config.GRID_SIZE / 2) {
                                removeUnnecessarySidesAround(i, j, k);
                                addMissingSides(i, j, k);
                            } else if (yi == sizeyi && j < Config.GRID_SIZE / 2) {
                                removeUnnecessarySidesAround(i, j, k);
                                addMissingSides(i, j, k);
                            } else {
                                removeUnnecessarySidesAround(i, j, k);
                                for (Side side : Side.values()) {
                                    int pos = posToInt(i, j, k, side);
                                    int writeTo = positionMap.get(pos, -1);
                                    if (writeTo >= 0) {
                                        openVertexPositions.add(writeTo);
                                        positionMap.remove(pos, -1);
                                        clearSide(writeTo);
                                    }
                                }
                            }
                        } else {
                            removeUnnecessarySidesAround(i, j, k);
                            addMissingSides(i, j, k);
                        }
                        // Only cells on the box surface trigger the shadow update, since cells
                        // inside the box border only other box cells.
                        if (xi == -sizexi || zi == -sizezi || yi == -sizeyi || xi == sizexi || zi == sizezi || yi == sizeyi) {
                            updateShadowsAround(i, j, k);
                        }
                    }
                }
            }
        }
        System.out.println("Place cube");
        // Remove open positions from array
        while (openVertexPositions.contains(floatCount - Config.get().SIDE_SIZE)) {
            openVertexPositions.removeValue(floatCount - Config.get().SIDE_SIZE);
            floatCount -= Config.get().SIDE_SIZE;

            verticesCount = floatCount / 6;
            mesh.getVerticesBuffer().limit(floatCount);

        }
        return true;
    }

    /**
     * Empties the same inclusive box as addVoxelCube; cells already empty are skipped entirely, so
     * they mark no change and cause no face or shadow work.
     */
    public boolean deleteVoxelCube(int x, int y, int z, int sizexi, int sizeyi, int sizezi) {
        // Check
        if (!isPrepared(shot)) {
            return false;
        }

        // Execute
        for (int xi = -sizexi; xi < sizexi + 1; xi++) {
            for (int yi = -sizeyi; yi < sizeyi + 1; yi++) {
                for (int zi = -sizezi; zi < sizezi + 1; zi++) {
                    int i = x + xi;
                    int j = y + yi;
                    int k = z + zi;
                    if (i >= 0 && j >= 0 && k >= 0 && i < Config.GRID_SIZE && j < Config.GRID_SIZE && k < Config.GRID_SIZE) {
                        if (grid[i][j][k] == Byte.MIN_VALUE) {
                            continue;
                        }
                        grid[i][j][k] = Byte.MIN_VALUE;
                        gridChanges[i][j][k] = true;
                        hasChanged = true;
                        // Update screen
                        screenUpdate |= j <= Config.GRID_SIZE / 2 ? 4 : 2;
                        screenUpdate |= 1;
                        for (Side side : Side.values()) {
                            int pos = posToInt(i, j, k, side);
                            int writeTo = positionMap.get(pos, -1);
                            if (writeTo >= 0) {
                                openVertexPositions.add(writeTo);
                                positionMap.remove(pos, -1);
                                clearSide(writeTo);
                            }
                        }

                        // Emptying a cell exposes the RIGHT face of its x+1 neighbour, the LEFT
                        // face of its z+1 neighbour, and the TOP face below it in the lower half
                        // or the BOTTOM face above it in the upper half. Inside the box those
                        // neighbours are emptied too, so only the +x and +z faces and the outward
                        // vertical layers add neighbour faces.
                        if (xi != sizexi && zi != sizezi) {
                            if (yi == -sizeyi && j <= Config.GRID_SIZE / 2) {
                                addMissingSidesAround(i, j, k);
                            } else if (yi == sizeyi && j + 1 >= Config.GRID_SIZE / 2) {
                                addMissingSidesAround(i, j, k);
                            }
                        } else {
                            addMissingSidesAround(i, j, k);
                        }
                        if (xi == -sizexi || zi == -sizezi || yi == -sizeyi || xi == sizexi || zi == sizezi || yi == sizeyi) {
                            updateShadowsAround(i, j, k);
                        }
                    }
                }
            }
        }
        // Remove open positions from array
        while (openVertexPositions.contains(floatCount - Config.get().SIDE_SIZE)) {
            openVertexPositions.removeValue(floatCount - Config.get().SIDE_SIZE);
            floatCount -= Config.get().SIDE_SIZE;

            verticesCount = floatCount / 6;
            mesh.getVerticesBuffer().limit(floatCount);

        }
        return true;
    }

    /**
     * Column of the block's tile in an atlas UVSLICES tiles wide; with UVSLICES 16, value 37 gives
     * column 5.
     */
    public static int getUVX(int in) {
        return in % Config.get().UVSLICES;
    }

    /**
     * Row of the tile: (37 - 5) / 16 = 2 for the same example. Java's remainder keeps the sign, so
     * -20 gives column -4 and row -1.
     */
    public static int getUVY(int in) {
        return (in - in % Config.get().UVSLICES) / Config.get().UVSLICES;
    }

    /**
     * Called after (x, y, z) is emptied: adds the exposed faces of its x+1 and z+1 neighbours, the
     * TOP of the cell below if that is in the lower half and the BOTTOM of the cell above if that
     * is in the upper half. Each face reuses the latest hole if any, else is appended at
     * floatCount after the limit is raised by SIDE_SIZE so the put fits.
     */
    private void addMissingSidesAround(int x, int y, int z) {
        // Right
        int rightx = x + 1;
        if (rightx < Config.GRID_SIZE && grid[rightx][y][z] != Byte.MIN_VALUE) {
            if (openVertexPositions.size > 0) {
                // Insert into mesh
                int writeTo = openVertexPositions.pop();
                Block.generateSide(tmpData, 0, shot % 2 == 0 ? Config.get().SHADE_VALUE_DEFAULT : Config.get().SHADE_VALUE_SIDE,
                        getShadowsRight(rightx, y, z), true, rightx, y - Config.GRID_SIZE / 2, z,
                        getUVX(grid[rightx][y][z]), getUVY(grid[rightx][y][z]));
                positionMap.put(posToInt(rightx, y, z, Side.RIGHT), writeTo);
                mesh.getVerticesBuffer().position(writeTo);
                mesh.getVerticesBuffer().put(tmpData);
            } else {
                positionMap.put(posToInt(rightx, y, z, Side.RIGHT), floatCount);
                Block.generateSide(tmpData, 0, shot % 2 == 0 ? Config.get().SHADE_VALUE_DEFAULT : Config.get().SHADE_VALUE_SIDE,
                        getShadowsRight(rightx, y, z), true, rightx, y - Config.GRID_SIZE / 2, z,
                        getUVX(grid[rightx][y][z]), getUVY(grid[rightx][y][z]));
                mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
                mesh.getVerticesBuffer().position(floatCount);
                mesh.getVerticesBuffer().put(tmpData);

                floatCount += Config.get().SIDE_SIZE;
            }
        }

        // Left
        int leftz = z + 1;
        if (leftz < Config.GRID_SIZE && grid[x][y][leftz] != Byte.MIN_VALUE) {
            if (openVertexPositions.size > 0) {
                // Insert into mesh
                int writeTo = openVertexPositions.pop();
                Block.generateSide(tmpData, 0, shot % 2 == 0 ? Config.get().SHADE_VALUE_SIDE : Config.get().SHADE_VALUE_DEFAULT,
                        getShadowsLeft(x, y, leftz), false, x, y - Config.GRID_SIZE / 2, leftz,
                        getUVX(grid[x][y][leftz]), getUVY(grid[x][y][leftz]));
                positionMap.put(posToInt(x, y, leftz, Side.LEFT), writeTo);
                mesh.getVerticesBuffer().position(writeTo);
                mesh.getVerticesBuffer().put(tmpData);
            } else {
                positionMap.put(posToInt(x, y, leftz, Side.LEFT), floatCount);
                Block.generateSide(tmpData, 0, shot % 2 == 0 ? Config.get().SHADE_VALUE_SIDE : Config.get().SHADE_VALUE_DEFAULT,
                        getShadowsLeft(x, y, leftz), false, x, y - Config.GRID_SIZE / 2, leftz,
                        getUVX(grid[x][y][leftz]), getUVY(grid[x][y][leftz]));
                mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
                mesh.getVerticesBuffer().position(floatCount);
                mesh.getVerticesBuffer().put(tmpData);

                floatCount += Config.get().SIDE_SIZE;
            }
        }

        // Top
        int topy = y - 1;
        if (y > 0 && grid[x][topy][z] != Byte.MIN_VALUE) {
            if (topy < Config.GRID_SIZE / 2) {
                if (openVertexPositions.size > 0) {
                    // Insert into mesh
                    int writeTo = openVertexPositions.pop();
                    Block.generateVert(tmpData, 0, 1.0f, getShadowsTop(x, topy, z),
                            true, x, topy - Config.GRID_SIZE / 2, z,
                            getUVX(grid[x][topy][z]), getUVY(grid[x][topy][z]));
                    positionMap.put(posToInt(x, topy, z, Side.TOP), writeTo);
                    mesh.getVerticesBuffer().position(writeTo);
                    mesh.getVerticesBuffer().put(tmpData);
                } else {
                    positionMap.put(posToInt(x, topy, z, Side.TOP), floatCount);
                    Block.generateVert(tmpData, 0, 1.0f, getShadowsTop(x, topy, z),
                            true, x, topy - Config.GRID_SIZE / 2, z,
                            getUVX(grid[x][topy][z]), getUVY(grid[x][topy][z]));
                    mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
                    mesh.getVerticesBuffer().position(floatCount);
                    mesh.getVerticesBuffer().put(tmpData);

                    floatCount += Config.get().SIDE_SIZE;
                }
            }
        }

        // Bottom
        int bottomy = y + 1;
        if (bottomy < Config.GRID_SIZE && grid[x][bottomy][z] != Byte.MIN_VALUE) {
            if (bottomy >= Config.GRID_SIZE / 2) {
                if (openVertexPositions.size > 0) {
                    // Insert into mesh
                    int writeTo = openVertexPositions.pop();
                    Block.generateVert(tmpData, 0, Config.get().SHADE_VALUE_BOTTOM, getShadowsBottom(x, bottomy, z),
                            false, x, bottomy - Config.GRID_SIZE / 2, z,
                            getUVX(grid[x][bottomy][z]), getUVY(grid[x][bottomy][z]));
                    positionMap.put(posToInt(x, bottomy, z, Side.BOTTOM), writeTo);
                    mesh.getVerticesBuffer().position(writeTo);
                    mesh.getVerticesBuffer().put(tmpData);
                } else {
                    positionMap.put(posToInt(x, bottomy, z, Side.BOTTOM), floatCount);
                    Block.generateVert(tmpData, 0, Config.get().SHADE_VALUE_BOTTOM, getShadowsBottom(x, bottomy, z),
                            false, x, bottomy - Config.GRID_SIZE / 2, z,
                            getUVX(grid[x][bottomy][z]), getUVY(grid[x][bottomy][z]));
                    mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
                    mesh.getVerticesBuffer().position(floatCount);
                    mesh.getVerticesBuffer().put(tmpData);

                    floatCount += Config.get().SIDE_SIZE;
                }
            }
        }
        verticesCount = floatCount / 6;
    }

    /**
     * Called after (x, y, z) is filled: adds the cell's own faces whose neighbour is empty, taking
     * TOP below GRID_SIZE/2 and BOTTOM from GRID_SIZE/2 up, the same split createVertices uses. A
     * cell at x = 0 or z = 0 gets no side face on that edge; slots are taken as in
     * addMissingSidesAround.
     */
    private void addMissingSides(int x, int y, int z) {
        // Right
        if (x != 0 && grid[x - 1][y][z] == Byte.MIN_VALUE) {
            if (openVertexPositions.size > 0) {
                // Insert into mesh
                int writeTo = openVertexPositions.pop();
                Block.generateSide(tmpData, 0, shot % 2 == 0 ? Config.get().SHADE_VALUE_DEFAULT : Config.get().SHADE_VALUE_SIDE,
                        getShadowsRight(x, y, z), true, x, y - Config.GRID_SIZE / 2, z,
                        getUVX(grid[x][y][z]), getUVY(grid[x][y][z]));
                positionMap.put(posToInt(x, y, z, Side.RIGHT), writeTo);
                mesh.getVerticesBuffer().position(writeTo);
                mesh.getVerticesBuffer().put(tmpData);
            } else {
                positionMap.put(posToInt(x, y, z, Side.RIGHT), floatCount);
                Block.generateSide(tmpData, 0, shot % 2 == 0 ? Config.get().SHADE_VALUE_DEFAULT : Config.get().SHADE_VALUE_SIDE,
                        getShadowsRight(x, y, z), true, x, y - Config.GRID_SIZE / 2, z,
                        getUVX(grid[x][y][z]), getUVY(grid[x][y][z]));
                mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
                mesh.getVerticesBuffer().position(floatCount);
                mesh.getVerticesBuffer().put(tmpData);

                floatCount += Config.get().SIDE_SIZE;
            }
        }

        // Left
        if (z != 0 && grid[x][y][z - 1] == Byte.MIN_VALUE) {
            if (openVertexPositions.size > 0) {
                // Insert into mesh
                int writeTo = openVertexPositions.pop();
                Block.generateSide(tmpData, 0, shot % 2 == 0 ? Config.get().SHADE_VALUE_SIDE : Config.get().SHADE_VALUE_DEFAULT,
                        getShadowsLeft(x, y, z), false, x, y - Config.GRID_SIZE / 2, z,
                        getUVX(grid[x][y][z]), getUVY(grid[x][y][z]));
                positionMap.put(posToInt(x, y, z, Side.LEFT), writeTo);
                mesh.getVerticesBuffer().position(writeTo);
                mesh.getVerticesBuffer().put(tmpData);
            } else {
                positionMap.put(posToInt(x, y, z, Side.LEFT), floatCount);
                Block.generateSide(tmpData, 0, shot % 2 == 0 ? Config.get().SHADE_VALUE_SIDE : Config.get().SHADE_VALUE_DEFAULT,
                        getShadowsLeft(x, y, z), false, x, y - Config.GRID_SIZE / 2, z,
                        getUVX(grid[x][y][z]), getUVY(grid[x][y][z]));
                mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
                mesh.getVerticesBuffer().position(floatCount);
                mesh.getVerticesBuffer().put(tmpData);

                floatCount += Config.get().SIDE_SIZE;
            }
        }

        // Top
        if (y < Config.GRID_SIZE / 2) {
            if (grid[x][y + 1][z] == Byte.MIN_VALUE) {
                if (openVertexPositions.size > 0) {
                    // Insert into mesh
                    int writeTo = openVertexPositions.pop();
                    Block.generateVert(tmpData, 0, Config.get().SHADE_VALUE_DEFAULT, getShadowsTop(x, y, z),
                            true, x, y - Config.GRID_SIZE / 2, z,
                            getUVX(grid[x][y][z]), getUVY(grid[x][y][z]));
                    positionMap.put(posToInt(x, y, z, Side.TOP), writeTo);
                    mesh.getVerticesBuffer().position(writeTo);
                    mesh.getVerticesBuffer().put(tmpData);
                } else {
                    positionMap.put(posToInt(x, y, z, Side.TOP), floatCount);
                    Block.generateVert(tmpData, 0, Config.get().SHADE_VALUE_DEFAULT, getShadowsTop(x, y, z),
                            true, x, y - Config.GRID_SIZE / 2, z,
                            getUVX(grid[x][y][z]), getUVY(grid[x][y][z]));
                    mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
                    mesh.getVerticesBuffer().position(floatCount);
                    mesh.getVerticesBuffer().put(tmpData);

                    floatCount += Config.get().SIDE_SIZE;
                }
            }
        } else {
            if (grid[x][y - 1][z] == Byte.MIN_VALUE) {
                if (openVertexPositions.size > 0) {
                    // Insert into mesh
                    int writeTo = openVertexPositions.pop();
                    Block.generateVert(tmpData, 0, Config.get().SHADE_VALUE_BOTTOM, getShadowsBottom(x, y, z),
                            false, x, y - Config.GRID_SIZE / 2, z,
                            getUVX(grid[x][y][z]), getUVY(grid[x][y][z]));
                    positionMap.put(posToInt(x, y, z, Side.BOTTOM), writeTo);
                    mesh.getVerticesBuffer().position(writeTo);
                    mesh.getVerticesBuffer().put(tmpData);
                } else {
                    positionMap.put(posToInt(x, y, z, Side.BOTTOM), floatCount);
                    Block.generateVert(tmpData, 0, Config.get().SHADE_VALUE_BOTTOM, getShadowsBottom(x, y, z),
                            false, x, y - Config.GRID_SIZE / 2, z,
                            getUVX(grid[x][y][z]), getUVY(grid[x][y][z]));
                    mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
                    mesh.getVerticesBuffer().position(floatCount);
                    mesh.getVerticesBuffer().put(tmpData);

                    floatCount += Config.get().SIDE_SIZE;
                }
            }
        }
        verticesCount = floatCount / 6;
    }

    /**
     * Called after (x, y, z) is filled: frees the neighbour faces that now touch it, the mirror of
     * addMissingSidesAround, then trims holes from the buffer end like the edit methods.
     */
    private void removeUnnecessarySidesAround(int x, int y, int z) {
        int rightx = x + 1;
        if (rightx < Config.GRID_SIZE && grid[rightx][y][z] != Byte.MIN_VALUE) {
            int pos = posToInt(rightx, y, z, Side.RIGHT);
            int writeTo = positionMap.get(pos, -1);
            if (writeTo >= 0) {
                openVertexPositions.add(writeTo);
                positionMap.remove(pos, -1);
                clearSide(writeTo);
            }
        }
        int leftz = z + 1;
        if (leftz < Config.GRID_SIZE && grid[x][y][leftz] != Byte.MIN_VALUE) {
            int pos = posToInt(x, y, leftz, Side.LEFT);
            int writeTo = positionMap.get(pos, -1);
            if (writeTo >= 0) {
                openVertexPositions.add(writeTo);
                positionMap.remove(pos, -1);
                clearSide(writeTo);
            }
        }
        int topy = y - 1;
        if (y > 0 && grid[x][topy][z] != Byte.MIN_VALUE) {
            if (topy < Config.GRID_SIZE / 2) {
                int pos = posToInt(x, topy, z, Side.TOP);
                int writeTo = positionMap.get(pos, -1);
                if (writeTo >= 0) {
                    openVertexPositions.add(writeTo);
                    positionMap.remove(pos, -1);
                    clearSide(writeTo);
                }
            }
        }
        int bottomy = y + 1;
        if (bottomy < Config.GRID_SIZE && grid[x][bottomy][z] != Byte.MIN_VALUE) {
            if (bottomy >= Config.GRID_SIZE / 2) {
                int pos = posToInt(x, bottomy, z, Side.BOTTOM);
                int writeTo = positionMap.get(pos, -1);
                if (writeTo >= 0) {
                    openVertexPositions.add(writeTo);
                    positionMap.remove(pos, -1);
                    clearSide(writeTo);
                }
            }
        }
        // Remove open positions from array
        while (openVertexPositions.contains(floatCount - Config.get().SIDE_SIZE)) {
            openVertexPositions.removeValue(floatCount - Config.get().SIDE_SIZE);
            floatCount -= Config.get().SIDE_SIZE;

            verticesCount = floatCount / 6;
            mesh.getVerticesBuffer().limit(floatCount);
        }
    }

    /**
     * Writes every visible face into vertices from offset 0 and records each offset in
     * positionMap: RIGHT and LEFT sides over the whole grid first, then TOP faces for y below
     * GRID_SIZE/2 and BOTTOM faces from GRID_SIZE/2 up. Block returns the offset after each face,
     * which becomes the next floatCount.
     */
    private void createVertices(FloatBuffer vertices) {
        positionMap.clear();
        floatCount = 0;
        // Sides
        for (int i = 0; i < Config.GRID_SIZE; i++) {
            for (int j = 0; j < Config.GRID_SIZE; j++) {
                for (int k = 0; k < Config.GRID_SIZE; k++) {
                    if (grid[i][j][k] != Byte.MIN_VALUE) {
                        // Right
                        if (i != 0 && grid[i - 1][j][k] == Byte.MIN_VALUE) {
                            int pos = posToInt(i, j, k, Side.RIGHT);
                            positionMap.put(pos, floatCount);
                            // The height passed to Block is shifted by GRID_SIZE/2 so the middle
                            // layer sits at 0; the boolean is true for RIGHT and TOP and false for
                            // LEFT and BOTTOM, and shot parity swaps the two shade values between
                            // RIGHT and LEFT.
                            floatCount = Block.generateSide(vertices, floatCount, shot % 2 == 0 ? Config.get().SHADE_VALUE_DEFAULT : Config.get().SHADE_VALUE_SIDE,
                                    getShadowsRight(i, j, k), true, i, j - Config.GRID_SIZE / 2, k,
                                    getUVX(grid[i][j][k]), getUVY(grid[i][j][k]));
                        }

                        // Left
                        if (k != 0 && grid[i][j][k - 1] == Byte.MIN_VALUE) {
                            int pos = posToInt(i, j, k, Side.LEFT);
                            positionMap.put(pos, floatCount);
                            floatCount = Block.generateSide(vertices, floatCount, shot % 2 == 0 ? Config.get().SHADE_VALUE_SIDE : Config.get().SHADE_VALUE_DEFAULT,
                                    getShadowsLeft(i, j, k), false, i, j - Config.GRID_SIZE / 2, k,
                                    getUVX(grid[i][j][k]), getUVY(grid[i][j][k]));
                        }
                    }
                }
            }
        }

        // Top
        for (int i = 0; i < Config.GRID_SIZE; i++) {
            // j + 1 is at most GRID_SIZE/2 here, so the lookup of the cell above stays in range;
            // the bottom loop likewise reads j - 1 no lower than GRID_SIZE/2 - 1.
            for (int j = 0; j < Config.GRID_SIZE / 2; j++) {
                for (int k = 0; k < Config.GRID_SIZE; k++) {
                    if (grid[i][j][k] != Byte.MIN_VALUE) {
                        if (grid[i][j + 1][k] == Byte.MIN_VALUE) {
                            int pos = posToInt(i, j, k, Side.TOP);
                            positionMap.put(pos, floatCount);
                            floatCount = Block.generateVert(vertices, floatCount, Config.get().SHADE_VALUE_DEFAULT, getShadowsTop(i, j, k),
                                    true, i, j - Config.GRID_SIZE / 2, k,
                                    getUVX(grid[i][j][k]), getUVY(grid[i][j][k]));
                        }
                    }
                }
            }
        }
        // Bottom
        for (int i = 0; i < Config.GRID_SIZE; i++) {
            for (int j = Config.GRID_SIZE / 2; j < Config.GRID_SIZE; j++) {
                for (int k = 0; k < Config.GRID_SIZE; k++) {
                    if (grid[i][j][k] != Byte.MIN_VALUE) {
                        if (grid[i][j - 1][k] == Byte.MIN_VALUE) {
                            int pos = posToInt(i, j, k, Side.BOTTOM);
                            positionMap.put(pos, floatCount);
                            floatCount = Block.generateVert(vertices, floatCount, Config.get().SHADE_VALUE_BOTTOM, getShadowsBottom(i, j, k),
                                    false, i, j - Config.GRID_SIZE / 2, k,
                                    getUVX(grid[i][j][k]), getUVY(grid[i][j][k]));
                        }
                    }
                }
            }
        }

        verticesCount = floatCount / 6;
    }
}
