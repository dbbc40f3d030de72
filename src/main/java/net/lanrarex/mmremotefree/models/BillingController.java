/*
 * Wraps a Google Play billing processor and passes owned-item changes on to the app. The
 * constructor builds the processor with itself as the callback handler. Once the processor reports
 * it is initialized, a forced refresh loads owned purchases asynchronously. Whether that load
 * succeeds or fails, a non-Play donation check starts, and triggerChange copies the owned product
 * IDs into settings and notifies the listener with Unknown status. Billing errors are logged and
 * shown to the user once per result code.
 */
package net.lanrarex.mmremotefree.models;

import android.app.Activity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.listeners.IBillingListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.utilities.ArrayTools;

public class BillingController implements BillingProcessor.IBillingHandler {

	private static final String Label = "BillingController";
	public static boolean talkToMe = false;

	/**
	 * Static, so each error code is shown at most once per process, across all controller
	 * instances.
	 */
	private static HashSet<Integer> _hasShownErrorCodes = new HashSet<>();
	private final IBillingListener billingListener;
	private final Activity _activity;

	NonPlayDonationController nonPD;
	BillingProcessor bp;

	/**
	 * Set only by onBillingInitialized; isSupported reports it, while isInitialized asks the
	 * processor directly.
	 */
	private boolean readyToPurchase;

	public BillingController(Activity activity, IBillingListener billingListener) {
		this.readyToPurchase = false;
		this._activity = activity;
		this.billingListener = billingListener;
		this.nonPD = new NonPlayDonationController(this);

		this.bp = new BillingProcessor(activity, this.getPublicKey(), this);
	}

	public String getLastNonPdResponse(){
		return nonPD == null ? "" : nonPD.getLastResponse();
	}

	public void purchase(String productID){
		bp.purchase(_activity, productID);
	}

	private byte[] getObfuscationSalt() {
		return new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	@Override
	public void onProductPurchased(String productID, PurchaseInfo info) {
		if(talkToMe)
			Log.d(Label, "Entering onProductPurchased.");

		triggerChange();

		if(talkToMe)
			Log.d(Label, "Purchased item: " + productID);
	}

	@Override
	public void onPurchaseHistoryRestored() {
		if(talkToMe)
			Log.d(Label, "Entering onPurchaseHistoryRestored.");

		triggerChange();
	}

	private void triggerChange() {

		// With no owned-product list there is nothing to save, and the listener is not notified.
		if(bp.listOwnedProducts() == null)
			return;

		if(talkToMe)
			Log.d(Label, "Purchased products: " + bp.listOwnedProducts().size());

		// The owned items are saved through MmRemoteController. Re-create
		// it if needed.
		if(MmRemoteController.isDestroyed())
			MmRemoteController.create(_activity);

		// Each call passes the full owned list as strings; the listener then gets Unknown, not a
		// resolved Owned or NotOwned.
		MmRemoteController.settings().setGooglePlayItems(ArrayTools.toStringArray(bp.listOwnedProducts().toArray()));
		if(billingListener != null)
			billingListener.onBonusFeatureStatusChanged(BonusFeatureStatus.Unknown);
	}

	@Override
	public void onBillingError(int resultCode, Throwable ex) {

		// Result code 5 is ignored.
		if (resultCode == 5) {
			return;
		}

		if (ex == null) {
			Log.d(Label, "onBillingError: " + resultCode + ", null");
		} else {
			Log.e(Label, "onBillingError: " + resultCode + ", " + ex.getMessage(), ex);
		}

		// Only show the message once per error code.
		if (_hasShownErrorCodes.contains(resultCode))
			return;
		// Recorded before the message is shown, so a repeat of this code returns early even if
		// showing the message fails.
		_hasShownErrorCodes.add(resultCode);

		MmRemoteController.get().showLongMessage("Something went wrong with your purchase. (Error code " + resultCode + ")");

	}

	@Override
	public void onBillingInitialized() {
		readyToPurchase = true;
		refresh(true);
	}

	public void onDestroy() {
		if (bp != null)
			bp.release();
	}

	/**
	 * The success and error callbacks run the same steps, so listeners are refreshed even when
	 * loading from Google fails; forced is passed through to the donation check.
	 */
	public void refresh(final boolean forced) {
		bp.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {

			@Override
			public void onPurchasesSuccess() {
				nonPD.checkNonPlayDonationAsync(forced);
				triggerChange();
			}

			@Override
			public void onPurchasesError() {
				nonPD.checkNonPlayDonationAsync(forced);
				triggerChange();
			}
		});
	}

	public void refresh() {
		refresh(false);
	}

	public List<String> getOwnedItems() {
		if (bp == null)
			return new ArrayList<>();
		return bp.listOwnedProducts();
	}

	public boolean isSupported() {
		return readyToPurchase;
	}

	public void onPlayDonationStatusChanged(BonusFeatureStatus status) {
		if(billingListener != null)
			billingListener.onBonusFeatureStatusChanged(status);
	}

	public boolean isInitialized() {
		return bp != null && bp.isInitialized();
	}

	private String getPublicKey() {
		return "YOUR_GOOGLE_PLAY_LICENSE_KEY";
	}
}
