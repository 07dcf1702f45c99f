/*
 * Renders terrain for numbered shots into offscreen textures, one each for the forward, up and
 * down faces, then copies them into the skybox cubemap. ensureTextures gives a new shot three
 * pooled textures and queues a TERRAIN job per face. Once the terrain is prepared, a job renders
 * its face through updateTerrain and marks the shot and face as needing transfer.
 * transferShotInVision copies marked faces for the middle shot and its neighbours into the skybox.
 * terrainTexturesBuffer and the needsTransfer set are the state these steps share, and removeShot
 * releases both.
 */
package com.gardeza.CanvasLandWallpaper.SkyBox;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.LongArray;
import com.badlogic.gdx.utils.Pool;
import com.gardeza.CanvasLandWallpaper.Config;
import com.gardeza.CanvasLandWallpaper.Debug.ErrorHandler;
import com.gardeza.CanvasLandWallpaper.FullscreenQuad;
import com.gardeza.CanvasLandWallpaper.Shaders.ShaderManager;
import com.gardeza.CanvasLandWallpaper.SquarePerspectiveCamera;
import com.gardeza.CanvasLandWallpaper.Terrain.BlockManager;
import com.gardeza.CanvasLandWallpaper.WhiteSpace;

public class SkyBoxBlit {

    /**
     * The first call for a shot allocates its textures and queues its render jobs. Later calls
     * render nothing; they only re-mark all three faces so the existing textures get copied into
     * the skybox again.
     */
    public void ensureTextures(int shot) {
        if (!terrainTexturesBuffer.containsKey(shot)) {
            // The array is indexed by Face.ordinal(), so this order must match the enum: FORWARD
            // 0, UP 1, DOWN 2.
            Texture terrainTextures[] = new Texture[]{
                    texturePool.obtain(), // FORWARD,
                    texturePool.obtain(),//UP,
                    texturePool.obtain(),//DOWN;
            };
            terrainTexturesBuffer.put(shot, terrainTextures);
            for (final Face face : Face.values()) {
                Job job = JobManager.get().obtain();
                job.init(this, shot, face, terrainManager, JobType.TERRAIN);
                JobManager.get().add(job);
            }
        } else {
            needsTransfer(shot, Face.DOWN);
            needsTransfer(shot, Face.FORWARD);
            needsTransfer(shot, Face.UP);
        }
    }

    public enum Face {
        FORWARD,
        UP,
        DOWN;
    }

    public enum JobType {
        SAVE,
        TERRAIN,
        UPDATE;
    }

    private Matrix3 tmpRot = new Matrix3();

    /**
     * Textures are SAVE_WIDTH by SAVE_HEIGHT RGBA with linear filtering, and they are reused
     * between shots, so a texture holds stale pixels until it is rendered again.
     */
    public Pool<Texture> texturePool = new Pool<Texture>() {
        @Override
        protected Texture newObject() {
            Texture texture = new Texture(Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT, Pixmap.Format.RGBA8888);
            texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
            return texture;
        }
    };

    /**
     * Maps each shot to its three face textures; a shot that has a key is one that is loaded.
     */
    public IntMap<Texture[]> terrainTexturesBuffer = new IntMap<Texture[]>();
    /**
     * A set of (shot, face) pairs packed into longs. The three accessors below synchronize on this
     * instance.
     */
    public LongArray needsTransfer = new LongArray();

    private synchronized void needsTransfer(int shot, Face face) {
        // The shot is shifted 4 bits left and the ordinal added in the low bits. Shot 3 with UP
        // gives 48 + 1 = 49, and shot -1 with DOWN gives -16 + 2 = -14, so every pair is distinct.
        long pair = (((long) shot) << 4) + face.ordinal();
        if (!needsTransfer.contains(pair)) {
            needsTransfer.add(pair);
        }
    }

    private synchronized boolean getNeedsTransfer(int shot, Face face) {
        long pair = (((long) shot) << 4) + face.ordinal();
        return needsTransfer.contains(pair);
    }

