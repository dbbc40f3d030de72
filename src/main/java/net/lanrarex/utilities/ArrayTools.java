/*
 * Static helpers for joining, converting, slicing, concatenating and de-duplicating arrays and
 * collections, mostly of strings. The varargs join overloads forward to the start-index forms.
 * Those build the result by string concatenation, put no separator before the first emitted
 * element and render null elements as nothing. The set variants follow the set's iteration order.
 */
package net.lanrarex.utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ArrayTools{

    /**
     * Joins the string representations of all the objects in the input array into a single string, separating the
     * objects (and their string representations) with the specified separator string.
     */
    public static String join(String separator, Object... objects) {
        return join(separator,objects,0);
    }

    public static String join(String separator, Integer... objects) {
        return join(separator,objects,0);
    }

    /**
     * Elements before startIndex are skipped, and the separator goes only between emitted
     * elements, so a startIndex equal to the length returns an empty string. For example,
     * separator "-" over {a, b, c} from index 1 gives "b-c".
     */
    public static String join(String separator, Object[] objects, int startIndex) {
        String result = "";
        for(int i = startIndex; i < objects.length; i++) {
            result += (i == startIndex ? "" : separator) + (objects[i] == null ? "" : objects[i].toString());
        }
        return result;
    }

    public static String join(String separator, Integer[] objects, int startIndex) {
        String result = "";
        for(int i = startIndex; i < objects.length; i++) {
            result += (i == startIndex ? "" : separator) + (objects[i] == null ? "" : objects[i].toString());
        }
        return result;
    }

    public static String join(String separator, HashSet<Integer> set) {
        // toArray returns Object[], so this call resolves to the Object varargs overload with the
        // set's elements as the array, in the HashSet's iteration order.
        return join(separator, set.toArray());
    }

    public static String join(String separator, String... objects) {
        return join(separator,objects,0);
    }

    public static String join(String separator, String[] objects, int startIndex) {
        String result = "";
        for(int i = startIndex; i < objects.length; i++) {
            result += (i == startIndex ? "" : separator) + (objects[i] == null ? "" : objects[i].toString());
        }
        return result;
    }

    /**
     * A first flag replaces the index check because a Set has no positions.
     */
    public static String join(String separator, Set<String> objects) {
        String result = "";
        boolean first = true;
        for(String s : objects) {
            result += (first ? "" : separator) + (s == null ? "" : s);
            first = false;
        }
        return result;
    }

    public static String[] toArray(ArrayList<String> objects) {
        // A null list is treated as empty rather than failing.
        if(objects == null) return new String[0];
        String[] result = new String[objects.size()];
        for(int i=0;i<objects.size();i++) {
            result[i] = objects.get(i);
        }
        return result;
    }

    /**
     * Every element must be non-null, since each one's toString is called directly.
     */
    public static String[] toStringArray(Object[] objects) {
        String[] result = new String[objects.length];
        for(int i=0;i<objects.length;i++) {
            result[i] = objects[i].toString();
        }
        return result;
    }

    /**
     * Parses each element's text as a decimal int, so a non-numeric element throws
     * NumberFormatException from Integer.parseInt.
     */
    public static Integer[] toIntArray(Object[] objects) {
        Integer[] result = new Integer[objects.length];
        for(int i=0;i<objects.length;i++) {
            result[i] = Integer.parseInt(objects[i].toString());
        }
        return result;
    }

    public static String[] toStringArray(int[] objects) {
        String[] result = new String[objects.length];
        for(int i=0;i<objects.length;i++) {
            result[i] = Integer.toString(objects[i]);
        }
        return result;
    }

    /**
     * startIndex must lie between 0 and the array length; a value above the length makes the
     * result size negative. Skipping 1 of three elements gives a two-element copy.
     */
    public static String[] skip(String[] objects, int startIndex) {
        String[] result = new String[objects.length-startIndex];
        for(int i = startIndex; i < objects.length; i++) {
            result[i-startIndex] = objects[i];
        }
        return result;
    }

    public static String[] append(String[] array, String toAppend) {
        return append(array, new String[] {toAppend});
    }

    /**
     * When either side is empty, the other array itself is returned rather than a copy, so changes
     * to the result can reach the caller's array.
     */
    public static String[] append(String[] array1, String[] array2) {
        if(array1.length == 0) return array2;
        if(array2.length == 0) return array1;

        String[] result = new String[array1.length + array2.length];
        for(int i=0;i<array1.length;i++) {
            result[i] = array1[i];
        }
        for(int i=0;i<array2.length;i++) {
            result[array1.length+i] = array2[i];
        }

        return result;
    }

    /**
     * Keeps the first occurrence of each value in the original order. ArrayList.contains makes
     * this quadratic in the input size, and equal nulls collapse to one.
     */
    public static String[] distinct(String[] incoming) {
        ArrayList<String> filtered = new ArrayList<>();

        for(String s : incoming) {
            if(!filtered.contains(s)){
                filtered.add(s);
            }
        }

        return filtered.toArray(new String[0]);
    }

    /**
     * Elements must be non-null because equals is called on each array element; a null search
     * object then never matches.
     */
    public static <T> boolean contains(T[] array, T object) {
        for(T t : array){
            if(t.equals(object)){
                return true;
            }
        }
        return false;
    }
}
