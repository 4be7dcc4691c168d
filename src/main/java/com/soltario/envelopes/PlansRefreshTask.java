package com.soltario.envelopes;

/**
 * Runnable that calls showOfflineError on the activity held by owner.
 */
public final class PlansRefreshTask implements Runnable {

	public final PlansActivity$4 owner;

	public PlansRefreshTask(PlansActivity$4 plansactivity$4) {
        owner = plansactivity$4;
    }

    @Override
    public final void run() {
        owner.activity.showOfflineError();
        return;
    }
}
