/*
 * Draws mesh parts with one shader program, coloured by each material's diffuse and specular
 * colours. init must run first: it loads the program and caches the uniform locations that begin
 * and render use. begin binds the program, uploads the camera matrix and sets the fixed render
 * state. render then uploads each object's world matrix and colours and draws its mesh part, and
 * end unbinds the program.
 */
package com.gardeza.CanvasLandWallpaper.Shaders;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class ObjectShader implements Shader {
    int uProjTrans;
    int uWorldTrans;
    ShaderProgram program;
    Camera camera;
    RenderContext context;

    int uDiffuseColor;
    int uSpecularColor;

    /**
     * The program field stays null until this runs, so begin and canRender depend on it; the first
     * path given is the fragment source and the second the vertex source.
     */
    public void init () {
        program = ShaderManager.get().getShader("shaders/ObjectFragment.txt","shaders/ObjectVertex.txt");
        uProjTrans = program.getUniformLocation("projTrans");
        uWorldTrans = program.getUniformLocation("worldTrans");
        uDiffuseColor = program.getUniformLocation("diffuseColor");
        uSpecularColor=  program .getUniformLocation("specularColor");
    }

    @Override
    public void dispose () {
    }

    @Override
    public void begin (Camera camera, RenderContext context) {
        this.camera = camera;
        this.context = context;
        program.begin();
        // The combined projection-view matrix is uploaded once per batch; only the world matrix
        // changes per object in render.
        program.setUniformMatrix(uProjTrans, camera.combined);

        context.setBlending(false, 0, 0);
        context.setDepthMask(true);
        context.setDepthTest(GL20.GL_LEQUAL);
        context.setCullFace(GL20.GL_BACK);
    }

    @Override
    public void render (Renderable renderable) {
        program.setUniformMatrix(uWorldTrans, renderable.worldTransform);
        // The material must carry both Diffuse and Specular ColorAttributes; if either is missing,
        // the cast yields null and reading .color throws a NullPointerException.
        Color diff = ((ColorAttribute)renderable.material.get(ColorAttribute.Diffuse)).color;
        Color spec = ((ColorAttribute)renderable.material.get(ColorAttribute.Specular)).color;
        // Only r, g and b are sent; alpha is dropped, which fits blending being off.
        program.setUniformf(uDiffuseColor,
                diff.r,diff.g,diff.b
        );
        program.setUniformf(uSpecularColor,
                spec.r,spec.g,spec.b
        );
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
        // Accepts any renderable once the program compiled, whatever attributes its material has.
        return program.isCompiled();
    }
}
