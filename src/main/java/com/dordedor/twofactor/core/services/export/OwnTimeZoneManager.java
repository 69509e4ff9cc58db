/*
 * Supplies the time zone used for dates in exported spreadsheets.
 */
package com.dordedor.twofactor.core.services.export;

import java.util.TimeZone;

import javax.annotation.Nonnull;

public interface OwnTimeZoneManager {
    @Nonnull
    TimeZone getUserTimeZone();
}
