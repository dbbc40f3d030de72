/*
 * Builds the help and about screen. It fills the about entry with version and remote ID details,
 * and routes clicks to a support email, the tutorial, the license list, a crash report email or a
 * log export. Every button goes through onPreferenceClick, which dispatches on the preference key.
 * The crash report includes the log only when the talkers setting passes its check.
 */
package net.lanrarex.mmremotefree.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.Settings;
import net.lanrarex.mmremotefree.activities.TutorialActivity;
import net.lanrarex.mmremotefree.base.PreferenceFragmentBase;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.UUID;

public class HelpSettingsFragment extends PreferenceFragmentBase implements Preference.OnPreferenceClickListener {
    @Override
    protected String getFragmentId() { return "HelpSettingsFragment"; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_help);

        setClickListeners();
    }

    private void setClickListeners() {

        String ID = MmRemoteController.settings().getUniqueID();
        // The remote ID shown to the user is the stored unique ID followed by the control string
        // that UUID.uniqueIDControl derives from it.
        String remoteID = ID + UUID.uniqueIDControl(ID);

        // The server version is read once, so the summary shows whatever version had been seen
        // when the screen was created.
        findPreference("btnAbout").setSummary("MMRemote\nApp version: " + Settings.AppVersion + "\nServer version: " + NetworkResponse.LastServerVersion + "\nRemoteID: " + remoteID);
        findPreference("btnSendEmail").setOnPreferenceClickListener(this);
        findPreference("btnStartTutorial").setOnPreferenceClickListener(this);
        findPreference("btnLicenses").setOnPreferenceClickListener(this);
        // btnPrivacy has no branch in onPreferenceClick, so its click returns false and the
        // framework falls back to the preference's own intent, if one is set.
        findPreference("btnPrivacy").setOnPreferenceClickListener(this);
        findPreference("btnSendCrash").setOnPreferenceClickListener(this);
        findPreference("btnExportLog").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        Log.trackAction("HelpSettingsFragment, onPreferenceClick, " + preference.getKey());

        if (preference.getKey().equals("btnSendEmail")) {
            String subject = "MMRemote";
            String message = "";

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // Only the recipient and subject are filled in. The body starts empty, and the chooser
            // lets the user pick a mail app.
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            // Add the message.
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);

            //Show the dialog
            startActivity(Intent.createChooser(emailIntent, "Send mail with ..."));

            return true;
        }

        if(preference.getKey().equals("btnStartTutorial")) {
            // Request code 0 tags the tutorial's result.
            startActivityForResult(new Intent(getActivity().getBaseContext(), TutorialActivity.class), 0);
            return true;
        }

        if(preference.getKey().equals("btnLicenses")) {
            // Opens SettingsActivity with the type "license" and the title to display.
            return launchSetting(SettingsActivity.class, "Libraries and licenses", "license");
        }

        if(preference.getKey().equals("btnSendCrash")) {
            sendManualCrashReport();
            return true;
        }

        if(preference.getKey().equals("btnExportLog")) {
            exportLog();
            return true;
        }

        return false;
    }

    private void sendManualCrashReport() {
        String talkers = MmRemoteController.settings().getTalkers();
        if(talkers == null) talkers = "";
        // talkers survives only when it is "a", "A", or made only of '0' and '1' characters;
        // anything else empties it. Example: "0110" is kept and the log is attached, while "01x"
        // is cleared and the report says no log config was found.
        if(talkers.length() > 0 && !talkers.equals("a") && !talkers.equals("A"))
        {
            for(int i = 0; i < talkers.length(); i++)
            {
                char c = talkers.charAt(i);
                if(c == '0' || c == '1') continue;
                talkers = "";
                break;
            }
        }

        boolean hasLog = talkers.length() > 0;

        String log = "App version: " + Settings.AppVersion + ", " + Settings.SimpleAppVersion + ", " + Settings.CommunicationVersion + "\n\n";

        if(!hasLog){
            log += "NO LOG CONFIG FOUND!\n\n\n\n\n";
        }else{
            log += "Log: \n" + Log.getLog(30000);
        }

        // The body places the version line and the log between two copies of the request to
        // describe the problem, so the request stays visible at either end.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MMRemote Error Report");

        // Add the message.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please explain your problem here. If you don't, I have no idea what's wrong, and this bug report cannot be used!\n\n" + log + "\n\n\n\n\nPlease explain your problem here. If you don't, I have no idea what's wrong, and this bug report cannot be used!");

        //Show the dialog
        startActivity(Intent.createChooser(emailIntent, "Send mail with ..."));
    }

    private void exportLog() {
        try {
            // flushLog writes the log through the activity and returns the location shown in the
            // message; any failure is reported in a message instead.
            String exported = Log.flushLog(getActivity());
            MmRemoteController.get().showLongMessage("Exported to " + exported);
        }catch(Exception e){
            Log.e("AdvSettings", "Failed to export log.",e);
            MmRemoteController.get().showLongMessage("Failed to export log: " + e.getMessage());
        }
    }

    private boolean launchSetting(Class<?> settingsClass, String title, String type) {
        Intent settings = new Intent(getActivity(), settingsClass);
        settings.putExtra("title", title);
        settings.putExtra("type", type);
        startActivity(settings);

        // Always true, so a click branch can return the call directly.
        return true;
    }
}
