/*
 * Builds one row for a list of accounts: a vertical LinearLayout that holds a one-row table with a
 * name cell and a value cell. The account id is only stored here, through the getter and setter,
 * so whoever fills the row can later tell which account it shows. Callers set the name through
 * setName and write to valueView directly.
 */
package com.soltario.envelopes.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.soltario.envelopes.R;
import com.soltario.envelopes.helper.ThemeResolver;

public class AccountItemView extends LinearLayout {

  public int accountId;
  public final TextView nameView;
  public final TextView valueView;

  public AccountItemView(Context context) {
    super(context);

    getResources();

    // The color is read once from the theme attribute and used for both text cells, so the row
    // follows the active theme.
    int listItemTextColor =
        new ThemeResolver(getContext().getTheme())
            .resolveData(R.attr.listItemTextColor);

    // Density turns the cell widths into pixels. For example, at density 2.0 the name cell is 400
    // px and the value cell 190 px. The padding values are passed as raw pixels and are not
    // scaled.
    float density =
        getContext().getResources().getDisplayMetrics().density;

    this.setOrientation(LinearLayout.VERTICAL);
    this.setLayoutParams(new AbsListView.LayoutParams(
        AbsListView.LayoutParams.FILL_PARENT,
        AbsListView.LayoutParams.FILL_PARENT));
    this.setPadding(0, 0, 8, 5);

    TableLayout table = new TableLayout(context);
    // Both columns stretch, but only column 0 can shrink. In a narrow row the name gives up width
    // and is cut off with an ellipsis, while the value keeps its full width.
    table.setColumnStretchable(0, true);
    table.setColumnStretchable(1, true);
    table.setColumnShrinkable(0, true);
    table.setColumnShrinkable(1, false);

    TableRow row = new TableRow(context);
    this.nameView = new TextView(context);
    this.nameView.setSingleLine();
    this.nameView.setGravity(Gravity.LEFT);
    this.nameView.setTextSize(18);
    this.nameView.setTextColor(listItemTextColor);
    this.nameView.setPadding(11, 3, 3, 3);
    this.nameView.setWidth((int) (density * 200));
    this.nameView.setEllipsize(TextUtils.TruncateAt.END);
    row.addView(nameView);

    this.valueView = new TextView(context);
    this.valueView.setWidth((int) (density * 95));
    this.valueView.setGravity(Gravity.RIGHT);
    this.valueView.setTextSize(18);
    this.valueView.setTextColor(listItemTextColor);
    this.valueView.setPadding(1, 3, 3, 3);
    row.addView(valueView);

    table.addView(row);
    this.addView(table, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.FILL_PARENT));
  }

  public int getAccountId() {
    return accountId;
  }

  public TextView getName() {
    return nameView;
  }

  public void setAccountId(int accountId) {
    this.accountId = accountId;
  }

  public void setName(String name) {
    this.nameView.setText(name);
  }
  
}
