/*
 * A job service whose start and stop callbacks do no work and both simply return true.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class TrackingServiceRestartJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
