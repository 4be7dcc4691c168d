/*
 * Shows the plans layout, sets the title from a string resource ID and marks PLANS as the current
 * layout; currentLayout stays null before onCreate.
 */
package com.soltario.envelopes;

import android.os.Bundle;

public class PlansDisplayActivity extends EEBAActivity {
    private enum Layout {
        PLANS,
        EXISTING_HOUSEHOLD,
        SUBSCRIBE_SUCCESS;
    }

    Layout currentLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plans);
        setTitle(2131821407);
        currentLayout = Layout.PLANS;
    }
}
