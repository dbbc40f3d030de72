/*
 * Mirrors the app's default SharedPreferences into fields: reload reads and bounds every
 * preference and copies them all to Crashlytics custom keys, while each setter changes one field
 * and calls save, which writes back a fixed subset of keys. When a preference changes,
 * onSharedPreferenceChanged reloads, syncs the library's album-artist flag, runs the lock screen
 * check and every named listener, and resends client information if the client name changed.
 * Static helpers compare communication versions across the threshold of 100 and pick an app name
 * with the same test. The context comes from MmRemoteController.get(); when it is null, reload and
 * save return without doing anything.
 */
package net.lanrarex.mmremotefree;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import net.lanrarex.mmremotefree.listeners.ISettingsListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.LibraryNode;
import net.lanrarex.mmremotefree.models.LibrarySingleClickAction;
import net.lanrarex.mmremotefree.models.LongPressPrevNextAction;
import net.lanrarex.mmremotefree.models.OverriddenVolume;
import net.lanrarex.mmremotefree.models.PermanentNotificationButtonChoice;
import net.lanrarex.mmremotefree.models.UUID;
import net.lanrarex.utilities.ArrayTools;
import net.lanrarex.utilities.NumberTools;
import net.lanrarex.utilities.StringTools;

public class Settings implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Not final, so it can change at runtime; getAppName, getOtherAppName and
     * isCommunicationVersionWrong read its current value.
     */
    public static int CommunicationVersion = 12;
    public static final int SimpleAppVersion = 91;
    public static final String AppVersion = "v2.25";
    /**
     * Starts false; here it only gates the debug log written before client information is resent.
     */
    public static boolean talkToMe;

    private final String Label = "Settings";

    public static final String PREF_NONPLAY_DONATION_EMAIL = "pref_nonplay_donationemail";
    private static final String PREF_USE_ALBUMARTIST = "pref_albumartist";
    private static final String PREF_TALKERS = "pref_talkers";
    private static final String PREF_TAB = "remember_tab";
    private static final String PREF_SHOW_QUIT = "pref_show_quit";
    private static final String PREF_OVERRIDE_VOLUME = "pref_override_volume";
    private static final String PREF_UPDATE_INTERVAL = "pref_update_interval";
    private static final String PREF_HW_INCREMENT = "pref_hw_volume_interval";
    private static final String PREF_VERSION = "remember_version_int";
    private static final String PREF_DRAW_BACKGROUND = "pref_draw_background";
    private static final String PREF_FULLSCREEN = "pref_fullscreen";
    private static final String PREF_SHOW_PERMANENT_NOTIFICATION = "pref_show_permanent_notification";
    private static final String PREF_LONGPRESS_PREVNEXT = "pref_longpress_prevnext";
    private static final String PREF_KEEP_ALIVE = "pref_keep_alive";
    private static final String PREF_SLOW_NETWORK_MODE = "pref_slow_network_mode";
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static final String PREF_HAS_NGPD = "PREF_NUMBER_OF_EXPTS";
    private static final String PREF_NGPD_ITEMS = "PREF_HAS_EXPTS";
    private static final String PREF_NOTIFICATION_BUTTONS = "pref_permanent_notification_buttons";
    private static final String PREF_LIBRARY_CLICK_ACTION = "pref_single_click_library";
    private static final String PREF_LOCK_SCREEN_CONTROLS = "pref_lockscreencontrols";
    private static final String PREF_HAS_SHOWN_TUTORIAL = "pref_has_shown_tutorial";
    private static final String PREF_SHOW_LIST_ART = "pref_showlistart";
    /**
     * The base string equals the tutorial key, but reload and save append SimpleAppVersion, so
     * with version 91 the stored key is "pref_has_shown_tutorial91" and each app version keeps its
     * own flag.
     */
    private static final String PREF_HAS_SHOWN_UPDATE_MESSAGE = "pref_has_shown_tutorial";
    private static final String PREF_CLIENT_NAME = "pref_client_name";

    private String _nonPlayDonationEmail;
    private boolean _useAlbumArtist;
    private String _talkers;
    private int _lastTab;
    private boolean _showQuitButton;
    private OverriddenVolume _overrideVolume;
    private int _updateInterval;
    private int _hardwareVolumeIncrement;
    private boolean _showPermanentNotification;
    private int _previousVersion;
    /**
     * True only when a version was stored before and differs from SimpleAppVersion; it is computed
     * in reload.
     */
    private boolean _firstLaunchAfterUpdate;
    private boolean _keepAlive;
    private boolean _fullscreen;
    private LongPressPrevNextAction _longpressActionOnPrevNext;
    private String _uniqueID;
    private String[] _GpdItems;
    private boolean _hasNgpd;
    private PermanentNotificationButtonChoice _notificationButtons;
    private LibrarySingleClickAction _libraryClickAction;
    private boolean _lockScreenControls;
    private boolean _hasShownTutorial;
    private boolean _showListArt;
    private boolean _hasShownUpdateMessage;
    private String _clientName;
    private boolean _slowNetworkMode;

    public boolean isFirstLaunchAfterUpdate() {
        return _firstLaunchAfterUpdate;
    }
    /**
     * -1 is reload's default for the stored version, which save writes on every call, so this
     * stays true until something has been saved and then reloaded.
     */
    public boolean isFirstLaunch() {
        return _previousVersion == -1;
    }

    // PREFERENCES CHANGE LISTENING
    HashMap<String, ISettingsListener> _changeListeners = new HashMap<>();

    /**
     * The initialiser runs before the constructor body, so reload's value replaces it; it stays
     * true only when no context is available.
     */
    private boolean _drawBackground = true;

    public Settings(){
        reload();
    }

    /**
     * True only when the two versions fall on opposite sides of 100; with CommunicationVersion 12,
     * a server reporting 105 gives true, while 12 or 99 gives false.
     */
    public static boolean isCommunicationVersionWrong(int serverCommunicationVersion) {
        // If this client is new (>=100) and the server is old (<100)
        // (or the other way around)
        return (Settings.CommunicationVersion < 100 && serverCommunicationVersion >= 100) ||
                Settings.CommunicationVersion >= 100 && serverCommunicationVersion < 100;
    }

    /**
     * Chooses between the two app names with the same below-100 test; getOtherAppName returns the
     * opposite one.
     */
    public static String getAppName(){
        return CommunicationVersion < 100 ? "MMRemote4" : "MMRemote5";
    }

    public static String getOtherAppName(){
        return CommunicationVersion < 100 ? "MMRemote5" : "MMRemote4";
    }

    /**
     * Preference strings are parsed with Integer.parseInt and no catch, so a stored non-numeric
     * value throws NumberFormatException out of reload and out of its callers.
     */
    public void reload(){
        Context context = MmRemoteController.get().getContext();
        // Without a context every field keeps its current value and no Crashlytics keys are set.
        if(context == null) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        _useAlbumArtist = prefs.getBoolean(PREF_USE_ALBUMARTIST, false);
        _talkers = prefs.getString(PREF_TALKERS, "").trim();
        _lastTab = prefs.getInt(PREF_TAB, 0);
        _showQuitButton = prefs.getBoolean(PREF_SHOW_QUIT, false);
        _drawBackground = prefs.getBoolean(PREF_DRAW_BACKGROUND, true);
        // Numeric preferences are kept as strings, parsed, then passed through NumberTools.crop
        // with lower and upper bounds; here the result indexes OverriddenVolume.values(), so the
        // bounds 0 and 2 need at least three constants.
        _overrideVolume = OverriddenVolume.values()[NumberTools.crop(0, 2, Integer.parseInt(prefs.getString(PREF_OVERRIDE_VOLUME, "0")))];
        _updateInterval = NumberTools.crop(1, 60, Integer.parseInt(prefs.getString(PREF_UPDATE_INTERVAL, "5")));
        _hardwareVolumeIncrement = NumberTools.crop(1, 100, Integer.parseInt(prefs.getString(PREF_HW_INCREMENT, "10")));
        _nonPlayDonationEmail = prefs.getString(PREF_NONPLAY_DONATION_EMAIL, "").trim();
        _fullscreen = prefs.getBoolean(PREF_FULLSCREEN, false);
        _showPermanentNotification = prefs.getBoolean(PREF_SHOW_PERMANENT_NOTIFICATION, false);
        _longpressActionOnPrevNext = new LongPressPrevNextAction(prefs.getString(PREF_LONGPRESS_PREVNEXT, "0-0"));
        _keepAlive = prefs.getBoolean(PREF_KEEP_ALIVE, false);
        _slowNetworkMode = prefs.getBoolean(PREF_SLOW_NETWORK_MODE, false);
        _uniqueID = prefs.getString(PREF_UNIQUE_ID, "");
        // A generated ID is held only in memory here; it is written to preferences the next time
        // save runs, so until then each reload may generate a new one.
        if(StringTools.isNullOrEmpty(_uniqueID)){
            _uniqueID = UUID.generateUniqueID(context);
        }
        // save joins the items with ";" and this splits on ";", so an item must not contain ";" to
        // come back unchanged.
        _GpdItems = StringTools.split(prefs.getString(PREF_NGPD_ITEMS, ""), ";");
        _hasNgpd = prefs.getBoolean(PREF_HAS_NGPD, false);
        // Unlike the values above, these ordinals are not cropped, so a stored number outside the
        // enum's range throws ArrayIndexOutOfBoundsException; the default "6" needs
        // LibrarySingleClickAction to have at least seven constants.
        _notificationButtons = PermanentNotificationButtonChoice.values()[Integer.parseInt(prefs.getString(PREF_NOTIFICATION_BUTTONS, "0"))];
        _libraryClickAction = LibrarySingleClickAction.values()[Integer.parseInt(prefs.getString(PREF_LIBRARY_CLICK_ACTION, "6"))];
        _lockScreenControls = prefs.getBoolean(PREF_LOCK_SCREEN_CONTROLS, false);
        _hasShownTutorial = prefs.getBoolean(PREF_HAS_SHOWN_TUTORIAL, false);
        _showListArt = prefs.getBoolean(PREF_SHOW_LIST_ART, true);
        _hasShownUpdateMessage = prefs.getBoolean(PREF_HAS_SHOWN_UPDATE_MESSAGE + SimpleAppVersion, false);
        // With no stored name, the default is the device maker and model joined by a space.
        _clientName = prefs.getString(PREF_CLIENT_NAME, Build.MANUFACTURER + " " + Build.MODEL);

        _previousVersion = prefs.getInt(PREF_VERSION, -1);
        // For example, a stored 90 with SimpleAppVersion 91 gives true, a stored 91 gives false,
        // and a missing value (-1) gives false, since isFirstLaunch covers that case.
        _firstLaunchAfterUpdate = _previousVersion != SimpleAppVersion && _previousVersion != -1;

        // Runs last because it reads every field, including the ordinals of the enums set above.
        setAppInfoToCrashlytics();
    }

    /**
     * Overwrites the same custom keys on each reload, so crash reports carry the latest values.
     */
    private void setAppInfoToCrashlytics() {
        FirebaseCrashlytics.getInstance().setCustomKey("APP_Version", Settings.AppVersion);
        FirebaseCrashlytics.getInstance().setCustomKey("APP_CommunicationVersion", Settings.CommunicationVersion);
        FirebaseCrashlytics.getInstance().setCustomKey("APP_SimpleAppVersion", Settings.SimpleAppVersion);

        FirebaseCrashlytics.getInstance().setCustomKey("PREF_useAlbumArtist", _useAlbumArtist);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_talkers", _talkers);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_lastTab", _lastTab);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_showQuitButton", _showQuitButton);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_overrideVolume", _overrideVolume.ordinal());
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_updateInterval", _updateInterval);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_hardwareVolumeIncrement", _hardwareVolumeIncrement);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_nonPlayDonationEmail", _nonPlayDonationEmail);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_fullscreen", _fullscreen);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_showPermanentNotification", _showPermanentNotification);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_firstLaunchAfterUpdate", _firstLaunchAfterUpdate);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_previousVersion", _previousVersion);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_longpressActionOnPrevNext_Type", _longpressActionOnPrevNext.Type.ordinal());
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_longpressActionOnPrevNext_Increment", _longpressActionOnPrevNext.Increment);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_keepAlive", _keepAlive);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_slowNetworkMode", _slowNetworkMode);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_drawBackground", _drawBackground);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_uniqueID", _uniqueID);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_GpdItems", ArrayTools.join("; ", _GpdItems));
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_hasNgpd", _hasNgpd);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_notificationButtons", _notificationButtons.ordinal());
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_libraryClickAction", _libraryClickAction.ordinal());
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_lockScreenControls", _lockScreenControls);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_hasShownTutorial", _hasShownTutorial);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_hasShownUpdateMessage", _hasShownUpdateMessage);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_showListArt", _showListArt);
        FirebaseCrashlytics.getInstance().setCustomKey("PREF_clientName", _clientName);
    }

    /**
     * Writes only the keys the setters change, plus the version and unique ID; the other
     * preferences that reload reads are left as stored.
     */
    private void save() {
        try {
            Context context = MmRemoteController.get().getContext();
            if (context == null) return;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            // Stored as a string because reload reads it with getString and parseInt; writing an
            // int here would make getString throw ClassCastException.
            editor.putString(PREF_UPDATE_INTERVAL, Integer.toString(_updateInterval));
            // Recording the current version here is what turns isFirstLaunch and
            // isFirstLaunchAfterUpdate false, but only after the next reload, since save does not
            // recompute those fields.
            editor.putInt(PREF_VERSION, Settings.SimpleAppVersion);
            editor.putInt(PREF_TAB, _lastTab);
            editor.putBoolean(PREF_KEEP_ALIVE, _keepAlive);
            editor.putBoolean(PREF_FULLSCREEN, _fullscreen);
            editor.putBoolean(PREF_HAS_NGPD, _hasNgpd);
            editor.putBoolean(PREF_LOCK_SCREEN_CONTROLS, _lockScreenControls);
            editor.putBoolean(PREF_SHOW_PERMANENT_NOTIFICATION, _showPermanentNotification);
            editor.putString(PREF_NGPD_ITEMS, ArrayTools.join(";", _GpdItems));
            editor.putString(PREF_UNIQUE_ID, _uniqueID);
            editor.putBoolean(PREF_HAS_SHOWN_TUTORIAL, _hasShownTutorial);
            editor.putBoolean(PREF_SHOW_LIST_ART, _showListArt);
            editor.putBoolean(PREF_HAS_SHOWN_UPDATE_MESSAGE + SimpleAppVersion, _hasShownUpdateMessage);
            editor.putString(PREF_CLIENT_NAME, _clientName);

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so save returns without waiting.
            editor.apply();
        }
        catch (Exception e) {
            Log.e(Label, "Failed to save settings.", e);
        }
    }

    /**
     * Slow network mode raises the default timeout from 4000 to 10000.
     */
    public int getDefaultTimeout(){
        return _slowNetworkMode ? 10000 : 4000;
    }

    public void enforceActivitySettings(Activity activity) {
        try {
            // Each branch sets one fullscreen flag and clears the opposite one, so the window
            // never carries both.
            if (_fullscreen) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            } else {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if (_keepAlive) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch(Exception ex){
            Log.e(Label, "Failed to enforce activity settings.", ex);
        }
    }

    /**
     * Checks the value trimmed in reload, so a stored value of only spaces counts as no email.
     */
    public boolean hasNonPlayDonationEmail(){
        return !StringTools.isNullOrEmpty(_nonPlayDonationEmail);
    }

    /**
     * Listeners are keyed by name, so registering again under the same name replaces the earlier
     * listener.
     */
    public void setSettingsListener(String listener, ISettingsListener settingsListener){
        _changeListeners.put(listener, settingsListener);
    }
    public void removeSettingsListener(String listener){
        _changeListeners.remove(listener);
    }
    /**
     * The lock screen controls are checked before any listener runs; listeners are then called in
     * HashMap order, which is unspecified.
     */
    public void onSettingsChanged(String key){
        MmRemoteController.get().getLockScreenControls().check();
        for(ISettingsListener listener : _changeListeners.values()){
            listener.onSettingsChanged(this, key);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // This prefix check runs before reload, so changes under such keys cause no reload or
        // notification; a null key passes the check and still reloads.
        if(key != null && key.startsWith("net.lanrarex.mmremotefree_preferences")){
            // Keys with this prefix are ignored.
            return;
        }

        // reload comes first so the album-artist flag, the lock screen check and the listeners all
        // see the new values.
        reload();
        Log.setTalkersFromSettings();

        // Keep the static album artist flag in sync with the setting,
        // then notify the listeners:
        LibraryNode.UseAlbumArtist = _useAlbumArtist;
        onSettingsChanged(key);

        // A null key skips this; a failure while sending is logged and does not undo the reload or
        // the notifications above.
        if(key != null && key.equals(PREF_CLIENT_NAME)){
            // If the client name has changed, we want to send updated
            // information to MM.
            try {
                if(talkToMe) Log.d(Label, "Sending updated client information.");
                MmRemoteController.get().sendUpdatedClientInfo();
            } catch (Exception e) {
                Log.e(Label, "Failed to send updated client information.", e);
            }
        }
    }

    public int getRememberTab() {
        return _lastTab;
    }
    /**
     * Like every setter here, it changes the field and saves the whole subset, but it notifies no
     * listeners directly.
     */
    public void setRememberTab(int lastTab) {
        _lastTab = lastTab;
        save();
    }
    public String getTalkers() {
        return _talkers;
    }
    public boolean getPermanentNotification() { return _showPermanentNotification; }
    public int getUpdateInterval() {
        return _updateInterval;
    }

    public int getHWIncrement() {
        return _hardwareVolumeIncrement;
    }
    public OverriddenVolume getOverrideVolume() {
        return _overrideVolume;
    }
    public boolean getShowQuitButton() {
        return _showQuitButton;
    }

    public LongPressPrevNextAction getLongpressActionPrevNext() { return _longpressActionOnPrevNext; }

    public String getNonPlayDonationEmail() {
        return _nonPlayDonationEmail;
    }
    public String getUniqueID() {
        return _uniqueID;
    }

    public void setKeepAlive(boolean keepAlive){
        _keepAlive = keepAlive;
        save();
    }
    public void setFullscreen(boolean fullscreen) {
        _fullscreen = fullscreen;
        save();
    }
    public boolean hasBonusFeatures(){
        return _hasNgpd || _GpdItems.length > 0;
    }
    public void setHasNonPlayDonation(boolean hasNonPlayDonation){
        _hasNgpd = hasNonPlayDonation;
        save();
    }
    /**
     * The caller's array is kept as given, not copied, so later changes to it show up in
     * hasBonusFeatures and in the next save.
     */
    public void setGooglePlayItems(String[] googlePlayItems){
        _GpdItems = googlePlayItems;
        save();
    }
    public boolean getLockScreenControls(){
        return _lockScreenControls;
    }
    public void setLockScreenControls(boolean enable){
        _lockScreenControls = enable;
        save();
    }

    public void setPermanentNotification(boolean enabled){
        _showPermanentNotification = enabled;
        save();
    }

    public PermanentNotificationButtonChoice getPermanentNotificationButtons(){
        return _notificationButtons;
    }

    public LibrarySingleClickAction getLibraryClickAction() {
        return _libraryClickAction;
    }

    public boolean drawBackground() {
        return _drawBackground;
    }

    public void setShownTutorial(boolean hasShown){
        _hasShownTutorial = hasShown;
        save();
    }
    /**
     * Saved under the version-suffixed key, so after a change of SimpleAppVersion, reload reads a
     * new key and this flag starts false again.
     */
    public void setShownUpdateMessage(boolean hasShown){
        _hasShownUpdateMessage = hasShown;
        save();
    }
    public boolean showListArt() {
        return _showListArt;
    }
    public boolean hasShownTutorial() {
        return _hasShownTutorial;
    }
    public boolean hasShownUpdateMessage() {
        return _hasShownUpdateMessage;
    }
    public String getClientName(){
        return _clientName;
    }
}
