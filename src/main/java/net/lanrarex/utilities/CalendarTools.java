package net.lanrarex.utilities;

import java.util.Calendar;

public class CalendarTools {

    public static String toTimeString(Calendar c){
        return StringTools.format("{0}:{1}:{2}", NumberTools.pad(c.get(Calendar.HOUR_OF_DAY), 2), NumberTools.pad(c.get(Calendar.MINUTE), 2), NumberTools.pad(c.get(Calendar.SECOND), 2));
    }

    /**
     * Formats a duration in milliseconds as mm:ss, prefixed by HH: when it spans at least an hour.
     * Hours are not wrapped at 24.
     *
     * @param timestamp The duration (in milliseconds).
     * @return The formatted duration.
     */
    public static String parseTime(long timestamp) {
        int seconds = (int) (timestamp / 1000) % 60;
        int minutes = (int) ((timestamp / (1000 * 60)) % 60);
        int hours = (int) ((timestamp / (1000 * 60 * 60)));

        return (hours > 0 ? (hours < 10 ? "0" : "") + Integer.toString(hours) + ":" : "") + (minutes < 10 ? "0" : "") + Integer.toString(minutes) + ":" + ((seconds >= 10) ? "" : "0") + seconds;
    }
}
