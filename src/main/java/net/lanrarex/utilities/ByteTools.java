/*
 * Byte-array helpers that check a buffer's filled tail, find a byte pattern and copy an inclusive
 * range.
 */
package net.lanrarex.utilities;

public class ByteTools {

    /**
     * total is the count of filled bytes, so only positions total minus the pattern length up to
     * total-1 are compared; a 14-byte buffer with a 5-byte pattern compares indices 9 through 13.
     */
    public static boolean endsWith(byte[] array, byte[] pattern, int total){
        if(total < pattern.length) return false;
        if(array == null) return false;
        int j = 0;
        for(int i = total - pattern.length; i < total; i++){
            if(array[i] != pattern[j++]) return false;
        }
        return true;
    }
    
    /**
     * Tries each start position whose byte equals pattern[0] and returns the first full match;
     * {1,2,3,2,3} searched for {2,3} gives 1.
     */
    public static int indexOfByteSequence(byte[] data, byte[] pattern){
    	if(data.length < pattern.length) return -1;
    	for(int i = 0; i < data.length; i++){
    		if(data[i] == pattern[0]){
    			boolean equal = true;
    			for(int j = 1; j < pattern.length; j++){
    				// A partial match running past the end of the data is no match
    				if(i+j >= data.length || data[i+j] != pattern[j]){
    					equal = false;
    					break;
    				}
    			}
    			if(equal){
    				return i;
    			}
    		}
    	}
    	return -1;
    }
    
    /**
     * end is inclusive: start 2 and end 4 copy three bytes.
     */
    public static byte[] subset(byte[] data, int start, int end){
    	byte[] result = new byte[end-start+1];
    	for(int i = start; i <= end; i++){
    		result[i-start] = data[i];
    	}
    	return result;
    }
}
