/*
 * Turns media-button broadcasts into widget action broadcasts. LockScreenControls registers this
 * class as its media button receiver component. onReceive takes the KeyEvent from the intent
 * extras and keeps only key-down events. It then maps the key code to an action string with
 * getAction and sends the PendingIntent that WidgetBase.getPendingIntent builds for that action,
 * so lock-screen buttons share the widget's command path. A failed send is logged and otherwise
 * ignored.
 */
package net.lanrarex.mmremotefree.lockscreen;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.widget.WidgetBase;

public class MusicIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
        // A missing intent, action or extras bundle ends handling silently, so a malformed
        // broadcast is dropped before getAction().equals or getExtras().get could fail on null.
        if (intent == null || intent.getAction() == null || intent.getExtras() == null) return;

        if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
		{
            Object eventObject = intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

            if(eventObject == null) return;

            KeyEvent event = (KeyEvent) eventObject;

            // A single press delivers both a down and an up event, so acting only on ACTION_DOWN
            // sends one command per press instead of two.
            if(event.getAction() != KeyEvent.ACTION_DOWN) return;

            try
			{
                // If the PendingIntent has been cancelled, the command is lost; the exception is
                // only logged and no retry is made.
                getPendingIntent(context, getAction(event.getKeyCode())).send();
            } catch (PendingIntent.CanceledException e)
			{
                Log.e("MIR", "Failed to onReceive", e);
			}
		}
	}

    private PendingIntent getPendingIntent(Context context, String action)
	{
        // Addressed to the widget receiver that handles these actions.
        return WidgetBase.getPendingIntent(context, action);
    }

    /**
     * Maps a media key code to a widget action string; for example, KEYCODE_MEDIA_PREVIOUS gives
     * the action ending in MEDIA_PREV.
     */
    private String getAction(int key)
	{
        switch (key)
		{
            case KeyEvent.KEYCODE_MEDIA_NEXT: 		return "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_NEXT";
            case KeyEvent.KEYCODE_MEDIA_PAUSE: 		return "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PAUSE";
            case KeyEvent.KEYCODE_MEDIA_PLAY: 		return "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PLAY";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PLAYPAUSE";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: 	return "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PREV";
            case KeyEvent.KEYCODE_MEDIA_STOP: 		return "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_STOP";
			// Any key code not listed above falls back to play/pause, so every key-down event
			// still sends some command.
			default: 								return "net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PLAYPAUSE";
		}
	}
}
