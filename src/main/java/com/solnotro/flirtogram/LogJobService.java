package com.solnotro.flirtogram;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Runs a single background thread that logs once per second, for up to 10000 iterations.
 */
public class LogJobService  extends JobService {
    static final String TAG = "####### LogJobService";
    private static int  count;
    static Thread thread;
    static LogJobService instance;
    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.i(TAG,"onStartJob call i=" + count + " thread " + thread);
        count++;
        // The thread field is static and reset only by onStopJob, so while a thread runs, later
        // jobs are finished at once and return false.
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 1; i <= 10000; i++) {
                        Log.i(TAG, "i = " + i);
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    Log.i(TAG,"servie stop self");
                    // This uses the first job's params even though later starts never create a new
                    // thread.
                    jobFinished(params, false);
                }
            });
            Log.i(TAG,"Thread " + thread);
            thread.start();
            return true;
        }else {
            // Reports completion immediately for a job that does no work.
            jobFinished(params, false);
            return false;

        }
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Log.i(TAG,"onStopJob call");

        // Stops the running thread and asks for the job to be rescheduled, which starts a new one.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        return true;
    }


}
