/*
 * On plugin start, registers a daily cluster-wide job that runs AuthLoggerJob to purge expired
 * remember-me entries, and unregisters its runner on stop. The runner is registered before the job
 * is scheduled so the scheduler can resolve the runner key. Scheduling errors are logged, not
 * rethrown.
 */
package com.dordedor.twofactor.core.model;

import com.dordedor.twofactor.core.Plugin2FACoreContext;
import com.dordedor.twofactor.core.services.entities.RememberMeService;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component("RememberMeCleanerService")
public class RememberMeCleanerService implements LifecycleAware {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; it is used both as the repeat interval and as
     * the delay before the first run.
     */
    private static final long INTERVAL_MILLIS = 86400000L;
    private static final String REMEMBER_ME_JOB_RUNNER = "RememberMeJobRunner";
    private static final Logger log = LoggerFactory.getLogger(RememberMeCleanerService.class);
    @ComponentImport
    private final SchedulerService schedulerService;
    private final RememberMeService rememberMeService;

    private final JobRunnerKey jobRunnerKey;
    private final JobId jobId;


    @Autowired
    public RememberMeCleanerService(final SchedulerService schedulerService,
                                    final RememberMeService rememberMeService,
                                    final Plugin2FACoreContext pluginContext) {
        this.schedulerService = schedulerService;
        this.rememberMeService = rememberMeService;
        // For plugin key k, the runner key and the job ID are both k:RememberMeJobRunner; they are
        // different types, so sharing the text does not clash.
        this.jobRunnerKey = JobRunnerKey.of(pluginContext.getPluginKey() + ":" + REMEMBER_ME_JOB_RUNNER);
        this.jobId = JobId.of(pluginContext.getPluginKey() + ":" + REMEMBER_ME_JOB_RUNNER);
    }

    @Override
    public void onStart() {
        // The first run comes one full interval after start, so nothing is purged during the first
        // day after startup.
        final Schedule schedule = Schedule.forInterval(INTERVAL_MILLIS, new Date(System.currentTimeMillis() + INTERVAL_MILLIS));

        final JobConfig jobConfig = JobConfig.forJobRunnerKey(jobRunnerKey)
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                .withSchedule(schedule);

        try {
            schedulerService.registerJobRunner(jobRunnerKey, new AuthLoggerJob(rememberMeService));
            schedulerService.scheduleJob(jobId, jobConfig);

            log.info("RememberMeCleanerService JobRunner Registered");
        } catch (SchedulerServiceException e) {
            log.error("RememberMeCleanerService job cannot be created: {}", e.getMessage());
        }
    }

    @Override
    public void onStop() {
        log.info("Stopping RememberMeCleanerService Job Runner");

        // Only the runner is unregistered here; jobId is not unscheduled.
        schedulerService.unregisterJobRunner(jobRunnerKey);
    }
}
