/*
 * Shows the app's version text on a screen with an empty options menu. When the app is debuggable
 * it adds the default server URL, and when the stored "is_registered" flag is false it adds the
 * household login. The menu and search keys are consumed, so neither key does anything here.
 */
package com.soltario.envelopes;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TextView;

public class AboutEEBAActivity extends EEBAActivity {

    public TextView versionText;

    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.menu);

        versionText=(TextView)findViewById(R.id.versionText);
        versionText.setText(app.versionInfo);

        if (EEBAApplication.debuggable) {
            // Each extra line is added to whatever the view already shows, so when both run, the
            // URL line comes before the household line.
            StringBuilder versionText1=new StringBuilder(versionText.getText());
            versionText1.append("\n");
            versionText1.append("URL: " + getString(R.string.default_server_url));
            versionText.setText(versionText1);
        }

        if (!app.appPreferences.getBoolean("is_registered", false)) {
            StringBuilder versionText1=new StringBuilder(versionText.getText());
            versionText1.append("\n");
            versionText1.append("Household ID: " + app.appPreferences.getString("household_login", ""));
            versionText.setText(versionText1);
        }

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        menu.clear();
        return true;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event){
        // Returning true consumes these keys so the base class never handles them.
        if (keyCode == KeyEvent.KEYCODE_MENU) return true;
        if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onResume(){
        super.onResume();
        this.setTitle(R.string.title_about);
    }
}
