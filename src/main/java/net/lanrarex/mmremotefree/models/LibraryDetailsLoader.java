/*
 * Fetches server data for a run of placeholder rows in one LibraryNode's child list as scrolling
 * asks for them, then posts a library redraw to the main thread. Failures are recorded in
 * Crashlytics and reported through postLoad(null).
 */
package net.lanrarex.mmremotefree.models;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class LibraryDetailsLoader extends ListDetailsLoader
{
    private final static String Label = "LibraryDetailsLoader";
    public static boolean talkToMe = false;
    final private LibraryNode node;

    public LibraryDetailsLoader(LibraryNode node)
    {
        super(node.Contents);
        this.node = node;
    }

    @Override
    protected void internalLoadDetailsForIndices(Integer[] indices) {
        // An empty child list makes get(0) throw, and it is handled like any other failure.
        try {
            LibraryNode root = node.Contents.get(0);
            if(!node.ContentsLoaded()) {
                _indices.clear();
                postLoad(null);
                return;
            }

            // Only the first consecutive run from indices[0] is requested: indices 4, 5, 6, 9 load
            // 4 to 6, a count of 3.
            int sequenceStart = indices[0], lastIndex = indices[0];
            for(int i = 1; i < indices.length; i++) {
                if(indices[i] == lastIndex + 1) {
                    lastIndex = indices[i];
                }
            }

            Log.d(Label, "Loading details for sequence " + sequenceStart + " to " + lastIndex);
            postLoad(node.loadFolderContentsByCommand(Commands.GetLibraryContents, sequenceStart, lastIndex - sequenceStart + 1));
            _mainThreadHandler.post(()->
            {
                MmRemoteController.library().onRefresh();
            });
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            postLoad(null);
        }
    }
}
