/*
 * Checks whether the email saved in Settings is registered with a remote validation service, and
 * shares the result through static fields. checkNonPlayDonationAsync throttles calls and runs
 * checkNonPlayDonation on an AsyncTask. The result, or a fallback on failure, goes to Settings and
 * BillingController on the main thread.
 */
package net.lanrarex.mmremotefree.models;

import android.os.AsyncTask;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.Settings;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;

public class NonPlayDonationController {
    private static final String Label = "NPDController";
    public static boolean _nonPlayDonation = false;
    /**
     * Stays "uninitialized" until a matching email is recorded; it is compared with the saved
     * email to skip repeat checks.
     */
    public static String _nonPlayEmail = "uninitialized";
    private boolean _isCheckingNPD = false;
    private long _lastNPDCheck = 0;
    private String lastResponse;
    public String getLastResponse() {
        if(this.lastResponse == null) return "";
        return lastResponse;
    }
    private BillingController billingController;
    public NonPlayDonationController(BillingController billingController){
        this.billingController = billingController;
    }

    private String clean(String input) {
        if(input == null || input.length() < 1) return "";

        StringBuilder output = new StringBuilder();
        for (Character c : input.toLowerCase().toCharArray()) {
            if(Character.isLetterOrDigit(c)) output.append(c);
            else if(c.equals('@') || c.equals('.') || c.equals('_')) output.append("_");
        }
        return output.toString();
    }

    private boolean checkNonPlayDonation() throws Exception {
        Settings s = MmRemoteController.get().getSettings();
        if (s == null) return false;

        String email = s.getNonPlayDonationEmail();
        String clean = clean(email);

        // Skips the request when this email is already cached as having donated.
        if (_nonPlayEmail.equals(email) && _nonPlayDonation) return _nonPlayDonation;
        // An empty email clears the cache and counts as no donation without any request.
        if (email == null || email.length() < 1) {
            _nonPlayDonation = false;
            _nonPlayEmail = "uninitialized";
            return false;
        }

        String uuid = s.getUniqueID();
        // Sends the device ID followed by the value UUID.uniqueIDControl derives from it.
        uuid = uuid + UUID.uniqueIDControl(uuid);

        lastResponse = WebHelper.get("https://www.app-service.example/Bonus/ValidateSafe?e=" + clean + "&u=" + uuid, 5000);
        // When the primary reply begins with '<', the same query is sent to the backup host with a
        // larger limit.
        if(lastResponse.startsWith("<")) lastResponse = WebHelper.get("https://backup.app-service.example/Bonus/ValidateSafe?e=" + clean + "&u=" + uuid, 15000);

        _nonPlayDonation = lastResponse.equals("ok");

        if (_nonPlayDonation) return true;
        // Only "ok" and "nope" are valid answers; any other reply is thrown with the reply as its
        // message, and the task's fallback handles it.
        if (!lastResponse.equals("nope")) {
            throw new Exception(lastResponse);
        }

        return false;
    }

    public void checkNonPlayDonationAsync(boolean force) {
        // Unless forced, the check is skipped when the email matches the cached one and under
        // 600000 ms (10 minutes) have passed since the last start.
        if (!force && _nonPlayEmail.equals(MmRemoteController.settings().getNonPlayDonationEmail()) && System.currentTimeMillis() - _lastNPDCheck < 1000 * 60 * 10)
            return;
        if (_isCheckingNPD) return;

        // Stamped before the task runs, so the ten-minute window counts from the start of a check.
        _lastNPDCheck = System.currentTimeMillis();

        AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Integer... integers) {
                try {
                    _isCheckingNPD = true;
                    return checkNonPlayDonation();
                } catch (Exception e) {
                    Log.e(Label, "Failed to check NPD async.", e);

                    if (MmRemoteController.isDestroyed())
                        return false;

                    Settings s = MmRemoteController.settings();
                    if (s == null) return false;

                    // On failure, the previously stored bonus flag is kept instead of being reset
                    // to false.
                    return s.hasBonusFeatures();
                }
            }

            @Override
            protected void onPostExecute(Boolean npd) {
                Settings s = MmRemoteController.settings();
                if (MmRemoteController.isDestroyed() || s == null)
                    return;

                // Runs on the main thread; a positive result marks the feature Owned, otherwise
                // its status becomes Unknown.
                s.setHasNonPlayDonation(npd);
                billingController.onPlayDonationStatusChanged(npd ? BonusFeatureStatus.Owned : BonusFeatureStatus.Unknown);
                _isCheckingNPD = false;
            }
        };
        task.execute();
    }
}
