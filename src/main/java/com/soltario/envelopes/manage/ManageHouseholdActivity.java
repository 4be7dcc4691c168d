/*
 * Each time the screen resumes, it asks WebsiteLoginUtil for a login token, passing this activity
 * and the account URL string resource.
 */
package com.soltario.envelopes.manage;

import com.soltario.envelopes.EEBAActivity;
import com.soltario.envelopes.R;
import com.soltario.util.WebsiteLoginUtil;

public class ManageHouseholdActivity extends EEBAActivity {
	
	@Override
	public void onResume() {
		super.onResume();
		WebsiteLoginUtil.requestLoginToken(this, getString(R.string.url_issue_login_tk_account));
	}

}
