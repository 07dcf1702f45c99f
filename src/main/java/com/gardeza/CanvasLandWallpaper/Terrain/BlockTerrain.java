/*
 * Keeps one Grid per shot in an IntMap keyed by shot number, taking grids from a Pool so that
 * freed grids are reused rather than reallocated. generate creates and initialises a grid only
 * when the shot has none, and saveAndfreeGrid saves it and returns it to the pool. Each grid's
 * screenUpdate holds one bit per skybox face, indexed by Face ordinal, which needsUpdate reads and
 * resetUpdate clears.
 */
package com.gardeza.CanvasLandWallpaper.Terrain;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.Pool;
import com.gardeza.CanvasLandWallpaper.Debug.ErrorHandler;
import com.gardeza.CanvasLandWallpaper.SkyBox.SkyBoxBlit;

public class BlockTerrain {
    public IntMap<Grid> grids = new IntMap<>();

    public Pool<Grid> gridPool = new Pool<Grid>() {
        @Override
        protected Grid newObject() {
            return new Grid();
        }
    };

    /**
     * Saves the grid (only an edited one is written), removes it and returns it to the pool; an
     * unknown shot is ignored.
     */
    public void saveAndfreeGrid(int shot) {
        Grid grid = grids.get(shot);
        if (grid != null) {
            grid.save();
            grids.remove(shot);
            gridPool.free(grid);
        }
    }

    public boolean needsUpdate(int shot, SkyBoxBlit.Face face) {
        Grid grid = grids.get(shot);
        boolean updated = true;
        if (grid != null) {
            // With screenUpdate 0b0101, ordinals 0 and 2 read true. A shot with no grid reports
            // false.
            updated = ((grid.screenUpdate >> face.ordinal()) & 1) == 1;
        }
        else updated = false;

        return updated;
    }

    public void resetUpdate(int shot, SkyBoxBlit.Face face) {
        Grid grid = grids.get(shot);
        if (grid != null) {
            grid.screenUpdate &= ~(1 << face.ordinal());
        }
    }

    public void generate(int shot) {
        if (!grids.containsKey(shot)) {
            Grid grid = gridPool.obtain();
            if (grid != null) {
                grid.init(shot);
                grids.put(shot, grid);
                System.out.println("Generate! " + shot);
            }
            else ErrorHandler.log("Low on memory.");
        }
    }

    public boolean isPrepared(int shot) {
        Grid grid = grids.get(shot);
        return grid != null && grid.isPrepared(shot);
    }

    public void render(ShaderProgram shader, int shot) {
        grids.get(shot).render(shader);
    }

    public void clear() {
        for (Grid grid : grids.values()) grid.dispose();
        grids.clear();
    }
}
