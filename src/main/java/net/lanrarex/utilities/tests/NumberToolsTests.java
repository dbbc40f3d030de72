/*
 * Exercises NumberTools: runTests runs the padding checks and then the cropping checks, printing a
 * progress line after each group returns. Every check passes the expected value first and the call
 * result second.
 */
package net.lanrarex.utilities.tests;

import net.lanrarex.testing.TestBase;
import net.lanrarex.utilities.NumberTools;

public class NumberToolsTests extends TestBase
{
    @Override
    public void runTests() throws Exception{
        padTests();
        System.out.println("      > padTests OK");

        cropTests();
        System.out.println("      > cropTests OK");
    }

    private void cropTests() throws Exception {
        // Arguments read as lower bound, upper bound, value. With bounds 10 and 20, 5 becomes 10,
        // 15 stays 15 and 50 becomes 20. The zero-width range 0..0 maps every value to 0.
        test(0, NumberTools.crop(0, 0, 0));
        test(0, NumberTools.crop(0, 0, 5));
        test(0, NumberTools.crop(0, 0, -5));

        test(10, NumberTools.crop(10, 20, 5));
        for(int i = 10;i<21;i++){
            test(i, NumberTools.crop(10, 20, i));
        }
        for(int i = -10;i<10;i++){
            test(10, NumberTools.crop(10, 20, i));
        }
        for(int i = 21;i<100;i++){
            test(20, NumberTools.crop(10, 20, i));
        }
    }

    private void padTests() throws Exception {
        // pad(value, width) fills with leading zeros up to width. Width 0 or 1 still gives "0",
        // and 12354 at width 3 stays whole rather than being cut.
        test("0", NumberTools.pad(0, 0));
        test("0", NumberTools.pad(0, 1));
        test("00", NumberTools.pad(0, 2));
        test("000", NumberTools.pad(0, 3));

        test("12354", NumberTools.pad(12354, 3));
        test("022", NumberTools.pad(22, 3));
        test("02", NumberTools.pad(2, 2));
    }
}
