package com.gardeza.CanvasLandWallpaper.Util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.IntMap;

// Caches GL state so redundant state changes are not sent to the driver
public class State {
    /**
     * Unknown capability is treated as enabled by glDisable and disabled by glEnable, so the first
     * call of either always reaches GL.
     */
    private static IntMap<Boolean> states = new IntMap<Boolean>();
    private static int cullface = 0;
    private static boolean depthmask = true;
    private static float cleardepth = 1.0f;

    /**
     * Forgets the capabilities and cull face and takes depth mask and clear depth back to GL's
     * defaults, as after a context loss.
     */
    public static void clear(){
        states.clear();
        cullface = 0;
        depthmask = true;
        cleardepth = 1.0f;
    }

    public static void glDisable(int type){
        if(states.get(type, true)) {
            states.put(type, false);
            Gdx.graphics.getGL20().glDisable(type);
        }
    }
    public static void glEnable(int type){
        if(!states.get(type, false)) {
            states.put(type, true);
            Gdx.graphics.getGL20().glEnable(type);
        }
    }
    public static void glCullFace(int type){
        if(cullface!=type){
            cullface = type;
            Gdx.graphics.getGL20().glCullFace(type);
        }
    }
    public static void glDepthMask(boolean type){
        if(depthmask!=type){
            depthmask = type;
            Gdx.graphics.getGL20().glDepthMask(depthmask);
        }
    }
    public static void glClearDepthf(float type){
        if(cleardepth!=type){
            cleardepth = type;
            Gdx.graphics.getGL20().glClearDepthf(type);
        }
    }
}
