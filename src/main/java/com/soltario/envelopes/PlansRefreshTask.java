package com.soltario.envelopes;

/**
 * Runnable that calls showOfflineError on the plans screen held by owner.
 */
public final class PlansRefreshTask implements Runnable {

	public final PlansActivity owner;

	public PlansRefreshTask(PlansActivity plansActivity) {
        owner = plansActivity;
    }

    @Override
    public final void run() {
        owner.showOfflineError();
        return;
    }
}