    private synchronized void removeNeedsTransfer(int shot, Face face) {
        long pair = (((long) shot) << 4) + face.ordinal();
        if (needsTransfer.contains(pair)) {
            needsTransfer.removeValue(pair);
        }
    }

    public void addJobsForLoadingShot(int shot) {
        ensureTextures(shot);
    }

    Vector3 tmp = new Vector3();

    private void rotateCamera(Face face, int shot) {
        // Java's % keeps the sign, hence the correction: shot -1 gives -1 and then 3 (left), and
        // shot 5 gives 1 (right).
        int side = shot;
        side %= 4;
        if (side < 0) {
            side += 4;
        }

        // Up and down ignore the shot's heading, so every shot renders the same top and bottom
        // view; updateSkyBox rotates them per side later.
        if (face == Face.DOWN) {
            side = 5;
        } else if (face == Face.UP) {
            side = 4;
        }

        // The top and bottom cases replace this up vector, because an up vector parallel to the
        // view direction would leave the orientation undefined.
        camera.up.set(0f, -1f, 0f);
        switch (side) {
            case 0: // front
                camera.direction.set(0, 0, 1);
                break;
            case 1: // right
                camera.direction.set(1, 0, 0);
                break;
            case 2: // back
                camera.direction.set(0, 0, -1);
                break;
            case 3: // left
                camera.direction.set(-1, 0, 0);
                break;
            case 4: // top
                camera.direction.set(0, 1, 0);
                camera.up.set(0, 0, 1f);
                break;
            case 5: // down
                camera.direction.set(0, -1, 0);
                camera.up.set(0, 0, -1f);
                break;
            default:
                ErrorHandler.exit("Unknown face for cubemap");
        }

        // Recomputes the matrices but not the frustum.
        camera.update(false);
    }

    /**
     * Returns each face texture to the pool, clears its transfer mark and drops the shot's entry.
     * It then saves and frees the terrain grid even when the shot had no textures, and it always
     * returns true.
     */
    public boolean removeShot(int shot) {
        Texture[] terrainTextures = terrainTexturesBuffer.get(shot);
        if (terrainTextures != null) {
            for (Face face : Face.values()) {
                Texture texture = terrainTextures[face.ordinal()];
                if (texture != null) {
                    texturePool.free(texture);

                }
                removeNeedsTransfer(shot, face);
            }
            terrainTexturesBuffer.remove(shot);
        }
        terrainManager.saveAndfreeGrid(shot);
        return true;
    }

    private final SkyBox skybox;
    public final BlockManager terrainManager;
    private final FullscreenQuad cutQuad;

    private SquarePerspectiveCamera camera;
    private FrameBuffer combinedFBO, geoFBO;
    /**
     * A 90-degree camera with a square viewport, placed at the origin, makes each rendered image
     * cover exactly one cube face.
     */
    public SkyBoxBlit(SkyBox skybox, BlockManager terrainManager) {
        this.skybox = skybox;
        this.terrainManager = terrainManager;

        ShaderProgram cutShader = ShaderManager.get().getShader("shaders/CutFragment.txt", "shaders/CutVertex.txt");
        cutQuad = new FullscreenQuad(cutShader, true, false);

        camera = new SquarePerspectiveCamera(90, Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT);
        camera.near = Config.get().NEAR;
        camera.far = Config.get().FAR;
        camera.position.set(0, 0, 0);
        camera.update(true);

        // Fall back to RGBA8888 if the RGBA4444 framebuffers can't be created
        try {
            // Only geoFBO gets a depth buffer, because terrain rendering needs depth testing while
            // combinedFBO only composites a flat quad.
            combinedFBO = new FrameBuffer(Pixmap.Format.RGBA4444, Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT, false);
            combinedFBO.getColorBufferTexture().setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
            geoFBO = new FrameBuffer(Pixmap.Format.RGBA4444, Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT, true);
            geoFBO.getColorBufferTexture().setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
        } catch (Exception e) {
            // If the first low-precision buffer was created before the failure, it is released
            // before both buffers are rebuilt as RGBA8888.
            if (combinedFBO != null) combinedFBO.dispose();
            combinedFBO = new FrameBuffer(Pixmap.Format.RGBA8888, Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT, false);
            combinedFBO.getColorBufferTexture().setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
            geoFBO = new FrameBuffer(Pixmap.Format.RGBA8888, Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT, true);
            geoFBO.getColorBufferTexture().setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
        }
    }

