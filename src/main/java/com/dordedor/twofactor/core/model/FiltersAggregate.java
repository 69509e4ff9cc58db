/*
 * Holds filter criteria of user, action, IP and a date range, turning day strings into Dates that
 * cover whole days.
 */
package com.dordedor.twofactor.core.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FiltersAggregate {
    private String username;
    private Date startDate;
    private Date finishDate;
    private String action;
    private String userIp;

    public FiltersAggregate(String username, String startDate, String finishDate, String action, String userIp) {
        this.username = username;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Input in yyyy-MM-dd form gets a fixed time appended, midnight for start and 23:59:59 for
        // finish, so both end days are included.
        this.startDate = parseDate(startDate, dateFormat, "00:00:00");
        this.finishDate = parseDate(finishDate, dateFormat, "23:59:59");
        this.action = action;
        this.userIp = userIp;
    }

    private Date parseDate(String date, SimpleDateFormat dateFormat, String time) {
        try {
            // A null or unparseable string gives a null Date instead of an exception, so either
            // date getter may return null.
            return dateFormat.parse(date + " " + time);
        } catch (Exception e) {
            return null;
        }
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public String getUsername() {
        return username;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getAction() {
        return action;
    }

    public String getUserIp() {
        return userIp;
    }
}
