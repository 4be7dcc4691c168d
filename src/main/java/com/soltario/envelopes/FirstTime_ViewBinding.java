/*
 * Wires the first-run screen's register and login buttons to the activity: the constructor stores
 * each Button in the activity's field, keeps the view, and routes its clicks to
 * startSetupBudgetActivity or showLoginDialog. unbind() nulls the fields and detaches both
 * listeners, and a second call throws.
 */
package com.soltario.envelopes;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class FirstTime_ViewBinding implements Unbinder {
  private FirstTime target;

  /**
   * Kept so unbind() can detach this view's listener.
   */
  private View registerView;

  private View loginView;

  public FirstTime_ViewBinding(final FirstTime target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.register, "field 'registerButton' and method 'startSetupBudgetActivity'");
    target.registerButton = Utils.castView(view, R.id.register, "field 'registerButton'", Button.class);
    registerView = view;
    // The debouncing listener ignores a second tap that lands before the first click has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startSetupBudgetActivity(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.login, "field 'loginButton' and method 'showLoginDialog'");
    target.loginButton = Utils.castView(view, R.id.login, "field 'loginButton'", Button.class);
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showLoginDialog(v);
      }
    });
  }

  @Override
  public void unbind() {
    FirstTime target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.registerButton = null;
    target.loginButton = null;

    // Detaching matters because each anonymous listener holds the activity through the captured
    // target.
    registerView.setOnClickListener(null);
    registerView = null;
    loginView.setOnClickListener(null);
    loginView = null;
  }
}
