/*
 * Shows one help page, chosen by the int extra "helpPage": a balloon title plus a layout filled
 * from a string array through populateHelpText. Pages 2, 9, 13 and 14 can also show an upsell
 * button that opens PlansActivity. A missing extra reads as 0, and 0 or any other unlisted number
 * opens AboutEEBAActivity and finishes this screen instead. Page 11 matches the help page set by
 * the envelope transfer screen. The options menu is emptied, and the menu and search keys are
 * consumed, so neither does anything here.
 */
package com.soltario.envelopes;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltario.envelopes.helper.UpsellCreator;

public class HelpActivity extends EEBAActivity
{
	public LinearLayout helpTextLayout;

	/**
	 * Asks UpsellCreator for text tied to the given resource and shows the button only when text
	 * comes back.
	 */
	public final void showUpsell(int resourceid)
	{
		// Only show the upsell button when there is upsell text
		String upsell = (new UpsellCreator(this)).getUpsellText(resourceid);
		final Button upsellButton = (Button)findViewById(R.id.upsell_button);
		// When the text is null, the button's visibility is not changed here.
		if (upsell != null) {
			upsellButton.setText(upsell);
			upsellButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the plans screen for a result with request code 0.
					startActivityForResult(
						new Intent(HelpActivity.this,
							PlansActivity.class), 0);
				}
			});
			upsellButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.help);

		// Defaults to 0, which falls through to the about screen.
		int helpPage = this.getIntent().getIntExtra("helpPage", 0);
		final TextView helpBaloon = (TextView)this.findViewById(
				R.id.HelpBalloonText);
		this.helpTextLayout = (LinearLayout)findViewById(R.id.HelpTextLayout);

		// Each listed case sets the balloon and fills the layout from its own string array.
		switch (helpPage) {
			case 16:
				helpBaloon.setText(R.string.help_balloon_plans_subscribe_success);
				populateHelpText(this.helpTextLayout, R.array.help_plans_subscribe_success);
				break;
			case 15:
				helpBaloon.setText(R.string.help_balloon_plans_upgrade);
				populateHelpText(this.helpTextLayout, R.array.help_plans_upgrade);
				break;
			case 14:
				helpBaloon.setText(R.string.help_balloon_accounts_edit);
				populateHelpText(this.helpTextLayout, R.array.help_accounts_edit);
				showUpsell(R.string.title_add_account);
				break;
			case 13:
				helpBaloon.setText(R.string.help_balloon_edit_envelope);
				populateHelpText(this.helpTextLayout, R.array.help_envelopes_edit);
				showUpsell(R.string.add_envelope);
				break;
			case 12:
				helpBaloon.setText(R.string.help_balloon_fill_envelopes);
				populateHelpText(this.helpTextLayout, R.array.help_fill_envelopes);
				break;
			case 11:
				helpBaloon.setText(R.string.help_balloon_envelope_transfer);
				populateHelpText(this.helpTextLayout, R.array.help_envelope_transfer);
				break;
			case 10:
				helpBaloon.setText(R.string.help_balloon_account_transfer);
				populateHelpText(this.helpTextLayout, R.array.help_account_transfer);
				break;
			case 9:
				helpBaloon.setText(R.string.help_balloon_accounts_main);
				populateHelpText(this.helpTextLayout, R.array.help_accounts_main);
				showUpsell(R.string.title_add_account);
				break;
			case 8:
				helpBaloon.setText(R.string.help_balloon_edit_income);
				populateHelpText(this.helpTextLayout, R.array.help_edit_income);
				break;
			case 7:
				helpBaloon.setText(R.string.help_balloon_add_funds);
				populateHelpText(this.helpTextLayout, R.array.help_add_funds);
				break;
			case 6:
				helpBaloon.setText(R.string.help_balloon_transaction_history);
				populateHelpText(this.helpTextLayout, R.array.help_transaction_history);
				break;
			case 5:
				helpBaloon.setText(R.string.help_balloon_transaction_edit);
				populateHelpText(this.helpTextLayout, R.array.help_transaction_edit);
				break;
			case 4:
				helpBaloon.setText(R.string.help_balloon_transaction_record);
				populateHelpText(this.helpTextLayout, R.array.help_transaction_record);
				break;
			case 3:
				helpBaloon.setText(R.string.help_balloon_user_create);
				populateHelpText(this.helpTextLayout, R.array.help_user_create);
				break;
			case 2:
				helpBaloon.setText(R.string.help_balloon_envelopes_main);
				populateHelpText(this.helpTextLayout, R.array.help_envelopes_main);
				showUpsell(R.string.add_envelope);
				break;
			case 1:
				helpBaloon.setText(R.string.help_balloon_create_envelope);
				populateHelpText(this.helpTextLayout, R.array.help_envelopes_create);
				break;
			// Unknown page numbers show the about screen and close help, so nothing is left
			// half-built.
			default:
				this.startActivity(new Intent(this, AboutEEBAActivity.class));
				finish();
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Clears any items the base class added, leaving the menu empty.
		menu.clear();
		return true;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes these keys, so the menu and search do not open.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		this.setTitle(R.string.title_help_screen);
	}
}
