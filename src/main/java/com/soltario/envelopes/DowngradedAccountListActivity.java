/*
 * Downgrade screen for accounts. It lists the non-debt accounts, lets the user hide some, and
 * moves on once their count fits the "account_limit" preference, which defaults to 1. checkLimit
 * forwards to the main screen when the count fits, or completes the downgrade when the user has
 * asked to continue. completeDowngrade also forces a sync before forwarding.
 */
package com.soltario.envelopes;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.soltario.envelopes.sync.SyncService;
import com.soltario.util.LocaleUtil;

import java.text.DecimalFormat;

public class DowngradedAccountListActivity extends DowngradedBucketListActivity {
	
	public DecimalFormat liabilityFormat;

	@Override
	public final void setupBucketListData(){
		bucketLimit = app.appPreferences.getInt("account_limit", 1); 
		
		final Cursor cursor = dbAdapter.accounts.getNonDebtAccounts(true);
		// The bucket cursor is replaced only when the query returns one.
		if(cursor != null){
			bucketCursor = cursor;
		}
		
        setTitle(String.format(getString(R.string.downgrade_bucket_title), bucketLimit));
        idColumn = "_id";
        nameColumn = "name";
	}
	
	@Override
	public final String generateAmountText(final Cursor cursor){
		final double accountBalance = cursor.getDouble(cursor.getColumnIndexOrThrow("balance"));
		// Liability balances use the signed format created in onResume, so rows must not be drawn
		// before that runs; other accounts use the plain amount format.
		if("LIAB".equals(
				cursor.getString(cursor.getColumnIndexOrThrow("type")))){
			return liabilityFormat.format(accountBalance);
		}
		else{
			return amountFormat.format(accountBalance);
		}
	}
	
	@Override
	public final void deleteItem(final long itemId){
		// Deleting hides the account rather than removing its row.
		dbAdapter.accounts.hideAccount(itemId);
	}
	
	@Override
	public final void checkLimit(){
		final Cursor cursor = dbAdapter.accounts.getNonDebtAccounts(true);
		final int maxNum = app.appPreferences.getInt("account_limit", 1);
		int curNum = 0;
		if(cursor != null){
			curNum = cursor.getCount();
			cursor.close();
		}
		// Example: with a limit of 1 and two accounts left, the screen stays unless continue was
		// requested.
		if(curNum <= maxNum){
			// Everything's good, forward to account list
			final Intent intent = new Intent(getApplicationContext(), MainScreenActivity.class);
			// CLEAR_TOP returns to an existing main screen and closes the activities stacked above
			// it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else if(continueRequested){
			this.completeDowngrade();
		}
	}
	
	@Override
	public final void completeDowngrade(){
		super.completeDowngrade();
		
		// Start a forced synchronization
		final Intent intent = new Intent(this, SyncService.class);
		intent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
		startService(intent);

		final Intent forwardIntent = new Intent(getApplicationContext(), MainScreenActivity.class);
		forwardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(forwardIntent);
	}
	
	@Override
	public final void onResume(){
		super.onResume();
		liabilityFormat = LocaleUtil.getSignedFormat(this);
		((TextView)findViewById(R.id.downgraded_help_text))
		.setText(String.format(getString(R.string.downgrade_bucket_text), bucketLimit));
		
		this.selectTitleRes = R.string.downgrade_select_account_title;
		this.selectTextRes = R.string.downgrade_select_account_text;
		this.selectDropdownRes = R.string.downgrade_select_account_dropdown;
		this.deleteRes = R.string.delete_account;
	}
}
