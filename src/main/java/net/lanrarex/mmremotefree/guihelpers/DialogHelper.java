/*
 * Shows a simple titled dialog with an Ok button that logs actionCode as a tracked action when
 * pressed. If building or showing the dialog throws, the error is logged and the message is shown
 * as the controller's long message instead, so the user still sees it.
 */
package net.lanrarex.mmremotefree.guihelpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class DialogHelper {
    private static final String Label = "DialogHelper";

    public static void showOk(final Context context, final String title, final String message, final String actionCode) {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.trackAction(actionCode);
                        }
                    }).create().show();
        } catch(Exception e) {
            Log.e(Label, "Failed to show dialog: " + title, e);
            MmRemoteController.get().showLongMessage(message);
        }
    }
}
