// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.scheduler.config;

import java.util.Objects;

/** Immutable; withSchedule returns a changed copy. */
public final class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private final Schedule schedule;

    private JobConfig(JobRunnerKey jobRunnerKey, Schedule schedule) {
        this.jobRunnerKey = Objects.requireNonNull(jobRunnerKey, "jobRunnerKey");
        this.schedule = schedule;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey, null);
    }

    /** One node here: every run mode runs the job once. */
    public JobConfig withRunMode(RunMode runMode) {
        // Drops the mode and returns this; the library's JobConfig returns a copy that keeps it.
        return this;
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, schedule);
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Schedule getSchedule() {
        return schedule;
    }
}