    /**
     * Computes a screen rectangle around one voxel for a face and passes it to updateTerrain. The
     * camera is turned here; the next rotateCamera resets its direction and up vector in full.
     */
    public void updateVoxelTexture(int shot, Face face, int x, int y, int z){

        rotateCamera(face, 0);

        switch (face) {
            case FORWARD:
                // Together with the shared turn that follows, FORWARD and UP end up yawed -90
                // degrees about Y and DOWN ends at 0.
                camera.rotate(-45, 0, 1, 0);
                break;
            case DOWN:
                camera.rotate(45, 0, 1, 0);
                break;
            case UP:
                camera.rotate(-45, 0, 1, 0);
                break;
        }

        // The globe of a grass block is inside -1,-1,-1 2,2,2
        camera.rotate(-45, 0, 1, 0);
        camera.update(false);

        // World x is mirrored as -x, and TERRAIN_OFFSET shifts x and z; each projected corner
        // supplies one edge of the rectangle.
        tmp.set(-x+2+Config.get().TERRAIN_OFFSET,y,z+Config.get().TERRAIN_OFFSET);
        camera.project(tmp);
        // The int cast truncates toward zero, so edges snap to whole pixels.
        float minx = (int)tmp.x;
        tmp.set(-x+Config.get().TERRAIN_OFFSET,y,z+2+Config.get().TERRAIN_OFFSET);
        camera.project(tmp);
        float maxx = (int)tmp.x;

        tmp.set(-(x-1)+Config.get().TERRAIN_OFFSET,y-2,z+Config.get().TERRAIN_OFFSET-1);
        camera.project(tmp);
        float maxy = (int)tmp.y;
        tmp.set(-(x-2)+Config.get().TERRAIN_OFFSET,y+1,z+2+Config.get().TERRAIN_OFFSET);
        camera.project(tmp);
        float miny = (int)tmp.y;

        // For example, minx 100 and maxx 140 give a width of 40; an empty or inverted span, or one
        // wider than the texture, aborts.
        int width = ((int)maxx)-((int)minx);
        if(width <= 0 || width > Config.get().SAVE_WIDTH){return;}
        int height = ((int)maxy)-((int)miny);
        if(height <= 0 || height > Config.get().SAVE_HEIGHT){return;}

        // The rectangle must lie strictly inside the texture, so touching pixel 0 or the far edge
        // counts as outside.
        if(minx <=0 || maxx >= Config.get().SAVE_WIDTH || miny <= 0 || maxy >= Config.get().SAVE_HEIGHT){
            return;
        }

        updateTerrain(shot, face, (int)minx,(int)miny, width, height);
    }

    /**
     * Returning true tells the job it is done. That happens when the shot was removed, when the
     * face has no texture, or when the terrain was ready and has been rendered; false means try
     * again later.
     */
    public boolean loadTerrain(int shot, SkyBoxBlit.Face face) {
        boolean loaded = false;

        if(!terrainTexturesBuffer.containsKey(shot)){
            loaded = true;

        } else if(terrainTexturesBuffer.get(shot)[face.ordinal()] == null){
            loaded = true;

        } else if(terrainManager.isPrepared(shot)){
            System.out.println("Loaded terrain, now rendering "+shot + " face:"+face.name());
            updateTerrain(shot,face,0,0,Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT);
            loaded = true;
        }

        return loaded;
    }

