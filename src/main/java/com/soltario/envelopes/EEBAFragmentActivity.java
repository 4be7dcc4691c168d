package com.soltario.envelopes;

/** Base of the screens that host fragments (the main screen's tabs). */
public abstract class EEBAFragmentActivity extends EEBAActivity {
}
