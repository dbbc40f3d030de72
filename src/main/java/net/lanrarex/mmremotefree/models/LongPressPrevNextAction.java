/*
 * Parses a dash-separated setting. A first part of "0" selects TrackInfo; anything else selects
 * Jump, with Increment set to the second part times 1000, so "1-30" gives 30000.
 */
package net.lanrarex.mmremotefree.models;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LongPressPrevNextAction {
    public LongPressPrevNextType Type = LongPressPrevNextType.TrackInfo;
    public int Increment = 10 * 1000;

    public LongPressPrevNextAction(String data){
        String[] parts = data.split("-");
        if(parts[0].equals("0")){
            Type = LongPressPrevNextType.TrackInfo;
        }else{
            Type = LongPressPrevNextType.Jump;

            Increment = 10 * 1000;
            try{
                Increment = Integer.parseInt(parts[1]) * 1000;
            }catch(Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
