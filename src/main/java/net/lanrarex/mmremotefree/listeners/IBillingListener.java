/*
 * Callback contract that receives the new BonusFeatureStatus whenever it changes.
 */
package net.lanrarex.mmremotefree.listeners;

import net.lanrarex.mmremotefree.models.BonusFeatureStatus;

public interface IBillingListener
{
    void onBonusFeatureStatusChanged(BonusFeatureStatus status);
}
