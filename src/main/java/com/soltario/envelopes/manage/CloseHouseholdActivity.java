/*
 * Each time the activity resumes, it requests a website login token for the close-household page.
 */
package com.soltario.envelopes.manage;

import com.soltario.envelopes.EEBAActivity;
import com.soltario.envelopes.R;
import com.soltario.util.WebsiteLoginUtil;

public class CloseHouseholdActivity extends EEBAActivity {
	@Override
	public final void onResume() {
		super.onResume();
		WebsiteLoginUtil.requestLoginToken(this, getString(R.string.WEBSITE_CLOSE_HOUSEHOLD_PAGE));
	}
}
