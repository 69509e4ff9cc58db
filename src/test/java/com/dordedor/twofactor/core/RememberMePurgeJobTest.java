/*
 * Runs the scheduled remember-me purge on demand, then reads the table back through ActiveObjects
 * to check that only the record whose expiry lies in the past was removed.
 */
package com.dordedor.twofactor.core;

import com.dordedor.twofactor.core.model.entities.RememberMe;
import com.dordedor.twofactor.core.services.entities.RememberMeService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.scheduler.config.JobId;
import net.java.ao.Query;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RememberMePurgeJobTest {

    @Test
    void scheduledPurgeDeletesExpiredRecordsAndKeepsTheRest() throws Exception {
        try (TestHost host = new TestHost()) {
            RememberMeService rememberMe = host.bean(RememberMeService.class);
            // One record expired a minute ago and the other expires an hour ahead, so the purge
            // has exactly one row to drop.
            rememberMe.add(new Date(System.currentTimeMillis() - 60_000), "expired-user");
            rememberMe.add(new Date(System.currentTimeMillis() + 3_600_000), "current-user");
            // The first registered job is taken as the purge, which holds only while the host
            // schedules a single job.
            JobId purge = host.host.scheduler.getJobs().keySet().iterator().next();
            assertTrue(host.host.scheduler.runJob(purge).isSuccess());
            List<String> left = Arrays.stream(host.bean(ActiveObjects.class).find(RememberMe.class, Query.select()))
                    .map(RememberMe::getUserKey).toList();
            assertEquals(List.of("current-user"), left);
        }
    }
}
