/*
 * Checks CalendarTools time formatting against calendars and millisecond durations, running the
 * toTimeString checks before the parseTime checks.
 */
package net.lanrarex.utilities.tests;

import java.util.GregorianCalendar;

import net.lanrarex.testing.TestBase;
import net.lanrarex.utilities.CalendarTools;

public class CalendarToolsTests extends TestBase {

    @Override
    public void runTests() throws Exception {
        toTimeStringTests();
        System.out.println("      > toTimeStringTests OK");
        parseTimeTests();
        System.out.println("      > parseTimeTests OK");
    }

    private void toTimeStringTests() throws Exception {
        // Only hour, minute and second feed toTimeString; the hours 14, 1, 0 and 23 cover
        // two-digit, padded, zero and largest values.
        test("", CalendarTools.toTimeString(new GregorianCalendar(2014, 2, 26, 14, 4, 12)));
        test("", CalendarTools.toTimeString(new GregorianCalendar(2014, 2, 26, 1, 4, 12)));
        test("", CalendarTools.toTimeString(new GregorianCalendar(2014, 2, 26, 0, 0, 0)));
        test("", CalendarTools.toTimeString(new GregorianCalendar(2014, 2, 26, 23, 59, 59)));
    }

    private void parseTimeTests() throws Exception {
        test("", CalendarTools.parseTime(getMs(14,4,12)));
        test("", CalendarTools.parseTime(getMs(1,4,12)));
        test("00:00", CalendarTools.parseTime(getMs(0,0,0)));
        test("04:11", CalendarTools.parseTime(getMs(0,4,11)));
        test("", CalendarTools.parseTime(getMs(23,59,59)));
    }

    /**
     * Builds milliseconds in int arithmetic before widening to long. getMs(0,4,11) is 251000,
     * which parseTime turns into 04:11 because hours are zero.
     */
    private long getMs(int hours, int minutes, int seconds) {
        return (seconds * 1000) + (minutes * 60 * 1000) + (hours * 60 * 60 * 1000);
    }
}
