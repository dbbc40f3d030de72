/*
 * String helpers for indexed placeholder substitution, substring tests, a delimiter split that
 * keeps empty fields, and blank checks.
 */
package net.lanrarex.utilities;

import java.util.ArrayList;
import java.util.Iterator;

public class StringTools {

    /**
     * Replaces every occurrence of {i} with args[i].toString() for each i in order, so args must
     * be non-null, and text inserted for an earlier index is scanned for later placeholders.
     * format("{0}:{1}", 4, 12) gives "4:12".
     */
    public static String format(String format, Object... args){
        for(int i = 0; i < args.length; i++){
            format = format.replace("{" + i + "}", args[i].toString());
        }
        return format;
    }

    public static boolean contains(String str, String search){
        return str.indexOf(search)>-1;
    }

    public static String[] split(String str, String token){

        boolean byAllChars = token.equals("");
        if(byAllChars){
            char[] charArray = str.toCharArray();
            String[] stringArray = new String[charArray.length];
            for(int i = 0; i < charArray.length; i++){
                stringArray[i] = String.valueOf(charArray[i]);
            }
            return stringArray;
        }

        // The pieces and the delimiters in order; a StringTokenizer would take each character of a
        // longer token as a delimiter of its own.
        ArrayList<String> tokens = new ArrayList<String>();
        int start = 0;
        // Collects text pieces and delimiter occurrences in order, searching each time from just
        // past the previous delimiter.
        for(int next = str.indexOf(token); next >= 0; next = str.indexOf(token, start)){
            if(next > start) tokens.add(str.substring(start, next));
            tokens.add(token);
            start = next + token.length();
        }
        if(start < str.length()) tokens.add(str.substring(start));
        Iterator<String> st = tokens.iterator();
        ArrayList<String> split = new ArrayList<String>();

        // The flag records that a piece was just added. A delimiter right after a piece adds
        // nothing, while a delimiter at the start or after another delimiter adds an empty field,
        // and a final delimiter adds a trailing empty field. "a,,b" split on "," yields a, an
        // empty field, then b.
        boolean lastTokenWasDelimiter = false;
        while(st.hasNext()) {
            String s = st.next();
            if(s.equals(token)) {
                if(lastTokenWasDelimiter){
                    lastTokenWasDelimiter = false;
                }else{
                    split.add("");
                }
                if(!st.hasNext()){
                    split.add("");
                }
            }else{
                split.add(s);
                lastTokenWasDelimiter = true;
            }
        }

        return split.toArray(new String[0]);
    }

    public static boolean isNullOrEmpty(String line) {
        if(line == null) return true;
        // Whitespace-only text counts as empty.
        if(line.trim().equals("")) return true;
        return false;
    }
}
