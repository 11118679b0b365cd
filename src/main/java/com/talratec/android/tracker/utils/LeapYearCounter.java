/*
 * Counts the Gregorian leap years before 1970 once, at construction, and keeps the result in a
 * field.
 */
package com.talratec.android.tracker.utils;

import java.util.ArrayList;

public final class LeapYearCounter {
    /**
     * Initialised before yearCache below, so during this call yearCache is still null and the null
     * checks skip the cache.
     */
    private final int leapYears = countLeapYears();

    public LeapYearCounter() {
        super();
    }
    
    private final ArrayList<int[]> yearCache = new ArrayList<int[]>(5);    

    private final int countLeapYears() {

        // -1 marks "not cached"; the loop also counts year 0 as leap, which cancels it, giving
        // 477, the leap years from 1 to 1969.
        int leapYears = -1;
        boolean isLeapYear;
        if (yearCache != null) {
            for (int[] yearAndLeapYearsArray : yearCache) {
                if (yearAndLeapYearsArray != null && yearAndLeapYearsArray[0] == 1970) {
                    leapYears = yearAndLeapYearsArray[1];
                }
            }
        }
        if (leapYears == -1) {
            for (int year = 0; year < 1970; year++) {
                isLeapYear = (((year % 4) == 0) && (((year % 100) != 0) || ((year % 400) == 0)));
                if (isLeapYear) {
                    leapYears++;
                }
            }
            if (yearCache != null) {
                yearCache.add(new int[] { 1970, leapYears });
            }
        }
        return leapYears;
    }
}
