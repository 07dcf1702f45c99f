package com.gardeza.CanvasLandWallpaper.SkyBox;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.gardeza.CanvasLandWallpaper.Shaders.ShaderManager;

/**
 * Six face textures drawn as a box around the camera, behind everything drawn before it. Slots
 * 0 to 3 are the sides +Z, +X, -Z, -X, 4 the top and 5 the bottom; each face is laid out as
 * SkyBoxBlit's camera renders it, so neighbouring faces meet.
 */
public class SkyBox {
    /** Direction and up of each slot's face, as SkyBoxBlit.rotateCamera turns its camera. */
    private static final float[][] DIRECTIONS = {{0, 0, 1}, {1, 0, 0}, {0, 0, -1}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
    /**
     * The side faces have -Y as up, the same up that GenerationTest gives its camera; the top and
     * bottom faces use +Z and -Z.
     */
    private static final float[][] UPS = {{0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    /** Corners of a face as texture coordinates, two triangles. */
    private static final float[][] CORNERS = {{0, 0}, {1, 0}, {1, 1}, {0, 0}, {1, 1}, {0, 1}};

    private final Texture[] cubemapTextures = new Texture[6];
    private final ShaderProgram shader;
    private final Mesh mesh;

    public SkyBox() {
        shader = ShaderManager.get().getShader("shaders/QuadFragment.txt", "shaders/SkyBoxVertex.txt");

        // A texel at (s, t) of a face looks along direction + (2s - 1) * right + (2t - 1) * up.
        float[] vertices = new float[6 * CORNERS.length * 5];
        // For slot 0, right = (0,0,1) × (0,-1,0) = (1,0,0). Corner (0,0) then lies at (-1,1,1) and
        // corner (1,1) at (1,-1,1).
        Vector3 direction = new Vector3(), up = new Vector3(), right = new Vector3();
        int offset = 0;
        // 6 slots × 6 corners × 5 floats = 180 floats, or 36 vertices in slot order.
        for (int slot = 0; slot < 6; slot++) {
            direction.set(DIRECTIONS[slot]);
            up.set(UPS[slot]);
            right.set(direction).crs(up);
            for (float[] corner : CORNERS) {
                vertices[offset++] = direction.x + (2 * corner[0] - 1) * right.x + (2 * corner[1] - 1) * up.x;
                vertices[offset++] = direction.y + (2 * corner[0] - 1) * right.y + (2 * corner[1] - 1) * up.y;
                vertices[offset++] = direction.z + (2 * corner[0] - 1) * right.z + (2 * corner[1] - 1) * up.z;
                vertices[offset++] = corner[0];
                vertices[offset++] = corner[1];
            }
        }
        // A static mesh: the box never changes. Only the face textures are swapped.
        mesh = new Mesh(true, vertices.length / 5, 0,
                new VertexAttribute(Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE),
                new VertexAttribute(Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0"));
        mesh.setVertices(vertices);
    }

    public void setCubemapTextures(int slot, Texture texture) {
        // slot must be 0 to 5. The texture stays owned by its maker, and dispose does not free it.
        cubemapTextures[slot] = texture;
    }

    public Texture getCubemapTextures(int slot) {
        return cubemapTextures[slot];
    }

    /**
     * Draws the box at the far plane where nothing was drawn yet; the camera stands at its middle.
     */
    public void render(Camera camera) {
        // LEQUAL rather than LESS, so fragments lying exactly at the far plane still pass where
        // the depth buffer holds the far value.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        // The box writes no depth. The mask is turned back on at the end for the draws that
        // follow.
        Gdx.gl.glDepthMask(false);

        shader.bind();
        shader.setUniformMatrix("u_projTrans", camera.combined);
        shader.setUniformi("u_texture", 0);
        for (int slot = 0; slot < 6; slot++) {
            // A slot with no texture yet is left undrawn.
            if (cubemapTextures[slot] != null) {
                cubemapTextures[slot].bind(0);
                // Slot n uses vertices 6n to 6n + 5; for example, the top face (slot 4) uses
                // vertices 24 to 29.
                mesh.render(shader, GL20.GL_TRIANGLES, slot * CORNERS.length, CORNERS.length);
            }
        }

        Gdx.gl.glDepthMask(true);
    }

    public void dispose() {
        mesh.dispose();
    }
}
