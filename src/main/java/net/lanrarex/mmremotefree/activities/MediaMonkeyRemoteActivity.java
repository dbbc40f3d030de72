/*
 * Main screen of the remote: it hosts player, now-playing, library and search fragments under
 * action bar tabs with a side drawer, and turns network results and status changes into toasts and
 * message panel refreshes. onCreate registers this instance with the shared MmRemoteController,
 * builds the tabs and drawer, and starts a one-second counter on a Handler that advances the
 * playback position and redraws the player; onPause clears the Handler and onResume schedules it
 * again. Tab selection flows through onTabSelected into internalSetCurrentTab, which replaces the
 * fragment in pnlTabContent. When the layout has pnlTabletMain, the player sits there permanently
 * and no Media tab is created. onDestroy unregisters listeners under the same keys used to add
 * them.
 */
package net.lanrarex.mmremotefree.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.MMRApplication;
import net.lanrarex.mmremotefree.MmrStyle;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.Settings;
import net.lanrarex.mmremotefree.base.ActivityBase;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.communication.NetworkStatus;
import net.lanrarex.mmremotefree.controls.MessagePanel;
import net.lanrarex.mmremotefree.dialogs.SetSleepDialog;
import net.lanrarex.mmremotefree.fragments.LibraryFragment;
import net.lanrarex.mmremotefree.fragments.MediaPlayerFragment;
import net.lanrarex.mmremotefree.fragments.PlaylistFragment;
import net.lanrarex.mmremotefree.fragments.SearchFragment;
import net.lanrarex.mmremotefree.gui.arrayadapters.DrawerMenuArrayAdapter;
import net.lanrarex.mmremotefree.gui.arrayadapters.LibraryNodeArrayAdapterBase;
import net.lanrarex.mmremotefree.interfaces.IMessageBroadcaster;
import net.lanrarex.mmremotefree.listeners.IDataListener;
import net.lanrarex.mmremotefree.listeners.IErrorStatusListener;
import net.lanrarex.mmremotefree.listeners.INetworkCommandListener;
import net.lanrarex.mmremotefree.listeners.ISafePlaylistListener;
import net.lanrarex.mmremotefree.listeners.ISearchListener;
import net.lanrarex.mmremotefree.listeners.ISettingsListener;
import net.lanrarex.mmremotefree.listeners.ISleepDialogListener;
import net.lanrarex.mmremotefree.mediamonkey.DataClient;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.BillingController;
import net.lanrarex.mmremotefree.models.BonusFeature;
import net.lanrarex.mmremotefree.models.OverriddenVolume;
import net.lanrarex.mmremotefree.models.SearchQuery;
import net.lanrarex.mmremotefree.models.Status;
import net.lanrarex.mmremotefree.models.StatusChangeReport;
import net.lanrarex.mmremotefree.settings.SettingsActivity;

import org.json.JSONException;

/**
 * Implementing the listener interfaces lets this single instance serve as the callback for
 * requests, settings, error status, the safe playlist, search, status reports and view clicks.
 */
