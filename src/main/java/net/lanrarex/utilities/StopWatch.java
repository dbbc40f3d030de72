/*
 * Measures wall-clock milliseconds since construction or the last reset; log prints that lap and
 * restarts it.
 */
package net.lanrarex.utilities;

public class StopWatch {
    long _last = Long.MIN_VALUE;

    public StopWatch() {
        reset();
    }

    public StopWatch(String beforeString){
        this();

        if(beforeString != null && !beforeString.equals("")) System.out.println(beforeString);
    }

    public StopWatch(String beforeString, boolean preventLoggingBeforeString){
        this();

        if(beforeString != null && !beforeString.equals("") && !preventLoggingBeforeString) System.out.println(beforeString);
    }

    public void reset(){
        _last = System.currentTimeMillis();
    }

    public long elapsed(){
        return System.currentTimeMillis()-_last;
    }

    /**
     * Elapsed time is read before reset so the printed value is the lap just finished, and
     * consecutive log calls therefore report separate intervals, not a running total.
     */
    public void log(String format){
        long ms = elapsed();
        reset();

        if(StringTools.contains(format, "{0}"))
            System.out.println(StringTools.format(format, ms));
        else
            System.out.println(format + " " + StringTools.format("", ms));
    }
}
