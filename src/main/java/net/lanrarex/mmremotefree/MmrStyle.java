/*
 * Applies the fixed gray theme and a background image to one activity, and turns theme color
 * attributes into color values for it. Every method reads the stored activity, so none may run
 * after onDestroy clears it, or it throws NullPointerException.
 */
package net.lanrarex.mmremotefree;

import android.util.TypedValue;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.lanrarex.mmremotefree.activities.MediaMonkeyRemoteActivity;
import net.lanrarex.mmremotefree.controls.FastImageView;

public class MmrStyle {
    MediaMonkeyRemoteActivity _activity;

    public MmrStyle(MediaMonkeyRemoteActivity context){
        _activity = context;
    }

    public void onDestroy(){
        _activity = null;
    }

    public void setBackground(){
        FastImageView backgroundImage = _activity.findViewById(R.id.imgBackground);
        try {
            backgroundImage.setBitmapFromImageResource(R.drawable.background_yellow, false, true);
        }
        catch(Exception ex){
            // A failure while loading the background is only reported to Crashlytics and goes no
            // further.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    public void setTheme(){
        _activity.setTheme(R.style.MMTheme_Gray);
    }

    /**
     * Resolves a color attribute from the current theme.
     */
    public int getColor(Colors color) {
        switch (color){
            case PopupContainer: return getColor(R.attr.Color_PopupContainer);
            case LibraryNodeSelected: return getColor(R.attr.Color_LibraryNodeSelected);
            // Both current constants have a case, so only a constant added without one reaches
            // this and gets 0.
            default: return 0;
        }
    }

    private int getColor(int attrId){
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, an attribute that points to another resource is followed
        // through to its final value before data is read.
        _activity.getTheme().resolveAttribute(attrId, typedValue, true);
        return typedValue.data;
    }

    public enum Colors {
        LibraryNodeSelected,
        PopupContainer
    }
}
