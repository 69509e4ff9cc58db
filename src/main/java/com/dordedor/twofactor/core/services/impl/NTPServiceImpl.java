/*
 * Measures the local clock's offset from an NTP server over UDP, with a five-second timeout. The
 * clock counts as out of sync when the offset reaches ten whole seconds. The server comes from a
 * system property, or from a default host when the property is unset.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.services.NTPService;

import java.io.IOException;
import java.net.InetAddress;

import javax.inject.Named;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;

@Named
public class NTPServiceImpl implements NTPService {

    private static final int OUT_OF_SYNC_SECONDS = 10;
    private static final int MILLIS_TO_SECONDS_DIFF = 1000;
    private static final int DEFAULT_TIMEOUT_MILLIS = 5000;
    private static final String TIME_SERVER_ADDRESS = "time.google.com";
    /** System property naming the time server as host or host:port; read on every check. */
    public static final String TIME_SERVER_PROPERTY = "authplugin.ntp.server";


    @Override
    public long getServerDifferenceMillis() {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(DEFAULT_TIMEOUT_MILLIS);
        try {
            client.open();
            // A value of "host:port" splits into host and port; with no colon, the standard NTP
            // port is used.
            String[] server = System.getProperty(TIME_SERVER_PROPERTY, TIME_SERVER_ADDRESS).split(":");
            InetAddress inetAddress = InetAddress.getByName(server[0]);
            TimeInfo info = client.getTime(inetAddress, server.length > 1 ? Integer.parseInt(server[1]) : NtpV3Packet.NTP_PORT);
            info.computeDetails();
            client.close();
            // computeDetails must run first so that getOffset holds the offset, in milliseconds.
            return info.getOffset();
        } catch (IOException e) {
            // close the socket, then just return 0
            client.close();
        }
        // Reached only after an IOException; a failed query reports 0, which isTimeOutOfSync
        // treats as in sync.
        return 0;
    }

    @Override
    public boolean isTimeOutOfSync() {
        // Integer division truncates toward zero: 9999 ms gives 9 and stays in sync, while -10500
        // ms gives -10, whose absolute value 10 is out of sync.
        return Math.abs(getServerDifferenceMillis() / MILLIS_TO_SECONDS_DIFF) >= OUT_OF_SYNC_SECONDS;
    }
}
