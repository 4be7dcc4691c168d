/*
 * Attaches the layout's version TextView to the activity's versionText field on construction and
 * clears it in unbind(), which may run only once.
 */
package com.soltario.envelopes;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AboutEEBAActivity_ViewBinding implements Unbinder {
  private AboutEEBAActivity target;

  public AboutEEBAActivity_ViewBinding(AboutEEBAActivity target, View source) {
    this.target = target;

    // Butter Knife throws here if R.id.versionText is missing or is not a TextView.
    target.versionText = Utils.findRequiredViewAsType(source,
        R.id.versionText, "field 'versionText'", TextView.class);
  }

  @Override
  public void unbind() {
    AboutEEBAActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.versionText = null;
  }
}
