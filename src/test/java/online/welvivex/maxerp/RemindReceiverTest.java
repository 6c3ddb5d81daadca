package online.welvivex.maxerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RemindReceiverTest {
    private static final String ID = "123e4567-e89b-12d3-a456-426614174000";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static JSONObject reminder(long t, String id, String title) throws Exception {
        return new JSONObject().put("t", t).put("id", id).put("title", title).put("body", title + " tahsilatı");
    }

    private String stored() {
        return OrderWatch.prefs(app).getString("reminders", null);
    }

    @Test
    public void alarmShowsDueRemindersDropsOldOnesAndArmsTheNext() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainActivity.Bridge bridge = MainActivityTest.bridge(Robolectric.setupActivity(MainActivity.class));
        long now = System.currentTimeMillis();
        String list = new JSONArray()
                .put(reminder(now - 3_600_000, ID, "Ahmet"))
                .put(reminder(now - 60_000, "42", "Mehmet"))
                .put(reminder(now - 2 * RemindReceiver.LATE_MS, "eski", "Eski"))
                .put(reminder(now + 3_600_000, "gelecek", "Gelecek")).toString();
        bridge.remind(list);
        bridge.remind("[{bozuk");
        assertEquals(list, stored());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(now - 2 * RemindReceiver.LATE_MS, alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Notification> shown = new HashMap<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            shown.put(n.extras.getString(Notification.EXTRA_TITLE), n);
        }
        assertEquals(2, shown.size());
        assertEquals("/?ac=" + ID, shadowOf(shown.get("Ahmet").contentIntent).getSavedIntent().getStringExtra("open"));
        assertNull(shadowOf(shown.get("Mehmet").contentIntent).getSavedIntent().getStringExtra("open"));
        assertEquals(1, new JSONArray(stored()).length());
        assertEquals(now + 3_600_000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void withoutExactAlarmPermissionAnInexactAlarmIsSet() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        RemindReceiver.replace(app, new JSONArray().put(reminder(System.currentTimeMillis() + 60_000, "a", "A")).toString());
        assertTrue(alarms.peekNextScheduledAlarm().getWindowLengthMs() != ShadowAlarmManager.WINDOW_EXACT);
        RemindReceiver.replace(app, "[]");
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void allowedFollowsTheNotificationSetting() {
        MainActivity.Bridge bridge = MainActivityTest.bridge(Robolectric.setupActivity(MainActivity.class));
        assertTrue(bridge.remindAllowed());
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(bridge.remindAllowed());
    }
}
