/*
 * Collects a time of day and an action for a sleep timer and hands both to the listener. Labels
 * and their commands sit in two parallel lists, and the Save handler uses the spinner position to
 * pick the command. The time picker starts ten minutes from now in 24-hour form. Cancel and Save
 * both notify the listener before dismissing.
 */
package net.lanrarex.mmremotefree.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.listeners.ISleepDialogListener;

public class SetSleepDialog extends Dialog
{
    private Spinner mActionPicker;
    private TimePicker mMinutePicker;
    private ISleepDialogListener mReadyListener;

    // mList holds the labels, mCommands the matching command at the same index
    private ArrayList<String> mList;
    /**
     * Same order as mList, so a spinner position selects the matching command.
     */
    private ArrayList<Commands> mCommands;
    private Context mContext;

    public SetSleepDialog(Context ctx, ISleepDialogListener listener)
    {
        super(ctx);

        mReadyListener = listener;
        mContext = ctx;

        mList = new ArrayList<>();
        mCommands = new ArrayList<>();

        // Adding, removing or reordering a label requires the same change in mCommands, or Save
        // sends the wrong command.
        mList.add("Pause immediately");
        mList.add("Stop immediately");
        mList.add("Stop after finishing song");
        mList.add("Put computer to sleep");
        mList.add("Hibernate computer");
        mList.add("Shut down computer");
        mList.add("Start playing");

        mCommands.add(Commands.Pause);
        mCommands.add(Commands.Stop);
        mCommands.add(Commands.StopAfterCurrent);
        mCommands.add(Commands.ComputerSleep);
        mCommands.add(Commands.ComputerHibernate);
        mCommands.add(Commands.ComputerShutDown);
        mCommands.add(Commands.Play);

        setTitle("Sleep timer");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_sleep);

        mActionPicker = findViewById(R.id.dialog_spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, mList);
        mActionPicker.setAdapter(adapter);
        // Index 2 preselects "Stop after finishing song", which matches Commands.StopAfterCurrent.
        mActionPicker.setSelection(2);

        mMinutePicker = findViewById(R.id.dialog_time_picker);
        mMinutePicker.setIs24HourView(true);

        // Adding ten minutes carries into the hour and day, so 23:55 starts the picker at 00:05.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 10);
        mMinutePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        mMinutePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

        Button btnSave = findViewById(R.id.dialogOK);
        Button btnCancel = findViewById(R.id.dialogCancel);
        btnSave.setOnClickListener(v -> {
            final int selectedCommandIndex = mActionPicker.getSelectedItemPosition();
            // Only hour, minute and command are passed; the date is not, so any next-day handling
            // lies with the listener.
            mReadyListener.save(mMinutePicker.getCurrentHour(), mMinutePicker.getCurrentMinute(), mCommands.get(selectedCommandIndex));
            dismiss();
        });
        btnCancel.setOnClickListener(v -> {
            // The listener hears about the cancel before the dialog closes.
            mReadyListener.cancel();
            dismiss();
        });
    }
}
