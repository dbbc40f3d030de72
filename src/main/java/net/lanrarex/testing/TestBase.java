/*
 * Provides assertion helpers that throw an Exception with an expected/actual message on the first
 * mismatch, and a static runner that drives each utility test suite in a fixed order. Suites
 * subclass it, implement runTests as calls to the test overloads, and are created by run. Any
 * exception stops the remaining suites, prints a failure banner and stack trace, and skips the
 * timing line.
 */
package net.lanrarex.testing;

import net.lanrarex.utilities.StopWatch;
import net.lanrarex.utilities.StringTools;
import net.lanrarex.utilities.tests.ArrayToolsTests;
import net.lanrarex.utilities.tests.ByteToolsTests;
import net.lanrarex.utilities.tests.CalendarToolsTests;
import net.lanrarex.utilities.tests.NumberToolsTests;
import net.lanrarex.utilities.tests.StringToolsTests;

/**
 * A base class for unit tests.
 *
 */
public abstract class TestBase {

    /**
     * Runs every check of one suite and must throw on the first failure, because run treats a
     * normal return as success.
     */
    public abstract void runTests() throws Exception;

    protected void test(boolean expected, boolean actual) throws Exception {
        if (expected != actual) {
            throw new Exception(StringTools.format("Expected '{0}', actual: '{1}'", expected, actual));
        }
    }

    /**
     * Relies on expected.equals, so expected must not be null; a null actual simply counts as a
     * mismatch.
     */
    protected void test(String expected, String actual) throws Exception {
        if (!expected.equals(actual)) {
            throw new Exception(StringTools.format("Expected '{0}', actual: '{1}'", expected, actual));
        }
    }

    /**
     * Compares lengths first, so a length mismatch is reported as two ints before any element is
     * read, and the element loop never indexes past actual.
     */
    protected void test(String[] expected, String[] actual) throws Exception {
        test(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            test(expected[i], actual[i]);
        }
    }

    protected void test(int[] expected, int[] actual) throws Exception {
        test(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            test(expected[i], actual[i]);
        }
    }

    /**
     * Each byte pair goes through the int overload by widening, so the message shows signed
     * decimal values.
     */
    protected void test(byte[] expected, byte[] actual) throws Exception {
        test(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            test(expected[i], actual[i]);
        }
    }

    protected void test(int expected, int actual) throws Exception {
        if (expected != actual) {
            throw new Exception(StringTools.format("Expected '{0}', actual: '{1}'", expected, actual));
        }
    }

    /**
     * The StopWatch starts before the first suite, and its log substitutes the elapsed
     * milliseconds for {0}. A failure is caught here and printed rather than rethrown, so the void
     * return gives callers no signal.
     */
    public static void run(){
        try {
            StopWatch sw = new StopWatch();

            System.out.println("Running unit tests: ");

            System.out.println(" > ByteToolsTests");
            new ByteToolsTests().runTests();
            System.out.println(" > CalendarToolsTests");
            new CalendarToolsTests().runTests();
            System.out.println(" > ArrayToolsTests");
            new ArrayToolsTests().runTests();
            System.out.println(" > NumberToolsTests");
            new NumberToolsTests().runTests();
            System.out.println(" > StringToolsTests");
            new StringToolsTests().runTests();

            sw.log("Unit tests passed in {0} ms.");
        } catch (Exception e) {
            System.out.println("UNIT TESTS FAILED!");
            e.printStackTrace();
        }
    }
}
