package com.gardeza.CanvasLandWallpaper;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.gardeza.CanvasLandWallpaper.Shaders.ShaderManager;

/**
 * A quad over the whole render target. Texture coordinates follow the target's own, so a texture
 * rendered into a frame buffer is read back in place; flipY turns them upside down.
 */
public class FullscreenQuad
{
	private final ShaderProgram shader;
	private final Mesh mesh;
	
	/**
	 * @param shader the program to draw with; null draws the texture as it is
	 * @param isStatic whether the quad's vertices are kept in a static buffer
	 * @param flipY whether the texture's rows run from the top of the target down
	 */
	public FullscreenQuad(ShaderProgram shader, boolean isStatic, boolean flipY)
	{
		// The program comes from ShaderManager and is shared, so dispose frees only the mesh and
		// never the shader.
		this.shader = shader != null ? shader : ShaderManager.get().getShader("shaders/QuadFragment.txt", "shaders/QuadVertex.txt");
		
		// With flipY false, t is 0 at the bottom edge (y = -1) and 1 at the top. flipY swaps the
		// two edges.
		float bottom = flipY ? 1.0f : 0.0f;
		float top = 1.0f - bottom;
		// Four vertices of x, y, s, t and no indices, drawn as a triangle fan.
		mesh = new Mesh(isStatic, 4, 0, 
				new VertexAttribute(Usage.Position, 2, ShaderProgram.POSITION_ATTRIBUTE), 
				new VertexAttribute(Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0"));
		mesh.setVertices(new float[] {
				-1.0f, -1.0f, 0.0f, bottom,
				1.0f, -1.0f, 1.0f, bottom,
				1.0f, 1.0f, 1.0f, top,
				-1.0f, 1.0f, 0.0f, top});
	}
	
	public void render(Texture texture)
	{
		texture.bind(0);
		shader.bind();
		// The sampler u_texture reads unit 0, where the texture was bound.
		shader.setUniformi("u_texture", 0);
		mesh.render(shader, GL20.GL_TRIANGLE_FAN);
	}
	
	/**
	 * Draws with texture on unit 0 and texture2 on unit 1, handing the shader the rotation.
	 */
	public void render(Matrix3 rotation, Texture texture, Texture texture2)
	{
		// Unit 1 is bound first, so unit 0 is the active unit once both are bound.
		texture2.bind(1);
		texture.bind(0);
		shader.bind();
		shader.setUniformMatrix("u_rotation", rotation);
		shader.setUniformi("u_texture", 0);
		shader.setUniformi("u_texture2", 1);
		mesh.render(shader, GL20.GL_TRIANGLE_FAN);
	}
	
	public void dispose()
	{
		mesh.dispose();
	}
}
