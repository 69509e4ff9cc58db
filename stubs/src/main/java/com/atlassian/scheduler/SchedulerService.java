// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

public interface SchedulerService {
    void registerJobRunner(JobRunnerKey key, JobRunner runner);

    void unregisterJobRunner(JobRunnerKey key);

    /** Schedules the job, replacing any job with the same id. */
    void scheduleJob(JobId jobId, JobConfig config) throws SchedulerServiceException;
}
