package net.lanrarex.utilities;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StringTools {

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

        StringTokenizer st = new StringTokenizer(str, token, true);
        ArrayList<String> split = new ArrayList<String>();

        boolean lastTokenWasDelimiter = false;
        while(st.hasMoreTokens()) {
            String s = st.nextToken();
            if(s.equals(token)) {
                if(lastTokenWasDelimiter){
                    lastTokenWasDelimiter = false;
                }else{
                    split.add("");
                }
                if(!st.hasMoreTokens()){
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
        if(line.trim().equals("")) return true;
        return false;
    }
}
