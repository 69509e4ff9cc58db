/*
 * Scheduler job runner that, on each run, asks the remember-me service to delete expired entries
 * and then reports success.
 */
package com.dordedor.twofactor.core.model;

import com.dordedor.twofactor.core.services.entities.RememberMeService;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthLoggerJob implements JobRunner {

    private static final Logger log = LoggerFactory.getLogger(AuthLoggerJob.class);
    private final RememberMeService rememberMeService;

    public AuthLoggerJob(RememberMeService rememberMeService) {
        this.rememberMeService = rememberMeService;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // Success is returned whenever deleteByExpiredDate completes without throwing, and the log
        // line is written after the delete.
        rememberMeService.deleteByExpiredDate();
        log.info("Deleting expired remember me objects from database");

        return JobRunnerResponse.success();
    }
}
