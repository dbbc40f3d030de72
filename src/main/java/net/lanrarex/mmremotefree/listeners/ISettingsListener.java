/*
 * Callback contract receiving the Settings object and the name of the property that changed.
 */
package net.lanrarex.mmremotefree.listeners;

import net.lanrarex.mmremotefree.Settings;

public interface ISettingsListener
{
    void onSettingsChanged(Settings settings, String property);
}
