/*
 * Exercises the ArrayTools helpers through the TestBase assertions, running seven groups in
 * sequence and printing an OK line after each. The first failing check throws out of runTests, so
 * the remaining groups do not run.
 */
package net.lanrarex.utilities.tests;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.lanrarex.testing.TestBase;
import net.lanrarex.utilities.ArrayTools;

public class ArrayToolsTests extends TestBase{
    
    @Override
    public void runTests() throws Exception {
        toArrayTests();
        System.out.println("      > toArrayTests OK");
        toStringArrayTests();
        System.out.println("      > toStringArrayTests OK");
        joinTests();
        System.out.println("      > joinTests OK");
        skipTests();
        System.out.println("      > skipTests OK");
        appendTests();
        System.out.println("      > appendTests OK");
        distinctTests();
        System.out.println("      > distinctTests OK");
        containsTests();
        System.out.println("      > containsTests OK");
    }

    /**
     * Covers single-element and empty arrays as well as three-element ones; with an empty array
     * the loop never runs, so contains returns false.
     */
    private void containsTests() throws Exception {
        test(true, ArrayTools.contains(new String[] {"", "", ""}, ""));
        test(true, ArrayTools.contains(new String[] {"", "", ""}, ""));
        test(true, ArrayTools.contains(new String[] {"", "", ""}, ""));
        test(false, ArrayTools.contains(new String[] {"", "", ""}, ""));
        test(false, ArrayTools.contains(new String[] {"", "", ""}, ""));
        test(false, ArrayTools.contains(new String[] {"", "", ""}, ""));
        test(false, ArrayTools.contains(new String[] {""}, ""));
        test(false, ArrayTools.contains(new String[] {}, ""));
    }

    /**
     * Inputs of seven, five, two, one and zero elements check that duplicates collapse and that an
     * empty input gives an empty array.
     */
    private void distinctTests() throws Exception {
        test(new String[] {"","",""}, ArrayTools.distinct(new String[]{"","","","","","",""}));
        test(new String[] {""}, ArrayTools.distinct(new String[]{"","","","",""}));
        test(new String[] {""}, ArrayTools.distinct(new String[]{"",""}));
        test(new String[] {""}, ArrayTools.distinct(new String[]{""}));
        test(new String[] {}, ArrayTools.distinct(new String[]{}));
    }

    /**
     * The single-string form wraps the value and reuses the array form. The empty-left and
     * empty-right cases reach the early returns that hand back the other array.
     */
    private void appendTests() throws Exception {
        test(new String[] {""}, ArrayTools.append(new String[]{},""));
        test(new String[] {"",""}, ArrayTools.append(new String[]{""},""));
        test(new String[] {"","",""}, ArrayTools.append(new String[]{"",""},""));
        test(new String[] {"","","",""}, ArrayTools.append(new String[]{"","",""},""));
        test(new String[] {"","","","","","",""}, ArrayTools.append(new String[]{"","",""},new String[]{"","","",""}));
        test(new String[] {"","","",""}, ArrayTools.append(new String[]{},new String[] {"","","",""}));
        test(new String[] {"","","",""}, ArrayTools.append(new String[]{"","","",""}, new String[] {}));
    }

    /**
     * Checks the int-to-string conversion by comparing lengths first and then each element.
     */
    private void toStringArrayTests() throws Exception {
        test(new String[]{}, ArrayTools.toStringArray(new int[] {}));
        test(new String[]{""}, ArrayTools.toStringArray(new int[] {}));
        test(new String[]{"","","",""}, ArrayTools.toStringArray(new int[] {}));
    }

    /**
     * array3 reaches the Integer overload. mixed and the literal varargs call reach the Object
     * overload with Integer elements, and the literal call also has a trailing null that is
     * rendered as nothing. The start-index cases run from 0 up to the full length of four, where
     * no element is emitted.
     */
    private void joinTests() throws Exception {
        String[] array1 = new String[] {"","","",""};
        Set<String> set1 = new HashSet<>();
        set1.add("");
        set1.add("");
        set1.add("");
        set1.add("");
        Integer[] array3 = {5,7};
        Object[] mixed = {"", 2, -1, ""};

        test("", ArrayTools.join("", array1));
        test("", ArrayTools.join("", set1));
        test("", ArrayTools.join("", new String[] {}));
        test("", ArrayTools.join("", new String[] {"","","",""}));
        test("", ArrayTools.join("", new String[] {"",""}));
        test("", ArrayTools.join("", new String[] {"",""}));
        test("", ArrayTools.join("", new String[] {"","","","",""}));
        test("", ArrayTools.join("", array3));
        test("", ArrayTools.join("", new String[] {"",""}));
        test("", ArrayTools.join("", new String[] {""}));
        test("", ArrayTools.join("", new String[] {"","","",""},0));
        test("", ArrayTools.join("", new String[] {"","","",""},1));
        test("", ArrayTools.join("", new String[] {"","","",""},2));
        test("", ArrayTools.join("", new String[] {"","","",""},3));
        test("", ArrayTools.join("", new String[] {"","","",""},4));
        test("", ArrayTools.join("", mixed));
        test("", ArrayTools.join("","",2,-1,"",null));
    }

    /**
     * Reuses one list, growing it from empty to one and then five elements, so each check also
     * depends on the earlier additions.
     */
    private void toArrayTests() throws Exception {
        ArrayList<String> array = new ArrayList<>();

        test(new String[0], ArrayTools.toArray(array));

        array.add("");
        test(new String[] {""}, ArrayTools.toArray(array));

        array.add("");
        array.add("");
        array.add("");
        array.add("");
        test(new String[] {"","","","",""}, ArrayTools.toArray(array));
    }

    /**
     * startIndex runs from 0 to the full length 3, giving copies of three, two, one and zero
     * elements.
     */
    private void skipTests() throws Exception {
        String[] array = {"","",""};

        test(array, ArrayTools.skip(array, 0));
        test(new String[] {"",""}, ArrayTools.skip(array, 1));
        test(new String[] {""}, ArrayTools.skip(array, 2));
        test(new String[] {}, ArrayTools.skip(array, 3));
    }
}
