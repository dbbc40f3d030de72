/*
 * Hosts one settings fragment in a single container and also navigates between settings pages. The
 * launching intent's title and type extras choose the screen. With no extras the main menu
 * fragment is shown, with this activity as its click listener. Each menu click starts either the
 * servers screen or a new instance of this activity whose title and type select a sub-page, so the
 * same class serves every level.
 */
package net.lanrarex.mmremotefree.settings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.activities.HomeActions;
import net.lanrarex.mmremotefree.activities.ServersActivity;
import net.lanrarex.mmremotefree.base.ActivityBase;

public class SettingsActivity extends ActivityBase implements Preference.OnPreferenceClickListener {

    // region XXX Activity lifecycle handing

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        initialize("SettingsActivity");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // replace swaps out whatever fragment the container already holds, including one restored
        // after recreation, so only one settings fragment is shown.
        fragmentTransaction.replace(R.id.pnlFragment, getSettingsFragment());
        fragmentTransaction.commit();

        String title = getSettingsTitle();
        showHomeButton(title);
        setHomeAction(HomeActions.Up);
    }

    /**
     * Falls back to "Settings" when there are no extras or no title extra.
     */
    private String getSettingsTitle(){
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            String title = extras.getString("title");
            if(title != null) return title;
        }

        return "Settings";
    }

    /**
     * The type extra maps to a fragment: advanced gives PerformanceSettingsFragment, and bonus,
     * general, help and license give their matching fragments. No extras, or an unmatched type,
     * falls through to the main menu.
     */
    private Fragment getSettingsFragment(){
        Bundle extras = getIntent().getExtras();

        if(extras != null){
            String type = extras.getString("type");

            if(type.equals("advanced")) return new PerformanceSettingsFragment();
            else if(type.equals("bonus")) return new BonusSettingsFragment();
            else if(type.equals("general")) return new GeneralSettingsFragment();
            else if(type.equals("help")) return new HelpSettingsFragment();
            else if(type.equals("license")) return new LicenseSettingsFragment();
        }

        SettingsFragment fragment = new SettingsFragment();
        // The menu fragment attaches this listener to its entries in its onCreate, so it is set
        // here, before the transaction runs.
        fragment.setListener(this);

        return fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The server entry opens ServersActivity directly; the other keys reopen this activity
        // with a title and type. For example, btnBuy sends title "Bonus feature settings" and type
        // "bonus", which getSettingsFragment turns into BonusSettingsFragment.
        if(preference.getKey().equals("btnSettingsServer")) return launchSetting(ServersActivity.class);
        else if(preference.getKey().equals("btnSettingsGeneral")) return launchSetting(SettingsActivity.class, "General settings", "general");
        else if(preference.getKey().equals("btnSettingsAdvanced")) return launchSetting(SettingsActivity.class, "Advanced settings", "advanced");
        else if(preference.getKey().equals("btnSettingsHelp")) return launchSetting(SettingsActivity.class, "Help settings", "help");
        else if(preference.getKey().equals("btnBuy")) return launchSetting(SettingsActivity.class, "Bonus feature settings", "bonus");
        return false;
    }

    private boolean launchSetting(Class c){
        startActivity(new Intent(this, c));
        return true;
    }
    /**
     * Both overloads return true, so onPreferenceClick can pass their result straight back as
     * handled.
     */
    private boolean launchSetting(Class c, String title, String type){
        Intent intent = new Intent(this, c);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        startActivity(intent);
        return true;
    }

    // endregion
}
