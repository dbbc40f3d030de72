/*
 * Fetches playlist track details for a batch of positions through the shared status object and
 * passes the result back to ListDetailsLoader.postLoad.
 */
package net.lanrarex.mmremotefree.models;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.utilities.ArrayTools;

public class PlaylistDetailsLoader extends ListDetailsLoader{
    private static final String Label = "PlaylistDetailsLoader";

    public PlaylistDetailsLoader(ArrayList<LibraryNode> list) {
        super(list);
    }

    /**
     * Sends the batch's indices as a comma-separated list. A failure still calls postLoad(null), so
     * loading can continue.
     */
    @Override
    protected void internalLoadDetailsForIndices(Integer[] indices) {
        // Joins the batch into a comma-separated string: [3, 7, 12] becomes "3,7,12".
        String sIndices = ArrayTools.join(",", indices);

        try{
            Log.d(Label, "Loading details for indices " + sIndices);
            // The indices returned by loadTrackDetailsByIndex go straight to postLoad; a null
            // return counts as a failed batch.
            this.postLoad(MmRemoteController.status().loadTrackDetailsByIndex(sIndices));
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            this.postLoad(null);
        }
    }
}
