/*
 * Compiles each vertex and fragment file pair once, keeps the program under a key built from both
 * paths, and hands that same program to every later caller, so callers share one program.
 */
package com.gardeza.CanvasLandWallpaper.Shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.ObjectMap;
import com.gardeza.CanvasLandWallpaper.Debug.ErrorHandler;

/**
 * Compiles each pair of internal shader files once and hands the same program out again.
 */
public class ShaderManager {
    private static ShaderManager instance;
    private final ObjectMap<String, ShaderProgram> shaders = new ObjectMap<String, ShaderProgram>();

    public static ShaderManager get() {
        if (instance == null) {
            instance = new ShaderManager();
        }
        return instance;
    }

    public ShaderProgram getShader(String fragment, String vertex) {
        // Vertex path first, then fragment, joined by '|', e.g.
        // 'shaders/QuadVertex.txt|shaders/QuadFragment.txt', though the parameters come fragment
        // first.
        String key = vertex + "|" + fragment;
        ShaderProgram shader = shaders.get(key);
        if (shader == null) {
            shader = new ShaderProgram(Gdx.files.internal(vertex), Gdx.files.internal(fragment));
            if (!shader.isCompiled()) {
                ErrorHandler.exit("Shader " + vertex + " " + fragment, shader);
            }
            shaders.put(key, shader);
        }
        return shader;
    }
}
