package com.dordedor.twofactor.core.utils;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

public class DateUtils {

    /**
     * This method returns time(in seconds) between two dates.
     *
     * @param firstDate  - the first date.
     * @param secondDate - the second date.
     * @return - the time between two dates in seconds.
     */
    public static long getSecondsBetweenDates(Date firstDate, Date secondDate) {
        ZonedDateTime firstTime = firstDate.toInstant().atZone(ZoneId.systemDefault());
        ZonedDateTime secondTime = secondDate.toInstant().atZone(ZoneId.systemDefault());
        Duration duration = Duration.between(firstTime, secondTime);
        return duration.getSeconds();
    }


}
