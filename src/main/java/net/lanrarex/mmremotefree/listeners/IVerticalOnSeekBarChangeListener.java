package net.lanrarex.mmremotefree.listeners;

import android.view.View;

public interface IVerticalOnSeekBarChangeListener
{
    /**
     * fromUser separates user drags from programmatic value changes.
     */
    void onValueChanged(View v, int value, boolean fromUser);
}
