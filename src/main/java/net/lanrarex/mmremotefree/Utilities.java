/*
 * Maps a 0 to 100 rating to one of two sets of star drawables, converts between
 * density-independent pixels and pixels, and writes debug log lines such as a forced stack trace
 * and a timestamped caller name. Both public rating pairs differ only in the drawable set they
 * hand to the shared private lookup. The one-argument overloads pass false, so an unset rating
 * gets the zero-star image.
 */
package net.lanrarex.mmremotefree;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utilities {
    public static int getFlatRatingImage(int rating) { return getFlatRatingImage(rating, false); }
    public static int getFlatRatingImageWithoutOutline(int rating) { return getFlatRatingImageWithoutOutline(rating, false); }

    public static int getFlatRatingImage(int rating, boolean showQuestionMarkImageIfNotSet)
    {
        return getRatingImage(
            R.drawable.stars_flat_0_out,
            R.drawable.star_question_out,
            new int[] {
                R.drawable.stars_flat_1_out,  R.drawable.stars_flat_2_out,  R.drawable.stars_flat_3_out,
                R.drawable.stars_flat_4_out,  R.drawable.stars_flat_5_out,  R.drawable.stars_flat_6_out,
                R.drawable.stars_flat_7_out,  R.drawable.stars_flat_8_out,  R.drawable.stars_flat_9_out,
                R.drawable.stars_flat_10_out, R.drawable.stars_flat_11_out
            }, rating, showQuestionMarkImageIfNotSet);
    }

    public static int getFlatRatingImageWithoutOutline(int rating, boolean showQuestionMarkImageIfNotSet)
    {
        return getRatingImage(
            R.drawable.stars_flat_0,
            R.drawable.star_question,
            new int[] {
                R.drawable.stars_flat_1,  R.drawable.stars_flat_2,  R.drawable.stars_flat_3,
                R.drawable.stars_flat_4,  R.drawable.stars_flat_5,  R.drawable.stars_flat_6,
                R.drawable.stars_flat_7,  R.drawable.stars_flat_8,  R.drawable.stars_flat_9,
                R.drawable.stars_flat_10, R.drawable.stars_flat_11
            }, rating, showQuestionMarkImageIfNotSet);
    }

    /**
     * Ratings are clamped to -1..100, and -1 means not set, returning the question-mark or
     * zero-star image. Other ratings are divided by ten and rounded half up: 47 gives 4.7, rounded
     * to 5, so imageIds[5] is returned; 44 gives 4; 100 gives 10, the last of the 11 entries.
     * Index 0 of each passed array is the stars_flat_1 drawable, so a rating of 0 to 4 returns it.
     */
    private static int getRatingImage(int zeroStarImageId, int questionMarkImageId, int[] imageIds, int rating, boolean showQuestionMarkImageIfNotSet)
    {
        if(rating < -1) rating = -1;
        if(rating > 100) rating = 100;

        if(rating == -1 && showQuestionMarkImageIfNotSet)
            return questionMarkImageId;
        
        if (rating == -1)
            return zeroStarImageId;

        int steps = Math.round((rating / 10f));
        if (steps < 0)
            steps = 0;

        if(steps >= imageIds.length)
            steps = imageIds.length - 1;

        return imageIds[steps];
    }

    /**
     * Logs under tag "Test" with an exception caught from an integer division by zero, so the log
     * entry carries the current call stack.
     */
    public static void printStackTrace()
    {
        try
        {
            int i = 5/0;
        }
        catch(Exception e)
        {
            Log.e("Test", "Forced stack trace.", e);
        }
    }

    /**
     * Integer division by zero throws an ArithmeticException that is not caught here, so it
     * propagates to the caller.
     */
    public static void provoke()
    {
        int i = 5/0;
    }

    /**
     * Scales by densityDpi / 160, the baseline density: on a 480 dpi screen 10 dp become 30 px.
     */
    public static float dpsToPixels(float DPs, Context context)
    {
        return DPs * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Divides by the same factor as dpsToPixels, so 30 px on a 480 dpi screen give 10 dp.
     */
    public static float pixelsToDps(float pixels, Context context)
    {
        return pixels / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static void time()
    {
        time("");
    }

    /**
     * Logs under tag "TIMER" the wall-clock time with milliseconds, such as "[14:05:09.123]",
     * followed by the calling class, method and the extra text.
     */
    public static void time(String additionalText)
    {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
        Date resultdate = new Date(System.currentTimeMillis());
        StackTraceElement caller = null;
        StackTraceElement[] els = Thread.currentThread().getStackTrace();
        // Skip the stack frames of this class to find the calling method
        for(int i = 2; i<els.length; i++)
        {
            // Matching by name suffix also skips the no-argument time() overload, so the reported
            // caller is the first frame whose class name does not end in "Utilities".
            if(!els[i].getClassName().endsWith("Utilities"))
            {
                caller = els[i];
                break;
            }
        }
        Log.d("TIMER", "[" + df.format(resultdate) + "]: " + caller.getClassName() + "." + caller.getMethodName() + "()  \t" + additionalText);
    }
}
