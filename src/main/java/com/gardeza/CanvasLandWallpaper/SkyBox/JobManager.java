/*
 * Keeps one lazily created queue of skybox jobs and a pool that recycles Job objects. Producers
 * obtain a job, init it and add it. The render loop then drains the queue with workBatch, workTime
 * or the finish methods, and a job stays queued for as long as its work returns false. refresh
 * returns every queued job to the pool and empties the queue.
 */
package com.gardeza.CanvasLandWallpaper.SkyBox;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Iterator;

public class JobManager {
    private static JobManager instance;
    private Array<Job> renderJobs = new Array<Job>(32);

    public static JobManager get(){
        if(instance == null){
            instance = new JobManager();
        }
        return instance;
    }

    /**
     * Does nothing if get was never called, because there is then no queue to clear.
     */
    public static void refresh(){
        if(instance != null) {
            for (Job j:instance.renderJobs){
                instance.jobPool.free(j);
            }
            instance.renderJobs.clear();
        }
    }

    /**
     * The pool creates a new Job only when it has no freed instance to hand out.
     */
    public final Pool<Job> jobPool = new Pool<Job>() {
        @Override
        protected Job newObject() {
            return new Job();
        }
    };

    public Array<Job> getRenderJobs(){
        return renderJobs;
    }

    public Job obtain(){
        return jobPool.obtain();
    }

    public int size(){
        return renderJobs.size;
    }

    public void free(Job job){
        job.free();
        jobPool.free(job);
    }

    public void add(Job job){
        renderJobs.add(job);
    }

    /**
     * Runs jobs in queue order until the first one finishes; that job is freed and removed, and
     * the loop stops. For a queue [A not ready, B ready, C], A and B run, B is removed, and C is
     * not touched.
     */
    public void workBatch(){
        Iterator<Job> it = renderJobs.iterator();
        while(it.hasNext()){
            Job job = it.next();
            if (job.work()) {
                free(job);
                renderJobs.removeValue(job, true);
                break;
            }
        }
    }

    public void debugPrint(SkyBoxBlit.JobType jobType){
        int count = 0;
        Iterator<Job> it = renderJobs.iterator();
        while(it.hasNext()){
            Job job = it.next();
            if (job.getJobType() == jobType) {
                count++;
            }
        }
        System.out.println(jobType.name() + ": " + count);
    }

    /**
     * The time budget is checked before each job starts, so one slow job can overrun it. Finished
     * jobs are removed through the iterator.
     */
    public void workTime(long millis){
        Iterator<Job> it = renderJobs.iterator();
        long start = TimeUtils.millis();
        while(it.hasNext() && (TimeUtils.millis() - start) < millis){
            Job job = it.next();
            if (job.work()) {
                it.remove();
            }
        }
    }

    /**
     * Returns only when every queued job has reported done, and each pass removes at most one job.
     */
    public void finishAllJobs(){
        while (renderJobs.size > 0) {
            workBatch();
        }
    }

    /**
     * Busy-waits on this one job until its work returns true.
     */
    public void finishJob(Job job){
        while(!job.work());
        renderJobs.removeValue(job, true);
    }

    public void finishAllJobsOneByOne() {
        while(renderJobs.size > 0) {
            finishJob(renderJobs.get(0));
        }
    }

    /**
     * Frees every job, whatever its state, and leaves the queue empty.
     */
    public void clearAll(){
        Iterator<Job> it = renderJobs.iterator();
        while(it.hasNext()){
            Job job = it.next();
            free(job);
            it.remove();
        }
    }
}
