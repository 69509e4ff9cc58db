/*
 * Points the NTP time check at a local TimeServer through a system property, then reads the sync
 * endpoint's answer as the server's offset changes.
 */
package com.dordedor.twofactor.core;

import com.dordedor.twofactor.core.services.impl.NTPServiceImpl;
import org.junit.jupiter.api.Test;
import standin.TestHost;
import standin.TimeServer;

import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TimeCheckJobTest {
    static final String SYNC = "/rest/authpluginresources/1.0/time_service/get_ntp_time_sync";

    @Test
    void timeCheckAgainstTheLocalTimeServer() throws Exception {
        // The property is global, so its prior value is saved and put back in finally, with a
        // fallback when none was set.
        String before = System.getProperty(NTPServiceImpl.TIME_SERVER_PROPERTY);
        try (TimeServer time = new TimeServer(0, 0); TestHost host = new TestHost()) {
            System.setProperty(NTPServiceImpl.TIME_SERVER_PROPERTY, "localhost:" + time.getPort());
            TestHost.Client client = host.client();
            // A zero offset answers false and a one-minute offset true, so true marks clocks that
            // are apart.
            assertEquals("false", client.get(SYNC).body());
            time.setOffsetMillis(TimeUnit.MINUTES.toMillis(1));
            assertEquals("true", client.get(SYNC).body());
        } finally {
            System.setProperty(NTPServiceImpl.TIME_SERVER_PROPERTY, before == null ? "localhost:10123" : before);
        }
    }
}
