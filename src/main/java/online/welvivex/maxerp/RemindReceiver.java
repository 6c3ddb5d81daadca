/*
 * Keeps scheduled reminders as a JSON array in the "maxerp" preferences, where each item has a
 * time "t" in epoch milliseconds plus id, title and body. replace stores a new list. fire shows
 * the reminders that are due and keeps the future ones. arm sets one alarm for the earliest
 * remaining time, and the alarm's broadcast calls fire again. replace and fire are synchronized on
 * the class, so their reads and writes of the list do not interleave.
 */
package online.welvivex.maxerp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** Zamanlanmış tahsilat hatırlatmalarından native panolu bildirim üretir. */
public class RemindReceiver extends BroadcastReceiver {
    static final String CHANNEL = "hatirlatma";
    static final long LATE_MS = 86_400_000L;
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("maxerp", Context.MODE_PRIVATE);
    }

    static boolean allowed(Context c) {
        return ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    @Override
    public void onReceive(Context c, Intent i) {
        fire(c); // Zamanı gelen hatırlatmaları göster.
    }

    static synchronized void replace(Context c, String json) {
        JSONArray in;
        try { in = new JSONArray(json); } catch (Exception e) { return; }
        // When the new list is non-empty, due items of the stored list are shown before it is
        // overwritten, so they are not lost.
        if (in.length() > 0) fire(c);
        prefs(c).edit().putString("reminders", in.toString()).apply();
        arm(c);
    }

    static synchronized void fire(Context c) {
        long now = System.currentTimeMillis();
        JSONArray future = new JSONArray();
        try {
            JSONArray all = new JSONArray(prefs(c).getString("reminders", "[]"));
            for (int i = 0; i < all.length(); i++) {
                JSONObject r = all.getJSONObject(i);
                long t = r.getLong("t");
                // Items due more than a day ago are dropped without a notification.
                if (t > now) future.put(r);
                else if (t > now - LATE_MS) show(c, r); // bir günden az gecikmişse yine de göster
            }
        } catch (Exception ignored) {}
        // Only future items are written back, so each shown reminder appears once.
        prefs(c).edit().putString("reminders", future.toString()).apply();
        arm(c);
    }

    private static void arm(Context c) {
        long next = Long.MAX_VALUE;
        try {
            JSONArray all = new JSONArray(prefs(c).getString("reminders", "[]"));
            for (int i = 0; i < all.length(); i++) next = Math.min(next, all.getJSONObject(i).getLong("t"));
        } catch (Exception ignored) {}
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The fixed request code 7400 and the same intent make every call refer to one
        // PendingIntent, so cancel clears the previous alarm before a new one is set.
        PendingIntent pi = PendingIntent.getBroadcast(c, 7400, new Intent(c, RemindReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        // An empty list leaves no alarm set.
        if (next == Long.MAX_VALUE) return;
        try {
            // Below Android 12 an exact alarm needs no permission; from Android 12 on,
            // canScheduleExactAlarms decides.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
                return;
            }
        } catch (SecurityException ignored) {}
        // Kesin alarm izni yoksa yaklaşık alarma düşülür.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
    }

    private static void show(Context c, JSONObject r) {
        NotificationManager n = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on each show, so it exists even when no other code has made it.
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Tahsilat hatırlatması",
                NotificationManager.IMPORTANCE_HIGH);
        ch.enableVibration(true);
        n.createNotificationChannel(ch);
        String id = r.optString("id", "");
        String body = r.optString("body", "");
        Intent open = new Intent(c, MainActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only an id of 36 hex digits and hyphens, shaped like a UUID, adds an "open" path.
        if (id.matches("[0-9a-fA-F-]{36}")) open.putExtra("open", "/?ac=" + id);
        // Masking to 20 bits keeps the code between 100000 and 1148575, and the same id reuses
        // both its notification and its PendingIntent.
        int code = (id.hashCode() & 0xfffff) + 100000;
        n.notify(code, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(r.optString("title", "Hatırlatma"))
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, code, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
