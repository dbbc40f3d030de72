/*
 * Pads integers with leading zeros and clamps values into a range.
 */
package net.lanrarex.utilities;

public class NumberTools {

	/**
	 * Numbers already at least digits long come back unchanged; pad(7, 2) gives "07".
	 */
	public static String pad(int number, int digits){
		String result = Integer.toString(number);
		while(result.length() < digits){
			result = "0"+result;
		}
		return result;
	}

	public static int crop(int min, int max, int value) {
		if(value < min) return min;
		if(value > max) return max;
		return value;
	}
}
