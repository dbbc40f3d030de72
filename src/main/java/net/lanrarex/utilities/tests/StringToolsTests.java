/*
 * Checks StringTools formatting, substring search, splitting and blank detection. runTests calls
 * the four groups in a fixed order and prints a progress line only after each group's method
 * returns. Every check passes the expected value first and the call result second.
 */
package net.lanrarex.utilities.tests;

import net.lanrarex.testing.TestBase;
import net.lanrarex.utilities.StringTools;

public class StringToolsTests extends TestBase
{
    @Override
    public void runTests() throws Exception
    {
        formatTests();
        System.out.println("      > formatTests OK");

        containsTests();
        System.out.println("      > containsTests OK");

        splitTests();
        System.out.println("      > splitTests OK");

        isNullOrEmptyTests();
        System.out.println("      > isNullOrEmptyTests OK");
    }

    private void isNullOrEmptyTests() throws Exception {
        test(true, StringTools.isNullOrEmpty(null));
        test(true, StringTools.isNullOrEmpty(""));
        // Strings made only of spaces count as empty, while text such as "null" or "0" does not.
        test(true, StringTools.isNullOrEmpty("  "));
        test(true, StringTools.isNullOrEmpty("        "));

        test(false, StringTools.isNullOrEmpty("t"));
        test(false, StringTools.isNullOrEmpty("bruno"));
        test(false, StringTools.isNullOrEmpty("null"));
        test(false, StringTools.isNullOrEmpty("0"));
    }

    private void splitTests() throws Exception {
        // An empty input yields no elements whatever the separator, and an empty separator splits
        // the text into single characters.
        test(new String[]{}, StringTools.split("", ""));
        test(new String[]{}, StringTools.split("", "€"));

        test(new String[]{"a","b","c"}, StringTools.split("abc", ""));
        test(new String[]{"a","b","c"}, StringTools.split("a,b,c", ","));
        // Unlike String.split, empty fields are kept at both ends. For example, ",,,a" has three
        // separators and so four fields, three of them empty.
        test(new String[]{"a","b","c","",""}, StringTools.split("a,b,c,,", ","));
        test(new String[]{"","","a","b","c","",""}, StringTools.split(",,a,b,c,,", ","));
        test(new String[]{"","","",""}, StringTools.split(",,,", ","));
        test(new String[]{"","","","a"}, StringTools.split(",,,a", ","));
        // Separators such as | and ., which are regex metacharacters, are expected to match
        // literally.
        test(new String[]{"a","b","c","",""}, StringTools.split("a|b|c||", "|"));
        test(new String[]{"a","b","c","",""}, StringTools.split("a.b.c..", "."));
        test(new String[]{"a","b","c","",""}, StringTools.split("a\u00b5b\u00b5c\u00b5\u00b5", "\u00b5"));
        // A lone separator gives the empty field before it and the empty field after it.
        test(new String[]{"",""}, StringTools.split(".", "."));
    }

    private void containsTests() throws Exception {
        String name = "bruno";
        test(true, StringTools.contains(name, "b"));
        test(true, StringTools.contains(name, "r"));
        test(true, StringTools.contains(name, "u"));
        test(true, StringTools.contains(name, "n"));
        test(true, StringTools.contains(name, "o"));
        test(true, StringTools.contains(name, "bruno"));
        test(true, StringTools.contains(name, "bru"));
        test(true, StringTools.contains(name, "run"));
        // The empty string counts as contained in any string.
        test(true, StringTools.contains(name, ""));

        test(false, StringTools.contains(name, "hakon"));
        // A needle longer than the text is not found, even when it begins with the whole text.
        test(false, StringTools.contains(name, "brunor"));
        test(false, StringTools.contains(name, "a"));
    }

    private void formatTests() throws Exception {
        test("abc", StringTools.format("{0}", "abc"));
        test("abc", StringTools.format("a{0}", "bc"));
        test("abc", StringTools.format("{0}bc", "a"));
        test("abc", StringTools.format("a{0}c", "b"));
        // Placeholders {n} pick the nth extra argument and may repeat. Non-String arguments such
        // as the char 'c' are inserted as their text.
        test("abcabc", StringTools.format("{0}{0}", "abc"));
        test("abcabc", StringTools.format("{0}{1}", "abc", "abc"));
        test("abcabc", StringTools.format("{0}{1}", "abca", "bc"));
        test("abc", StringTools.format("{0}{1}{2}", "a","b",'c'));
        test("a,b:c", StringTools.format("{0},{1}:{2}", "a","b",'c'));
    }
}
