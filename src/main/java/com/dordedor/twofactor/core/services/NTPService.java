package com.dordedor.twofactor.core.services;

/**
 * Reports the server clock offset in seconds and whether it counts as out of sync.
 */
public interface NTPService {
    long getServerDifferenceSeconds();
    boolean isTimeOutOfSync();
}
