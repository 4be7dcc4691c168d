package com.soltario.envelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ResourcesTest {
    @Test
    public void numberedResourcesKeepTheirValues() {
        EEBAApplication app = (EEBAApplication) RuntimeEnvironment.getApplication();
        assertEquals(R.style.goodbudget, app.themeId);

        // EEBAApplication reads the dark-theme key by number; the settings write it by name.
        app.defaultPreferences.edit().putBoolean(app.getString(R.string.pref_dark_theme), true).commit();
        app.onCreate();
        assertEquals(R.style.goodbudgetdark, app.themeId);

        // The dialogs' icon, set by number in util.DialogBuilder.
        assertEquals("reeba_icon", app.getResources().getResourceEntryName(2131231202));
        assertNotNull(app.getDrawable(2131231202));
    }
}