    /**
     * A shot or face without a texture counts as done, and the method returns true.
     */
    public boolean updateTerrain(int shot, SkyBoxBlit.Face face, int x, int y, int width, int height) {

        if(!terrainTexturesBuffer.containsKey(shot)){
            return true;
        }
        if(terrainTexturesBuffer.get(shot)[face.ordinal()] == null){
            return true;
        }
        Texture terrainTexture = terrainTexturesBuffer.get(shot)[face.ordinal()];

        rotateCamera(face, shot);
        ErrorHandler.exitOnGLError();

        //LOAD TERRAIN TEXTURE
        geoFBO.begin();
        // While geoFBO is bound, the shot's pooled texture replaces its colour attachment, so the
        // terrain is drawn straight into that texture using geoFBO's depth buffer.
        Gdx.graphics.getGL20().glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, terrainTexture.getTextureObjectHandle(), 0);
        ErrorHandler.exitOnGLError();
        terrainManager.render(shot, face, camera);
        geoFBO.end();
        // The update flag is reset after the render and the transfer mark is set, so the skybox
        // picks up the new pixels.
        terrainManager.resetUpdate(shot,face);
        needsTransfer(shot,face);
        return true;
    }

    public void transferShotInVision(int middleshot){
        for(int i=0;i<3;i++){
            // For middleshot 4 this visits shots 3, 4 and 5, which map to sides 3, 0 and 1.
            int shot = middleshot + i-1; // middle shot, plus right, plus left
            for (Face face : Face.values()) {
                if(getNeedsTransfer( shot,face)) {
                    updateSkyBox(shot, face);
                }
            }
        }
    }

    /**
     * A FORWARD texture is placed directly in cubemap slot shot mod 4; that slot only references
     * the texture, which terrainTexturesBuffer still owns. UP and DOWN go to slots 4 and 5
     * (ordinal + 3). The shot's image is composited over the slot's current texture into a fresh
     * pooled texture.
     */
    public void updateSkyBox(int shot, Face face){

        Texture[] terrainTextures = terrainTexturesBuffer.get(shot);
        if(terrainTextures == null){return;}
        Texture terrainTexture = terrainTextures[face.ordinal()];
        if(terrainTexture == null){return;}

        int side = shot;
        side = side % 4;
        if (side < 0) {
            side += 4;
        }

        if (face == Face.FORWARD) {

            skybox.setCubemapTextures(side, terrainTexture);
        } else {


            Texture firstTexture = skybox.getCubemapTextures(face.ordinal()+3);
            if(firstTexture == null){
                // When the top or bottom slot is still empty, the WhiteSpace texture serves as the
                // base.
                firstTexture = WhiteSpace.get().getFBO();
            }

            Texture finalTexture = texturePool.obtain();

            combinedFBO.begin();
            Gdx.graphics.getGL20().glFramebufferTexture2D(GL20.GL_FRAMEBUFFER,
                    GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, finalTexture.getTextureObjectHandle(), 0);

            // The rotation depends on the side. For side 0, UP turns 180 degrees and DOWN 0; for
            // side 1, both turn 90.
            if (face == Face.UP) {
                tmpRot.idt();
                tmpRot.rotate((2-side) * 90);

            } else {
                tmpRot.idt();
                tmpRot.rotate(side * 90);
            }

            cutQuad.render(tmpRot, terrainTexture, firstTexture);
            combinedFBO.end();
            combinedFBO.begin();
            combinedFBO.begin();
            Gdx.graphics.getGL20().glFramebufferTexture2D(GL20.GL_FRAMEBUFFER,
                    GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, finalTexture.getTextureObjectHandle(), 0);
            combinedFBO.end();

            // The old slot texture is freed only after the cut pass has read it as the base. When
            // the base was the WhiteSpace texture, the slot was null and nothing is freed.
            if (skybox.getCubemapTextures(face.ordinal()+3) != null) {
                texturePool.free(skybox.getCubemapTextures(face.ordinal()+3));
            }
            skybox.setCubemapTextures(face.ordinal() + 3, finalTexture);
        }

        // Clearing the mark stops the face from being copied again until it is re-rendered or
        // ensureTextures re-marks it.
        removeNeedsTransfer(shot,face);
    }

    public void dispose(){
        geoFBO.dispose();
        combinedFBO.dispose();
        cutQuad.dispose();
    }
}
