/*
 * A pooled unit of deferred skybox work for one shot and one face. The job manager calls work
 * repeatedly until it returns true. TERRAIN jobs delegate to SkyBoxBlit.loadTerrain, and every
 * other type reports done at once.
 */
package com.gardeza.CanvasLandWallpaper.SkyBox;

import com.gardeza.CanvasLandWallpaper.Geometry.GeometryManager;

public class Job {
    private SkyBoxBlit.Face face;
    private int shot;
    private SkyBoxBlit skyboxBlit;
    private SkyBoxBlit.JobType jobType;
    private GeometryManager geo;

    /**
     * Pooled instances are reused, so every field is overwritten here.
     */
    public void init(SkyBoxBlit skyBoxBlit, int shot, final SkyBoxBlit.Face face, GeometryManager geo, SkyBoxBlit.JobType jobType) {
        this.skyboxBlit = skyBoxBlit;
        this.shot = shot;
        this.face = face;
        this.geo = geo;
        this.jobType = jobType;
    }

    public SkyBoxBlit.Face getFace() {
        return face;
    }

    public int getShot() {
        return shot;
    }

    public GeometryManager getManager(){
        return geo;
    }

    public SkyBoxBlit.JobType getJobType(){
        return jobType;
    }

    /**
     * While the shot's terrain is still being prepared, loadTerrain returns false and the job
     * stays queued.
     */
    public boolean work(){
        if(getJobType() == SkyBoxBlit.JobType.TERRAIN){
            return skyboxBlit.loadTerrain(shot, face);
        }
        return true;
    }

    public void free(){
    }
}
