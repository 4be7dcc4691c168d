/*
 * Shows the terms-of-service layout, with an empty options menu and the menu and search keys
 * swallowed.
 */
package com.soltario.envelopes;

import android.view.KeyEvent;
import android.view.Menu;

public class Terms extends EEBAActivity {
  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent msg) {
    // Disable menu
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
      return true;
    }
    return super.onKeyDown(keyCode, msg);
  }

  @Override
  public final void onResume() {
    super.onResume();
    setTitle(R.string.termsOfService);
    // The layout is set on every resume.
    setContentView(R.layout.terms_of_use);
  }
}
