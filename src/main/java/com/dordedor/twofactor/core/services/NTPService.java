package com.dordedor.twofactor.core.services;

/**
 * Reports the server clock offset in milliseconds and whether it counts as out of sync.
 */
public interface NTPService {
    long getServerDifferenceMillis();
    boolean isTimeOutOfSync();
}
