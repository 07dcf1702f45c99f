/*
 * Draws textured mesh parts: the same flow as the colour-only object shader, with the material's
 * diffuse texture sampled as well. init loads the program and caches its uniform locations. begin
 * binds the program, uploads the camera matrix and sets opaque, depth-tested, back-face-culled
 * state. render sets the world matrix and colours, binds the texture to unit 0 and draws the mesh
 * part, and end unbinds.
 */
package com.gardeza.CanvasLandWallpaper.Shaders;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class TextureShader implements Shader {

    int uProjTrans;
    int uWorldTrans;
    ShaderProgram program;
    Camera camera;
    RenderContext context;

    int uDiffuseColor;
    int uSpecularColor;
    int uTexture;

    public void init () {
        // Shares the vertex shader with the colour-only shader; only the fragment stage differs.
        program = ShaderManager.get().getShader("shaders/ObjectTextureFragment.txt","shaders/ObjectVertex.txt");
        uProjTrans = program.getUniformLocation("projTrans");
        uWorldTrans = program.getUniformLocation("worldTrans");
        uDiffuseColor = program.getUniformLocation("diffuseColor");
        uSpecularColor=  program .getUniformLocation("specularColor");
        uTexture = program.getUniformLocation("texture");
    }

    @Override
    public void dispose () {
    }

    @Override
    public void begin (Camera camera, RenderContext context) {
        this.camera = camera;
        this.context = context;
        program.begin();
        program.setUniformMatrix(uProjTrans, camera.combined);

        // No blending, depth writes on, depth test passes on less-or-equal, and back faces culled,
        // so textures are drawn opaque.
        context.setBlending(false, 0, 0);
        context.setDepthMask(true);
        context.setDepthTest(GL20.GL_LEQUAL);
        context.setCullFace(GL20.GL_BACK);
    }

    @Override
    public void render (Renderable renderable) {
        program.setUniformMatrix(uWorldTrans, renderable.worldTransform);
        // The material needs Diffuse and Specular ColorAttributes plus a Diffuse TextureAttribute;
        // a missing one makes the cast null and the field access throw.
        Color diff = ((ColorAttribute)renderable.material.get(ColorAttribute.Diffuse)).color;
        Color spec = ((ColorAttribute)renderable.material.get(ColorAttribute.Specular)).color;
        TextureDescriptor<Texture> tex = ((TextureAttribute)renderable.material.get(TextureAttribute.Diffuse)).textureDescription;
        // The texture is bound to unit 0, and the sampler uniform set just before drawing must
        // name that same unit.
        tex.texture.bind(0);

        program.setUniformf(uDiffuseColor,
                diff.r,diff.g,diff.b
        );
        program.setUniformf(uSpecularColor,
                spec.r,spec.g,spec.b
        );

        program.setUniformi(uTexture,0);
        // Draws only the part's range, from offset for size elements, with the part's primitive
        // type.
        renderable.meshPart.mesh.render(program,
                renderable.meshPart.primitiveType,
                renderable.meshPart.offset,
                renderable.meshPart.size);
    }

    @Override
    public void end () {
        program.end();
    }

    @Override
    public int compareTo (Shader other) {
        return 0;
    }

    @Override
    public boolean canRender (Renderable instance) {
        return program.isCompiled();
    }
}
