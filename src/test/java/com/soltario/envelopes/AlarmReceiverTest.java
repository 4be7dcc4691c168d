/*
 * Checks that AlarmReceiver turns an alarm intent into notification 100 on the miscellaneous
 * channel, and that what the notification opens depends on the alarm type and, for the
 * budget-start alarm, on how much money is unallocated. The database holds Groceries at 30 of a
 * 100 budget and Unallocated at 50. The fire helpers deliver the intent straight to a new receiver
 * and read back the component of the notification's content intent.
 */
package com.soltario.envelopes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The budget-start and reminder alarms post a notification that opens the right screen. */
@RunWith(AppTestRunner.class)
public class AlarmReceiverTest {
    private EEBAApplication app;
    private EnvelopesDbAdapter db;
    private int unallocated;

    @Before
    public void setUp() {
        app = (EEBAApplication) RuntimeEnvironment.getApplication();
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(app);
        // 70 short of the budget.
        db.envelopes.insertEnvelope("g", "Groceries", 30, 1, 100, 0, "ENV_REG", "MON", "1", true, 1, null, 0, 1, null, 1);
        // Unallocated starts at 50, less than the 70 that Groceries lacks.
        unallocated = (int) db.envelopes.insertEnvelope("u", "Unallocated", 50, 1, 0, 0, "ENV_INC", "MON", "1",
                true, 1, null, 0, 1, null, 1);
    }

    private String fire(int alarmType) {
        return fire(new Intent(app, AlarmReceiver.class).putExtra("alarm_type", alarmType));
    }

    /** Delivers the alarm and returns the class of the screen its notification opens. */
    private String fire(Intent alarm) {
        new AlarmReceiver().onReceive(app, alarm);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 100, so a different id or channel fails here before
        // the target is read.
        Notification posted = shadowOf(manager).getNotification(100);
        assertEquals("miscellaneous", posted.getChannelId());
        return shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void budgetStartOffersIncomeOrUnallocatedMoney() {
        app.appPreferences.edit().putString("household_uuid", "house-1").putInt("get_started_step", 3)
                .putBoolean("did_show_register_prompt", true).putBoolean("agree_tos", true).commit();
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm MainScreenActivity schedules on start is replayed through the receiver: with
        // 50 unallocated against a 70 shortfall it opens AddFunds, the same screen the add-funds
        // menu item opens.
        assertEquals(AddFunds.class.getName(), fire(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent()));
        shadowOf(main).clickMenuItem(R.id.menu_item_add_funds);
        assertEquals(AddFunds.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Adding 20 brings Unallocated to 70, enough to cover the shortfall, and the budget-start
        // alarm then opens Distribute.
        db.envelopes.addToCurrentAmount(unallocated, 20);
        assertEquals(Distribute.class.getName(), fire(0));
    }

    @Test
    public void reminderOpensTheMainScreen() {
        assertEquals(MainScreenActivity.class.getName(), fire(1));
    }
}
