/*
 * Draws one shot of block terrain. First the matching skybox backdrop is drawn as a full-screen
 * quad with depth testing off, then the shot's terrain grid is drawn through the texture shader,
 * turned to that shot's heading. Preparing, the per-face update flags and freeing are passed
 * straight through to BlockTerrain, which owns the per-shot grids. isPrepared also starts
 * generation, so polling it until it returns true is how a shot's grid gets built before render.
 */
package com.gardeza.CanvasLandWallpaper.Terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.gardeza.CanvasLandWallpaper.Config;
import com.gardeza.CanvasLandWallpaper.Debug.ErrorHandler;
import com.gardeza.CanvasLandWallpaper.FullscreenQuad;
import com.gardeza.CanvasLandWallpaper.Geometry.GeometryManager;
import com.gardeza.CanvasLandWallpaper.Shaders.ShaderManager;
import com.gardeza.CanvasLandWallpaper.SkyBox.SkyBoxBlit;
import com.gardeza.CanvasLandWallpaper.Util.State;

public class BlockManager extends GeometryManager {
    private BlockTerrain terrain;
    private Texture sheet;
    /**
     * Loaded from textures/skybox/<i>.jpg with linear filtering.
     */
    private Texture[] backdrop = new Texture[6];
    /**
     * Reused on every render call and reset with idt, so it holds only the current shot's world
     * transform.
     */
    private Matrix4 transform = new Matrix4();
    private FullscreenQuad backQuad;
    private ShaderProgram blockShader;
    private ShaderProgram toonShader;

    public BlockManager(BlockTerrain terrain) {
        this.terrain = terrain;

        sheet = new Texture(Gdx.files.internal("textures/finalpack.png"));
        // Nearest filtering keeps texels within a tile sharp; Repeat wrapping applies to UVs
        // outside 0..1.
        sheet.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        sheet.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);

        for (int i = 0; i < 6; i++) {
            backdrop[i] = new Texture(Gdx.files.internal("textures/skybox/" + i + ".jpg"));
            backdrop[i].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        backQuad = new FullscreenQuad(null, true, false);

        blockShader = ShaderManager.get().getShader("shaders/TextureFragment.txt", "shaders/TextureVertex.txt");
        toonShader = ShaderManager.get().getShader("shaders/ToonFragment.txt", "shaders/ToonVertex.txt");
    }

    /**
     * generate creates a grid only when the shot has none, so repeated calls just poll readiness
     * once the grid exists.
     */
    public boolean isPrepared(int shot) {
        terrain.generate(shot);
        return terrain.isPrepared(shot);
    }

    public void saveAndfreeGrid(int shot) {
        terrain.saveAndfreeGrid(shot);
    }

    public boolean needsUpdate(int shot, SkyBoxBlit.Face face) {
        return terrain.needsUpdate(shot, face);
    }

    public void resetUpdate(int shot, SkyBoxBlit.Face face) {
        terrain.resetUpdate(shot, face);
    }

    public void render(int shot, SkyBoxBlit.Face face, PerspectiveCamera cam) {
        // Backdrop index: 0-3 for the horizontal shots, 4 for up, 5 for down
        int side = shot;
        // Java's % keeps the sign of the dividend, so shot = -1 gives -1, which is corrected to 3.
        side %= 4;
        if (side < 0) side += 4;
        if (face == SkyBoxBlit.Face.DOWN) {
            side = 5;
        }
        else if(face == SkyBoxBlit.Face.UP) {
            side = 4;
        }

        // Each shot turns a further 90 degrees about Y. Adding 4 keeps the angle positive for any
        // shot: shot 1 gives 450 (the same heading as 90), and shot -1 gives 270.
        float angle = (shot % 4 + 4) * 90;
        transform.idt();
        transform.rotate(Vector3.Y, angle);
        // Matrix4 post-multiplies, so vertices are first turned -45 degrees about their own
        // origin, then pushed TERRAIN_OFFSET along z, and then swung around by the shot angle.
        transform.translate(0, 0, Config.get().TERRAIN_OFFSET);

        transform.rotate(Vector3.Y, -45);
        ErrorHandler.exitOnGLError();

        // The backdrop draws with depth testing off, so leftover depth can neither hide it nor be
        // tested against it.
        State.glDisable(GL20.GL_DEPTH_TEST);
        ErrorHandler.exitOnGLError();

        backQuad.render(backdrop[side]);

        State.glClearDepthf(1.0f);
        State.glEnable(GL20.GL_DEPTH_TEST);
        State.glDepthMask( true );
        // With RGB writes masked, the clear below sets only alpha (to 0.9) and depth, leaving the
        // backdrop's colour in place.
        Gdx.graphics.getGL20().glColorMask(false, false, false, true);

        Gdx.graphics.getGL20().glClearColor(0, 0, 0, .9f);
        Gdx.graphics.getGL20().glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        Gdx.graphics.getGL20().glColorMask(true, true, true, true);
        // LEQUAL lets fragments pass at a depth equal to the cleared 1.0.
        Gdx.graphics.getGL20().glDepthFunc(GL20.GL_LEQUAL);

        // Culling is off, so faces draw whichever way they wind.
        State.glDisable(GL20.GL_CULL_FACE);

        blockShader.begin();
        sheet.bind(0);
        blockShader.setUniformMatrix("worldTrans", transform);
        blockShader.setUniformMatrix("projTrans", cam.combined);
        blockShader.setUniformf("diffuseColor", 1.0f, 1.0f, 1.0f);
        blockShader.setUniformf("specularColor", 1.0f, 1.0f, 1.0f);
        // terrain.render looks up the grid without a null check, so the grid for this shot must
        // already exist, which isPrepared ensures.
        terrain.render(blockShader, shot);
        blockShader.end();
    }

    @Override
    public void dispose() {
        // Releases the sheet, the backdrops and the quad, then disposes the grids held by the
        // terrain; neither shader is disposed here.
        super.dispose();
        sheet.dispose();
        for (int i = 0; i < 6; i++) backdrop[i].dispose();
        backQuad.dispose();
        terrain.clear();
    }
}
