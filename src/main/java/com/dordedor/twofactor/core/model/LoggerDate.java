/*
 * Time-range choices, each a count of days or, when isMonth is true, a count of months.
 */
package com.dordedor.twofactor.core.model;

public enum LoggerDate {
    ONE_DAY(1, false),
    ONE_WEEK(7, false),
    TWO_WEEKS(14, false),
    ONE_MONTH(1, true),
    SIX_MONTHS(6, true),
    /**
     * ALL is 999 months, about 83 years.
     */
    ALL(999, true);

    private int value;
    private boolean isMonth;

    LoggerDate(int value, boolean isMonth) {
        this.value = value;
        this.isMonth = isMonth;
    }

    public int getValue() {
        return value;
    }

    public boolean isMonth() {
        return isMonth;
    }
}
