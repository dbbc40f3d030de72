package net.lanrarex.mmremotefree.listeners;

import android.view.View;

public interface IVerticalOnSeekBarChangeListener
{
    /**
     * isFinal is true for the value at which a touch ends (release or cancel), false while it moves
     * and for values set by code.
     */
    void onValueChanged(View v, int value, boolean isFinal);
}