@SuppressWarnings("deprecation")
public class MediaMonkeyRemoteActivity extends ActivityBase
    implements ActionBar.TabListener,
        INetworkCommandListener,
        ISafePlaylistListener,
        IErrorStatusListener,
        ISettingsListener,
        IMessageBroadcaster,
        ISearchListener,
        View.OnClickListener,
        IDataListener {

    private Settings _settings;
    private BillingController _billing;
    /**
     * Set first thing in onDestroy; callbacks that may still arrive from the network or Handler
     * check it so they stop touching views after teardown.
     */
    private boolean _isDisposed = false;
    public MmrStyle _style;
    /**
     * Log tag used for this activity's debug and error output.
     */
    private static final String Label = "MMRA";
    /**
     * Static switch for debug logging; when it is false, some error paths record the exception to
     * Crashlytics instead of logging it.
     */
    public static boolean talkToMe = true;

    /**
     * Created only on horizontal tablets, where it stays in pnlTabletMain;
     * updateMediaPlayerFragment refreshes it alongside any player in the tab content.
     */
    private MediaPlayerFragment tabletFragment;
    private FrameLayout pnlTabletMain;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * One-shot flag read and cleared by internalSetCurrentTab, so a tab can be highlighted without
     * its fragment being rebuilt.
     */
    private boolean _dontCallInternalSetCurrentTab;
    private MessagePanel mMessagePanel;
    /**
     * Callback for requests that change what is playing: on success it reloads the data client,
     * then it always hands the response to the activity's own onRequestCompleted for the toast and
     * panel refresh. onDestroy sets it to null.
     */
    public INetworkCommandListener refreshResponse = new INetworkCommandListener() {
        @Override
        public void onRequestCompleted(NetworkResponse response) {
            if (response.Success()) {
                getData().reload();
            }
            MediaMonkeyRemoteActivity.this.onRequestCompleted(response);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initialize("MediaMonkeyRemoteActivity");
        setHomeAction(HomeActions.Nothing);

        // The settings listener, message broadcaster and context all point at this activity;
        // onDestroy removes the settings listener under the same "main" key.
        MmRemoteController.settings().setSettingsListener("main", this);
        MmRemoteController.get().setMessageBroadcaster(this);
        MmRemoteController.get().setContext(this);

        // Billing is created for each activity instance; onSettingsChanged refreshes it and
        // onDestroy disposes of it.
        _billing = MmRemoteController.get().createBilling(this);

        _settings = MmRemoteController.get().getSettings();
        // Static flag read by every library list adapter; onSettingsChanged sets it again whenever
        // settings change.
        LibraryNodeArrayAdapterBase.ShowListArt = _settings.showListArt();

        _style = new MmrStyle(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Horizontally oriented tablets use a two-column layout, permanently showing the player fragment
        // in this panel. The phone layout does not contain the panel.
        pnlTabletMain = findViewById(R.id.pnlTabletMain);

        if (talkToMe) Log.d(Label, "Starting!");

        // Start count thread.
        handler.postDelayed(_countRunnable, 1000);

        // Must exist before initializeActionBar, because adding and selecting tabs fires
        // onTabSelected, and internalSetCurrentTab refreshes this panel.
        mMessagePanel = new MessagePanel(this);

        if(talkToMe) Log.d(Label, "Initialized tabs.");

        // pnlTabletMain is already looked up at this point, which matters because
        // isHorizontalTablet decides whether a Media tab is created.
        initializeActionBar(savedInstanceState);

        initializeDrawer();

        // Passing a null field applies every setting once: update interval, billing refresh, list
        // art flag, options menu and external displays.
        onSettingsChanged(_settings, null);

        if (talkToMe) Log.d(Label, "Checking need for tutorial.");

        // The help screen opens on first launch and whenever no server is configured, for example
        // after the last server is deleted.
        if (_settings.isFirstLaunch() || MmRemoteController.get().getServers().size() == 0) {
            showNetworkHelp();
        }

        if (_settings.drawBackground())
            _style.setBackground();

        // Each listener is keyed; onDestroy removes these keys, and onResume adds "nomusicpanel"
        // again.
        MmRemoteController.errorHandler().addErrorStatusListener("main", this);
        MmRemoteController.safePlaylist().addListener("nomusicpanel", this);
        MmRemoteController.status().setStatusChangeListener("main", this);

        // On tablets the player fragment goes into the permanent side panel;
        // commitAllowingStateLoss lets the commit go through even if state has already been saved.
        if(isHorizontalTablet()) {
            tabletFragment = new MediaPlayerFragment();
            getFragmentManager().beginTransaction().replace(R.id.pnlTabletMain, tabletFragment).commitAllowingStateLoss();
        }

        // Processed last, after the controller, tabs and listeners exist, because the actions send
        // requests and show messages.
        handleShortcutExtras(getIntent());
    }

    // Extract information from the intent, if any. This allows you to assign a shortcut to
    // a widget. If this is used, a request will be sent to the server immediately to execute
    // the given command.
    private void handleShortcutExtras(Intent intent) {
        // Returns when there is no intent or it carries no extras.
        if(intent == null || intent.getExtras() == null) return;

        // The command name comes from the "ACTION" extra; without it the intent is ignored.
        String action = intent.getExtras().getString("ACTION");
        if(action != null) {
            // Shortcut actions run only with bonus features; otherwise a message is shown and the
            // method returns without removing the extra.
            if(MmRemoteController.settings().hasBonusFeatures()) {
                if (action.equals("net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PLAY_LIBRARY_NODE")) {
                    String id = intent.getExtras().getString("LIBRARYNODE_ID");
                    String type = intent.getExtras().getString("LIBRARYNODE_TYPE");
                    // Both the node id and the node type must be present and non-empty, or the
                    // request is not sent.
                    if(id == null || type == null || id.equals("") || type.equals("")) {
                        MmRemoteController.get().showLongMessage("Invalid intent. Action '" + action + "' requires LIBRARYNODE_ID and LIBRARYNODE_TYPE.");
                        return;
                    }

                    // The playlist is invalidated only when the request was actually dispatched;
                    // refreshResponse reloads the data once the server answers.
                    if(MmRemoteController.sendRequestAsyncOrShowMessage(NetworkRequest.Create(Commands.PlayLibraryNode, true, type, id), refreshResponse))
                        MmRemoteController.status().invalidatePlaylist();

                } else if (action.equals("net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PLAYPAUSE")) {
                    MmRemoteController.get().getController().togglePlay();
                } else if (action.equals("net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_STOP")) {
                    MmRemoteController.get().getController().stopPlayback();
                } else if (action.equals("net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_NEXT")) {
                    MmRemoteController.get().getController().nextTrack();
                } else if (action.equals("net.lanrarex.mmremotefree.widget.WidgetBase.MEDIA_PREV")) {
                    MmRemoteController.get().getController().previousTrack();
                } else {
                    MmRemoteController.get().showLongMessage("Unknown action: '" + action + "'.");
                }
            }else{
                MmRemoteController.get().showLongMessage("Sorry, custom intents can only be used when the bonus features are activated.");
                return;
            }

            // Removing ACTION means a later pass over the same intent does nothing; the invalid
            // library node path above returns before this point and leaves it in place.
            intent.removeExtra("ACTION");
        }
    }

    // Specifies actions to take when the user opens and closes the sliding menu, and fills the menu with items.
    private void initializeDrawer() {
        DrawerMenuArrayAdapter adapter = new DrawerMenuArrayAdapter(this);
        ListView lv = findViewById(R.id.lstDrawerMenu);
        lv.setAdapter(adapter);

        // The clicked position is matched against the adapter's item constants; items that open
        // another screen only build an intent, the others act directly, and the drawer closes in
        // every case.
        lv.setOnItemClickListener((adapterView, view, i, l) -> {
            Log.trackAction("MediaMonkeyRemoteActivity, lstDrawerMenu, onItemClick, " + i);
            Intent intent = null;
            if (i == DrawerMenuArrayAdapter.ITEM_SEARCH) openSearch();
            else if(i == DrawerMenuArrayAdapter.ITEM_COMPUTER_MENU) toggleComputerMenu();
            else if(i == DrawerMenuArrayAdapter.ITEM_SERVER_LIST) intent = new Intent(getBaseContext(), ServersActivity.class);
            else if(i == DrawerMenuArrayAdapter.ITEM_VOTE) intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://feedback.example/"));
            else if(i == DrawerMenuArrayAdapter.ITEM_SETTINGS) intent = new Intent(getBaseContext(), SettingsActivity.class);
            else if(i == DrawerMenuArrayAdapter.ITEM_HELP){
                intent = new Intent(getBaseContext(), SettingsActivity.class);
                intent.putExtra("type", "help");
            }else {
                showLongMessage("This menu item shouldn't exist. What happened?");
            }

            if (intent != null) startActivity(intent);
            mDrawerLayout.closeDrawers();
        });

        mDrawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the action bar home button to the drawer; both title strings are used as
        // the open and close descriptions.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.title, R.string.title) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerClosed(View view) {
                Log.trackAction("MediaMonkeyRemoteActivity, drawer_layout, onDrawerClosed");
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                Log.trackAction("MediaMonkeyRemoteActivity, drawer_layout, onDrawerOpened");
                // When the left menu list opens, the right-hand drawer is closed, so both drawers
                // are never open together; showRightDrawer does the reverse.
                if(drawerView == null) return;
                if (drawerView.getId() == R.id.lstDrawerMenu) {
                    mDrawerLayout.closeDrawer(Gravity.END);
                }
            }
        };

        // Registering the toggle as drawer listener keeps the home indicator in step with the
        // drawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        android.app.ActionBar bar = getActionBar();
        // Enabling the home button is what sends home presses to onOptionsItemSelected, where the
        // toggle consumes them.
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
    }

    // Sync the toggle state
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the indicator match a drawer that was reopened from saved
        // state.
        mDrawerToggle.syncState();
    }

    // Pass any configuration change to the drawer toggles
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @SuppressWarnings("ConstantConditions")
    public void openSearch(){
        // A null result means there is no usable connection; the call has already informed the
        // user.
        if(MmRemoteController.getComOrShowMessage() == null) return;
        // Search has no tab of its own, so the Library tab is highlighted without building a
        // LibraryFragment, then the search fragment is installed directly.
        setCurrentTabSilently(MainTab.Library);
        internalSetCurrentTab(MainTab.Search);
    }

    // Uses a boolean to set the tab without triggering actions attached to tabs.
    private void setCurrentTabSilently(MainTab newtab) {
        // If the tab is already selected, selectTab fires onTabReselected instead of
        // onTabSelected, so the flag is never consumed; clearing it afterwards keeps it from
        // swallowing the next real tab change.
        _dontCallInternalSetCurrentTab = true;
        setCurrentTab(newtab);
        _dontCallInternalSetCurrentTab = false;
    }

    /**
     * Holds Playlist and Library, plus Media only on phone layouts; Search never appears, so
     * setCurrentTab for a missing key passes null to selectTab.
     */
    private HashMap<MainTab, ActionBar.Tab> tabDict;

    // Creates the action tabs based on the current settings.
    private void initializeActionBar(Bundle savedInstanceState) {
        final ActionBar activeBar = getActionBar();
        activeBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        tabDict = new HashMap<>();

        // Horizontal tablets show the player in its own panel, so they get no Media tab.
        if(!isHorizontalTablet()) {
            tabDict.put(MainTab.Media, activeBar.newTab().setText("").setTag(MainTab.Media).setIcon(R.drawable.tabicon_media).setTabListener(this));
            activeBar.addTab(tabDict.get(MainTab.Media));
        }

        tabDict.put(MainTab.Playlist, activeBar.newTab().setText("").setTag(MainTab.Playlist).setIcon(R.drawable.tabicon_playlist).setTabListener(this));
        tabDict.put(MainTab.Library, activeBar.newTab().setText("").setTag(MainTab.Library).setIcon(R.drawable.tabicon_library).setTabListener(this));
        activeBar.addTab(tabDict.get(MainTab.Playlist));
        activeBar.addTab(tabDict.get(MainTab.Library));

        // The restored index follows tab order, which differs by layout: on a phone 0 is Media, on
        // a tablet 0 is Playlist. An index saved on one layout can be out of range on the other (2
        // with only two tabs), and the exception is recorded instead of crashing.
        try{
            if(savedInstanceState != null) {
                activeBar.setSelectedNavigationItem(savedInstanceState.getInt("index"));
            } else {
                activeBar.setSelectedNavigationItem(_settings.getRememberTab());
            }
        } catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onSafePlaylistChange() {
        // The playlist listener can fire off the UI thread, so the panel refresh is posted to it.
        runOnUiThread(() -> mMessagePanel.refresh());
    }

    private AlertDialog _tutorialDialog;

    // Ask whether to start tutorial.
    private void askShowTutorial() {
        try{
            // Built on the UI thread because checkAskDialogs also runs from error status
            // callbacks; the dialog is kept so closeDialogs and isAnyDialogsOpen can see it.
            runOnUiThread(() -> {
                _tutorialDialog = new AlertDialog.Builder(MediaMonkeyRemoteActivity.this)
                        .setTitle("Good to go")
                        .setMessage("It looks like you have connected to a server, and everything is ready. Let's take a look at a quick tutorial of all the exciting features!")
                        .setPositiveButton("Let's go!", (dialog, which) -> {
                            Log.trackAction("MediaMonkeyRemoteActivity, askShowTutorial, yes");
                            showTutorial();
                        })
                        .create();
                _tutorialDialog.show();
            });
        }catch(Exception ex){
            Log.e(Label, "Failed to ask tutorial.", ex);
        }
    }
    private void showTutorial() {
        // The tutorial is marked as shown before it starts, so checkAskDialogs does not ask again
        // when the activity resumes.
        if(_settings == null)
            _settings = MmRemoteController.settings();
        if(_settings != null)
            _settings.setShownTutorial(true);
        startActivityForResult(new Intent(getBaseContext(), TutorialActivity.class), 0);
    }

    private void showNetworkHelp(){
        startActivityForResult(new Intent(getBaseContext(), HelpActivity.class), 0);
    }

    @Override
    public void onSettingsChanged(Settings sender, String field) {
        // The changed field name is ignored; every dependent value is reapplied on each call.
        getData().setInterval(MediaMonkeyRemoteActivity.this, sender.getUpdateInterval());

        try{
            _billing.refresh();
        }catch(Exception ex){
            Log.e(Label, "Failed to refresh billing.", ex);
        }

        LibraryNodeArrayAdapterBase.ShowListArt = sender.showListArt();
        // Rebuilds the options menu, whose quit and bonus items depend on settings.
        invalidateOptionsMenu();

        MmRemoteController.get().updateExternalDisplays(this);
    }

    // Called when the connection fails or is reestablished.
    @Override
    public void onErrorStatusChanged() {
        // The panel refresh is skipped after teardown, but checkAskDialogs still runs and
        // recreates the controller if it has been destroyed.
        if(!_isDisposed)
            runOnUiThread(() -> mMessagePanel.refresh());

        checkAskDialogs();
    }

    // Update the player panel.
    private void updateMediaPlayerFragment() {
        // Both the permanent tablet player and a player shown in the tab content are refreshed,
        // since either or both may be present.
        if(tabletFragment != null) tabletFragment.updateCurrentlyPlaying();
        if(activeFragment instanceof MediaPlayerFragment) ((MediaPlayerFragment)activeFragment).updateCurrentlyPlaying();
    }

    private boolean sleepTimerIconSet;
    private Handler handler = new Handler();

    /**
     * Each tick cancels any duplicate, refreshes the safe playlist, advances the position by one
     * second while connected and playing, redraws the player while connected, and posts itself
     * again one second later. It stops rescheduling once the activity is disposed or the
     * controller is destroyed.
     */
    private Runnable _countRunnable = new Runnable() {
        @Override
        public void run() {
            if(_isDisposed || MmRemoteController.isDestroyed()) {
                if(handler != null) handler.removeCallbacks(_countRunnable);
                return;
            }

            handler.removeCallbacks(_countRunnable);
            Status status = getStatus();

            // Refresh the playlist (internal smart) and status (external simple) every second.
            MmRemoteController.safePlaylist().refresh();

            if (MmRemoteController.isConnectedToServer() && status.isPlaying()) {
                status.incrementSecond();
                updateMediaPlayerFragment();
            }else if(MmRemoteController.isConnectedToServer()){
                updateMediaPlayerFragment();
            }

            // Continue to count up even if disconnected and no updates occur from server, but when playback
            // has stopped, perform a hard reload.
            if(status.soonFinishedWithCurrentSong()) {
                if(talkToMe) Log.d("MC", "I decided that the song is over, and I am forcing a reload.");

                if(MmRemoteController.errorHandler().hasConnectionError())
                    status.setPlaying(false);
                else
                    forceReload(false);
            }

            scheduleCounter();
        }
    };

    /**
     * Removing before posting keeps at most one tick pending; two pending ticks would advance the
     * position by two seconds each second, for example when onResume runs while a tick is still
     * queued.
     */
    private void scheduleCounter(){
        handler.removeCallbacks(_countRunnable);
        handler.postDelayed(_countRunnable, 1000);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        int keyCode = event.getKeyCode();

        // With override on, volume key presses change the remote volume by the configured step,
        // and the matching key releases are consumed so the phone's own volume does not change as
        // well.
        if(_settings.getOverrideVolume() != OverriddenVolume.None){
            Log.trackAction("MediaMonkeyRemoteActivity, dispatchKeyEvent, " + keyCode);
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if(overrideVolume(-_settings.getHWIncrement())) return true;
                }else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if(overrideVolume(_settings.getHWIncrement())) return true;
                }
            }
            if(event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) return true;
            }
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            // With override off, volume keys show a hint and still fall through to the default
            // handling.
            showLongMessage("If you want to control the volume with the hardware buttons, enable it in settings.");
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.trackAction("MediaMonkeyRemoteActivity, onKeyDown, " + keyCode);
        // Back is handled in order: the library fragment first gets a chance to navigate within
        // itself, then phones return to the player, tablets leave search for the playlist, and
        // otherwise the task moves to the background instead of finishing.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(activeFragment instanceof LibraryFragment){
                LibraryFragment lf = (LibraryFragment)activeFragment;
                if(lf.backButtonPressed()) return true;
            }

            // If we are not in the media tab, or in a large tablet (which doesn't have the media tab, but
            // instead permanently shows the player in a separate panel) we move the back button to
            // take us to the media player, unless the player is already focused.
            if(!isHorizontalTablet() && !(activeFragment instanceof MediaPlayerFragment)){
                setCurrentTab(MainTab.Media);
                return true;
            } else if(isHorizontalTablet() && activeFragment instanceof SearchFragment) {
                setCurrentTab(MainTab.Playlist);
                return true;
            }
            // onBackButtonPressed returns false, so this branch moves the task back and keeps the
            // activity alive.
            if(!onBackButtonPressed()) {
                moveTaskToBack(true);
                return true;
            }else{
                // Tells onBackPressed to skip the back event that this method already handled.
                ignoreNextBack = true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The new level is the stored level plus delta, clamped to 0..100: MediaMonkey volume 95 with
     * delta +10 gives 105, which becomes 100. The value is stored in the local status first, so a
     * quick second press builds on it before the server answers. Returns true to consume the key
     * even when nothing is sent.
     */
    private boolean overrideVolume(int delta) {
        OverriddenVolume type = _settings.getOverrideVolume();
        if(type == OverriddenVolume.None) return false;
        if (!_isDisposed) {
            // With no status there is no current level to adjust from, so the key is consumed and
            // nothing is sent.
            if (getStatus() == null) return true;

            Commands cmd = type == OverriddenVolume.MediaMonkey ? Commands.MMVolume : Commands.SystemVolume;
            int vol = type == OverriddenVolume.MediaMonkey ? getStatus().getMediaMonkeyVolume() : getStatus().getSystemVolume();
            vol += delta;

            if(vol > 100) vol = 100;
            if(vol < 0) vol = 0;

            if (type == OverriddenVolume.MediaMonkey) getStatus().setMediaMonkeyVolume(vol);
            else if(type == OverriddenVolume.System) getStatus().setSystemVolume(vol);

            // The request uses this activity as its callback, so a failure shows "Command failed."
            // through onRequestCompleted.
            MmRemoteController.get().getCurrentServer().sendRequestAsync(NetworkRequest.Create(cmd, vol), MediaMonkeyRemoteActivity.this);
            showLongMessage((type == OverriddenVolume.MediaMonkey ? "MediaMonkey volume" : "System volume") + " set to " + vol + ".");
        }
        return true;
    }

    private Toast messageToast;

    private void showMessage(String msg, int duration) {
        // Runs on the UI thread and does nothing when the application reports no open activities;
        // the previous toast is cancelled so quick messages, such as repeated volume presses,
        // replace each other instead of queuing.
        runOnUiThread(() -> {
            if(!((MMRApplication)getApplication()).areAnyActivitiesOpen())
                return;

            if(messageToast != null) messageToast.cancel();
            messageToast = Toast.makeText(getApplicationContext(), msg, duration);
            messageToast.show();
        });
    }

    @Override
    public void showLongMessage(String msg) {
        showMessage(msg, Toast.LENGTH_LONG);
    }

    @Override
    public void showShortMessage(String msg) {
        showMessage(msg, Toast.LENGTH_SHORT);
    }

    @Override
    public void onDestroy() {
        // Set before anything else so callbacks arriving during teardown return early.
        _isDisposed = true;

        // Listeners are removed only while the controller is alive; after Quit the controller is
        // already destroyed.
        if(!MmRemoteController.isDestroyed()){
            Settings settings = MmRemoteController.settings();
            ActionBar bar = getActionBar();

            if(settings != null && bar != null){
                // The selected tab index is saved and read back in initializeActionBar on the next
                // cold start.
                settings.setRememberTab(bar.getSelectedNavigationIndex());
            }

            MmRemoteController.settings().removeSettingsListener("main");
            MmRemoteController.safePlaylist().removeListener("nomusicpanel");
            MmRemoteController.status().removeListener("main");
            MmRemoteController.errorHandler().removeErrorStatusListener("main");
        }

        // Stops the counter and releases the style and panel; any failure is logged or recorded so
        // teardown continues.
        try{
            if(handler != null) handler.removeCallbacks(_countRunnable);
            if(_style != null) _style.onDestroy();
            mMessagePanel.onDestroy();
        }catch(Exception ex){
            if(talkToMe) Log.e("MC", "Problem disposing of count thread.", ex);
            else FirebaseCrashlytics.getInstance().recordException(ex);
        }

        // References are dropped so pending lambdas and the Handler no longer hold this activity's
        // objects.
        if(tabDict != null) tabDict.clear();
        tabDict = null;
        _settings = null;
        _style = null;
        messageToast = null;
        refreshResponse = null;
        handler = null;
        _countRunnable = null;
        _billing.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        try{
            // The counter and the panel refreshes stop while paused; onResume posts them again.
            handler.removeCallbacksAndMessages(null);
        }catch(Exception ex){
            if(talkToMe) Log.e("MC", "Problem disposing of count thread.", ex);
            else FirebaseCrashlytics.getInstance().recordException(ex);
        }

        // Dialogs are dismissed on every pause, so on resume isAnyDialogsOpen reports none and
        // checkAskDialogs may ask about the tutorial again.
        closeDialogs();

        // External displays are updated only while the activity is still in use, not when it is
        // finishing.
        if(!_isDisposed && !isFinishing())
            MmRemoteController.get().updateExternalDisplays(this);

        super.onPause();
        if(talkToMe) Log.d("MC", "Pausing");
    }

    // If a dialog is open, close it.
    private void closeDialogs(){
        closeDialog(_tutorialDialog);
        closeDialog(_sleepDialog);
    }

    // Close the given dialog (if it is open).
    private void closeDialog(Dialog dialog) {
        // Only showing dialogs are dismissed; an IllegalArgumentException from dismiss is recorded
        // rather than thrown.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onResume() {
        if(_isDisposed) return;
        super.onResume();
        // The controller's context is pointed back at this activity, since another activity may
        // have replaced it while this one was paused.
        MmRemoteController.get().setContext(this);

        Status s = MmRemoteController.status();
        // An empty playlist triggers a full reload that includes realtime info.
        if(s != null && MmRemoteController.status().getPlaylistCount() == 0) MmRemoteController.get().getDataClient().forceReload(true);

        Log.setTalkersFromSettings();
        if(talkToMe) Log.d(Label, "Resuming.");
        // onPause cleared every Handler message, so the counter is restarted here.
        scheduleCounter();
        if(talkToMe) Log.d(Label, "Set timer.");

        MmRemoteController.get().setMessageBroadcaster(this);
        MmRemoteController.get().updateExternalDisplays(this.getApplicationContext());

        MmRemoteController.get().autodetectIfNecessary(this);

        // Re-registers the playlist listener under the key used in onCreate.
        MmRemoteController.safePlaylist().addListener("nomusicpanel", this);
        mMessagePanel.resumed();
        mMessagePanel.refresh();
        // Nine extra refreshes run at 1, 2, ... 9 seconds (i * 1000 ms), so the panel follows the
        // connection as it settles; onPause cancels any that are still pending.
        for(int i = 1; i < 10; i++)
            handler.postDelayed(() -> mMessagePanel.refresh(), i * 1000);

        checkAskDialogs();
    }

    // Checks for open dialogs, tutorial, or other things that could oblige the user to do something. If
    // no other dialogs are open (to avoid nesting dialogs), this method will make changes to the state
    // of the application if necessary.
    private void checkAskDialogs(){
        // A controller destroyed by Quit is recreated here before any of its state is read.
        if(MmRemoteController.isDestroyed())
            MmRemoteController.create(this);

        if(_settings == null) _settings = MmRemoteController.settings();

        // The tutorial prompt appears only when connected, not yet shown, and with no other dialog
        // open, so dialogs are never stacked.
        if (MmRemoteController.isConnectedToServer() && !_settings.hasShownTutorial() && !isAnyDialogsOpen()) askShowTutorial();

        // The update toast appears once; the controller's flag stops it from repeating on later
        // resumes or error changes.
        if (getStatus() != null && getStatus().isServerUpdateAvailable() && !MmRemoteController.hasShownServerUpdateToast()) {
            showLongMessage("There is an update available for your server!");
            MmRemoteController.get().setHasShownServerUpdateToast(true);
        }
    }

    // Returns a boolean indicating whether any of the dialogs that restrict normal navigation is open.
    private boolean isAnyDialogsOpen() {
        if(_tutorialDialog != null && _tutorialDialog.isShowing()) return true;
        if(_sleepDialog != null && _sleepDialog.isShowing()) return true;
        return false;
    }

    /**
     * Selecting a tab fires onTabSelected, which builds the fragment; an already selected tab
     * fires onTabReselected instead.
     */
    public void setCurrentTab(MainTab newtab){
        final ActionBar activeBar = getActionBar();
        activeBar.selectTab(tabDict.get(newtab));
    }

    private Fragment activeFragment;

    @SuppressWarnings("EnumSwitchStatementWhichMissesCases")
    public void internalSetCurrentTab(MainTab newtab){
        if(_isDisposed) return;
        // The flag is consumed here, so it suppresses only the first selection after it is set.
        if(_dontCallInternalSetCurrentTab){
            _dontCallInternalSetCurrentTab = false;
            return;
        }

        // If search was requested, but we are not connected...
        if(newtab == MainTab.Search && MmRemoteController.getComOrShowMessage() == null) return;
        mMessagePanel.refresh();

        // A new fragment is built on every call; nothing is kept from the previous fragment of the
        // same tab.
        activeFragment = null;
        Log.track("active_tab", "Tab_" + newtab);
        switch(newtab){
            case Media: {
                activeFragment = new MediaPlayerFragment();
                getActionBar().setSubtitle("Player");
                break;
            }
            case Playlist:{
                activeFragment = new PlaylistFragment();
                getActionBar().setSubtitle("Now playing");
                break;
            }
            case Library:{
                activeFragment = new LibraryFragment();
                getActionBar().setSubtitle("Library");
                break;
            }
            case Search:{
                activeFragment = new SearchFragment();
                ((SearchFragment)activeFragment).setSearchListener(this);
                getActionBar().setSubtitle("Search");
                break;
            }
            default: break;
        }

        // Only the four known tabs produce a fragment; any other value leaves the content
        // unchanged.
        if(activeFragment != null) {
            invalidateOptionsMenu();
            setTabContents(activeFragment);
        }
    }

    private void setTabContents(Fragment fragment) {
        try{
            // activeFragment is set before the commit, so menu and key handlers see the new
            // fragment right away; an IllegalStateException from the transaction is logged and not
            // thrown.
            activeFragment = fragment;
            getFragmentManager().beginTransaction().replace(R.id.pnlTabContent, fragment).commitAllowingStateLoss();
        }catch(IllegalStateException ex){
            Log.e(Label, "Failed to set tab contents.", ex);
        }
    }

    public MainTab getCurrentTab(){
        // Read from the selected tab's tag, so it never returns Search; while search is shown it
        // returns Library, which openSearch selected silently.
        return (MainTab)getActionBar().getSelectedTab().getTag();
    }

    /**
     * Delegates to the shared data client; a true argument also refreshes realtime info.
     */
    public void forceReload(boolean updateRealtimeInfo) {
        MmRemoteController.get().getDataClient().forceReload(updateRealtimeInfo);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onSearchRequested(){
        openSearch();
        return false;
    }

    /**
     * Package-visible flag set by onKeyDown and cleared by onBackPressed.
     */
    boolean ignoreNextBack = false;

    // Skips the back press that onKeyDown has already handled.
    @Override
    public void onBackPressed() {
        if(ignoreNextBack) {
            ignoreNextBack = false;
            return;
        }

        onBackButtonPressed();
    }

    /**
     * Returns false, so callers treat the back press as not handled here.
     */
    private boolean onBackButtonPressed() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The single-click library actions are inflated into the "current" submenu; Rate,
        // PlaySingleNow and Duplicate are hidden there, and all icons are removed.
        inflater.inflate(R.menu.main_menu, menu);
        inflater.inflate(R.menu.librarynodelist_single_click, menu.findItem(R.id.mnuCurrent).getSubMenu());
        menu.findItem(R.id.mnuCurrent).getSubMenu().findItem(R.id.btnRate).setVisible(false);
        menu.findItem(R.id.mnuCurrent).getSubMenu().findItem(R.id.btnPlaySingleNow).setVisible(false);
        menu.findItem(R.id.mnuCurrent).getSubMenu().findItem(R.id.btnDuplicate).setVisible(false);

        for(int i = 0; i < menu.findItem(R.id.mnuCurrent).getSubMenu().size(); i++)
            menu.findItem(R.id.mnuCurrent).getSubMenu().getItem(i).setIcon(null);

        MainTab curTab = getCurrentTab();

        // Controller items show on the Media tab, and always on tablets, where the player is
        // always visible; playlist and library items show only on their tabs.
        menu.setGroupVisible(R.id.group_controller, curTab == MainTab.Media || isHorizontalTablet());
        menu.setGroupVisible(R.id.group_playlist, curTab == MainTab.Playlist);
        menu.setGroupVisible(R.id.group_library, curTab == MainTab.Library);

        // The sleep timer state behind the icon is recorded, so onStatusChanged can tell when the
        // menu must be rebuilt.
        sleepTimerIconSet = MmRemoteController.status() != null && MmRemoteController.status().hasSleepTimer();

        Settings settings = MmRemoteController.settings();
        // Buy Bonus is hidden when settings are unavailable or bonus features are already active.
        menu.findItem(R.id.btnBuyBonus).setVisible(!(settings == null || settings.hasBonusFeatures()));
        menu.findItem(R.id.mnuSleep).setIcon(sleepTimerIconSet ? R.drawable.action_sleep_set : R.drawable.action_sleep);

        if(getCurrentTab() == MainTab.Library && activeFragment instanceof LibraryFragment) {
            // The letter filter is shown only when the library fragment reports that it applies.
            menu.findItem(R.id.mnuLetterFilter).setVisible(((LibraryFragment)activeFragment).showLetterFilter());
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The quit item is shown or hidden on every menu display, following the current setting.
        menu.findItem(R.id.mnuQuit).setVisible(_settings.getShowQuitButton());
        return true;
    }

    @SuppressWarnings("EnumSwitchStatementWhichMissesCases")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.trackAction("MediaMonkeyRemoteActivity, onOptionsItemSelected, " + item.getTitle());
        // The drawer toggle gets the first chance, so the home button opens or closes the drawer.
        if(mDrawerToggle.onOptionsItemSelected(item)) return true;

        MainTab ct = getCurrentTab();
        if(ct == MainTab.Library){
            // On the Library tab, any item with a one-character title counts as a letter filter; a
            // title "B" calls setContentFilter('B') before any id check runs.
            if(activeFragment instanceof LibraryFragment && item.getTitle().length() == 1){
                ((LibraryFragment)activeFragment).setContentFilter(item.getTitle().charAt(0));
                return true;
            }
        }

        // Refresh on a tablet always reloads data for the permanent player; on the Library tab it
        // reloads only the fragment, and on Media or Playlist it reloads the data.
        if(item.getItemId() == R.id.mnuRefresh){
            if(isHorizontalTablet())
                getData().forceReload(true);

            if(ct == MainTab.Library) {
                if (activeFragment instanceof LibraryFragment)
                    ((LibraryFragment) activeFragment).reload();
                return true;
            }else if(ct == MainTab.Media || ct == MainTab.Playlist) {
                getData().forceReload(true);
            }
        } else if(item.getItemId() == R.id.btnRemoveAll) {
            if(activeFragment != null && activeFragment instanceof PlaylistFragment)
                ((PlaylistFragment)activeFragment).clearPlaylist();
        } else if (item.getItemId() == R.id.btnBuyBonus) {
            MmRemoteController.controller().showBuyBonus(this, BonusFeature.None);
        } else if(item.getItemId() == R.id.mnuLibrarySearch) {
            openSearch();
        } else if(item.getItemId() == R.id.mnuSleep) {
            openSleepTimerSettings();
        } else if(item.getItemId() == R.id.btnRandomize){
            MmRemoteController.com().sendRequestAsync(NetworkRequest.Create(Commands.RandomizeNowPlaying, true), this);
        } else if(item.getItemId() == R.id.mnuEqualizer){
            MmRemoteController.controller().showPickEqualizerPresetPopup(this);
        } else if(item.getItemId() == R.id.btnPlaylistSave){
            // Save is forwarded only while the Playlist tab is current.
            if(ct == MainTab.Playlist)
                ((PlaylistFragment)activeFragment).menuItemClicked(item.getItemId());
        } else if(item.getItemId() == R.id.mnuQuit){
            // Quit destroys the shared controller before finishing; if the activity resumes later,
            // checkAskDialogs recreates it.
            MmRemoteController.get().onDestroy(this);
            finish();
        }else{
            // Items not handled above go to the player fragment on the Media tab, then to the base
            // class.
            if(ct == MainTab.Media){
                boolean result = ((MediaPlayerFragment)activeFragment).menuItemClicked(item.getItemId());
                if(result) return true;
            }
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Either the info dialog for a running timer or a SetSleepDialog; closeDialogs and
     * isAnyDialogsOpen use it.
     */
    private Dialog _sleepDialog;

    private void openSleepTimerSettings(){
        // Any open dialog is closed first so only one dialog is showing at a time.
        closeDialogs();

        // Without bonus features the purchase screen opens, pointed at the sleep timer feature.
        if(!MmRemoteController.settings().hasBonusFeatures()){
            showLongMessage("This feature is a bonus feature!");
            MmRemoteController.controller().showBuyBonus(this, BonusFeature.SleepTimer);
            return;
        }

        AServer com = MmRemoteController.getComOrShowMessage();
        if(com == null) return;
        if(MmRemoteController.isDestroyed()) return;

        // The status may be unavailable, e.g. after onPause.
        Status status = MmRemoteController.status();
        if(status == null) return;

        // A running timer gets an info dialog with an abort button; otherwise the picker collects
        // time and command and calls setSleepTimer.
        if(status.hasSleepTimer()){
            _sleepDialog = new AlertDialog.Builder(MediaMonkeyRemoteActivity.this)
                    .setTitle("Sleep timer")
                    .setMessage(status.getTimerMessage())
                    .setPositiveButton("Alright", (dialog, which) -> Log.trackAction("MediaMonkeyRemoteActivity, showSleepTimer, alright"))
                    .setNegativeButton("Abort timer", (dialog, which) -> {
                        Log.trackAction("MediaMonkeyRemoteActivity, showSleepTimer, abort");
                        try {
                            cancelSleepTimer();
                        } catch (JSONException e) {
                            Log.e(Label, "Failed to send sleep timer", e);
                            MmRemoteController.get().showLongMessage("Couldn't cancel sleep timer: " + e.getMessage());
                        }
                    })
                    .create();

        }else{
            _sleepDialog = new SetSleepDialog(MediaMonkeyRemoteActivity.this, new ISleepDialogListener() {
                @Override
                public void save(int hour, int minute, Commands command) {
                    Log.trackAction("MediaMonkeyRemoteActivity, setSleepTimer, save");
                    try {
                        setSleepTimer(hour, minute, command);
                    } catch (JSONException e) {
                        Log.e(Label, "Failed to send sleep timer", e);
                        MmRemoteController.get().showLongMessage("Couldn't set sleep timer: " + e.getMessage());
                    }
                }

                @Override
                public void cancel() {
                    Log.trackAction("MediaMonkeyRemoteActivity, setSleepTimer, cancel");
                }
            });
        }

        _sleepDialog.show();
    }

    private void cancelSleepTimer() throws JSONException {
        // -1 marks a cancel; setSleepTimer then sends only the cancel flag, so the Play command
        // passed here is not sent.
        setSleepTimer(-1, -1, Commands.Play);
    }

    private void setSleepTimer(final int hour, final int minute, Commands command) throws JSONException {
        AServer com = MmRemoteController.getComOrShowMessage();
        if(com == null) return;

        NetworkRequest request;
        // Hour -1 sends a cancel flag; any other value sends hour, minute and the command's
        // ordinal. For example (1, 30, cmd) sends hour=1, minute=30, command=cmd.ordinal(), so
        // changing the order of Commands changes the number sent.
        if(hour == -1)
            request = NetworkRequest.Create(Commands.SetSleepTimer, true).setData("cancel", true);
        else
            request = NetworkRequest.Create(Commands.SetSleepTimer, true).setData("hour", hour).setData("minute", minute).setData("command", command.ordinal());

        // The response first goes through onRequestCompleted for error toasts; on success the
        // timer message is shown, except for InvalidElevation, and the menu is rebuilt to switch
        // the sleep icon.
        com.sendRequestAsync(request, response -> {
            onRequestCompleted(response);

            if(MmRemoteController.isDestroyed()) return;
            Status status = MmRemoteController.status();

            if(status != null && response.Success()) {
                if(response.networkStatus != NetworkStatus.InvalidElevation) showLongMessage(status.getTimerMessage());
                invalidateOptionsMenu();
            }
        });
    }

    private void toggleComputerMenu() {
        // The computer menu is a bonus feature; without it the purchase screen opens for that
        // feature.
        if(MmRemoteController.settings().hasBonusFeatures()) {
            startActivityForResult(new Intent(this, ComputerMenuActivity.class), 0);
        } else {
            showLongMessage("This feature is a bonus feature!");
            MmRemoteController.controller().showBuyBonus(this, BonusFeature.ComputerMenu);
        }
    }

    @Override
    public void onRequestCompleted(NetworkResponse response) {
        // Responses that arrive after teardown are ignored.
        if(_isDisposed) return;

        if(mMessagePanel != null)
            mMessagePanel.refresh();

        // Failed GetStatus polls stay silent, since the message panel already shows connection
        // trouble. Other failures show "Command failed.", followed by the server's exception text
        // when the status is ServerError and that text is non-empty.
        if (response == null || !response.Success()) {
            if(response == null || response.Request == null || response.Request.Command != Commands.GetStatus){
                String msg = "Command failed.";
                if (response == null) msg += " Error: Unknown. Very strange.";
                else if(response.networkStatus == NetworkStatus.ServerError && response.Exception.length() > 0) msg += " Error: " + response.Exception + ".";
                showLongMessage(msg);
            }
            return;
        }

        // If the request was not GetStatus, but was successfully completed, and the response contains a message,
        // this method triggers the showing of this message to the user.
        if (response.Request.Command != Commands.GetStatus && response.hasMessage())
            showLongMessage(response.Message);
    }

    /**
     * Fetched from the controller on every call, with no cached copy, so a recreated controller is
     * picked up.
     */
    public Status getStatus(){
        return MmRemoteController.status();
    }

    /**
     * Same as getStatus: always the data client of the current controller.
     */
    public DataClient getData(){
        return MmRemoteController.get().getDataClient();
    }

    @Override
    public void onTabSelected(final ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Every tab selection, including the one made while tabs are set up in onCreate, runs
        // through internalSetCurrentTab.
        internalSetCurrentTab((MainTab)tab.getTag());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Reselecting the Library tab, wherever the layout puts it, returns the library to its root.
        if (tab.getTag() == MainTab.Library) {
            MmRemoteController.library().navigateToRoot();
        }
    }

    @Override
    public void onSearchRequested(SearchQuery query){
        // From Media or Playlist the Library tab is highlighted silently; the results appear in a
        // new LibraryFragment installed directly, bypassing internalSetCurrentTab.
        if(getCurrentTab() == MainTab.Media || getCurrentTab() == MainTab.Playlist)
            setCurrentTabSilently(MainTab.Library);

        activeFragment = new LibraryFragment();
        ((LibraryFragment)activeFragment).doSearch(query);

        getActionBar().setSubtitle("Library");
        invalidateOptionsMenu();
        setTabContents(activeFragment);
    }

    @Override
    public void onClick(View view) {
        Log.trackAction("MediaMonkeyRemoteActivity, onClick, " + view.getId());
        // Handles views that register this activity as their click listener: error views open the
        // error fragment, and the two buttons go to the library or to the server list.
        switch (view.getId()) {
            case R.id.txtError:
            case R.id.imgError:
                MmRemoteController.controller().showErrorFragment(this);
                break;
            case R.id.btnToLibrary:
                setCurrentTab(MainTab.Library);
                break;
            case R.id.btnToServers:
                startActivity(new Intent(getBaseContext(), ServersActivity.class));
                break;
        }
    }

    public void showRightDrawer(){
        // The left drawer is closed first so both drawers are never open together.
        if(mDrawerLayout.isDrawerOpen(Gravity.START))
            mDrawerLayout.closeDrawer(Gravity.START);
        mDrawerLayout.openDrawer(Gravity.END);
    }

    @Override
    public void onStatusChanged(final StatusChangeReport report) {
        // Posted to the UI thread; the menu is rebuilt only when the sleep timer state differs
        // from the one recorded when the menu was built, so ordinary status updates do not rebuild
        // it.
        runOnUiThread(() -> {
            if(MmRemoteController.isDestroyed()) return;
            mMessagePanel.refresh();
            if(MmRemoteController.status() != null && MmRemoteController.status().hasSleepTimer() != sleepTimerIconSet) invalidateOptionsMenu();
        });
    }

    // Remember the current tab on rotation
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // A constant key and value is always stored besides the tab index; this class never reads
        // it back.
        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // Read back in initializeActionBar when the activity is recreated, for example after
        // rotation.
        savedInstanceState.putInt("index", getActionBar().getSelectedNavigationIndex());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Decided by whichever activity_main layout the device configuration selects: only layouts
     * that contain pnlTabletMain count as horizontal tablets.
     */
    private boolean isHorizontalTablet(){
        return pnlTabletMain != null;
    }
}
