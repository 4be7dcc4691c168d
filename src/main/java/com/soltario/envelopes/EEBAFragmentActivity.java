package com.soltario.envelopes;

/** Base of the screens that host fragments (the main screen's tabs). */
public abstract class EEBAFragmentActivity extends EEBAActivity {
    /** The search key and the search menu item open the shared search dialog (113). */
    @Override
    public boolean onSearchRequested() {
        showDialog(113);
        return true;
    }
}
