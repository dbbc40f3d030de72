/*
 * Callback contract for a sleep dialog: save delivers minutes, seconds and an exit Commands value,
 * and cancel takes no arguments.
 */
package net.lanrarex.mmremotefree.listeners;

import net.lanrarex.mmremotefree.communication.Commands;

public interface ISleepDialogListener
{
    void save(int minutes, int seconds, Commands exitCommand);

    void cancel();
}
