/*
 * Checks that a started TestHost loads the plug-in with its REST resources and scheduled jobs in
 * place, and that the plug-in's logout call ends the host login. Each test starts its own host and
 * closes it in try-with-resources.
 */
package standin;

import com.atlassian.scheduler.config.JobConfig;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HostStartTest {

    @Test
    void startLoadsThePluginAndSchedulesThePurge() throws Exception {
        try (TestHost host = new TestHost()) {
            TestHost.Client alice = host.client().login("alice");
            assertTrue(alice.get("/").body().contains("Logged in as alice"));
            var totp = alice.get("/rest/authpluginresources/1.0/totp_resources/get_totp");
            assertEquals(200, totp.statusCode());
            assertTrue(totp.body().contains("\"secretKey\""));
            // The first registered job is taken, so the host must have at least one; its runner
            // key must end with :RememberMeJobRunner.
            JobConfig purge = host.host.scheduler.getJobs().values().iterator().next();
            assertTrue(purge.getJobRunnerKey().toString().endsWith(":RememberMeJobRunner"));
        }
    }

    @Test
    void logoutEndsTheHostLogin() throws Exception {
        try (TestHost host = new TestHost()) {
            TestHost.Client alice = host.client().login("alice");
            assertEquals(200, alice.get("/rest/authpluginresources/1.0/tfaservices/logout").statusCode());
            assertTrue(alice.get("/").body().contains("Not logged in"));
        }
    }
}
