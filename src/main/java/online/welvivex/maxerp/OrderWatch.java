/*
 * A foreground service that polls the server about once a minute for new orders and posts a
 * notification with sound for each one. Its state lives in the "maxerp" preferences. The "watch"
 * flag, token and origin gate startup, and "watchLast" holds the order cursor sent as the after
 * parameter. onStartCommand creates the channels, goes to the foreground with a silent ongoing
 * notice, then starts one worker thread running loop. That thread calls check until halt or
 * onDestroy clears running. A 401 or 403 reply turns watching off, removes the token and posts an
 * alert.
 */
package online.welvivex.maxerp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Arka planda yeni siparişe bakan, ön plan servisiyle ayakta tutulan denetleyici. */
public class OrderWatch extends Service {
    static final String ORDERS = "siparis2";
    static final String TRACK = "takip";
    static final int ONGOING_ID = 7301;
    static final long EVERY_MS = 60_000;

    /**
     * Written by the main thread and the worker and read by the loop; volatile makes each change
     * visible across threads.
     */
    private volatile boolean running;
    private Thread worker;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("maxerp", MODE_PRIVATE);
    }

    /**
     * Watching runs only when the flag is on and both the token and the origin are non-empty.
     */
    static boolean enabled(Context c) {
        SharedPreferences p = prefs(c);
        return p.getBoolean("watch", false)
                && !p.getString("watchToken", "").isEmpty()
                && !p.getString("watchOrigin", "").isEmpty();
    }

    static void startIfEnabled(Context c) {
        if (!enabled(c)) return;
        // Exceptions from starting the service are swallowed, so the caller gets no signal when
        // the start fails.
        try { c.startForegroundService(new Intent(c, OrderWatch.class)); } catch (Exception ignored) {}
    }

    static void stop(Context c) {
        c.stopService(new Intent(c, OrderWatch.class));
    }

    /**
     * Runs on every start command; creating a channel again with the same id does not duplicate
     * it.
     */
    static void channels(Context c) {
        NotificationManager n = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        // Kalıcı bildirim sessiz; yeni siparişte kendi kanalından öter
        NotificationChannel t = new NotificationChannel(TRACK, "Sipariş takibi", NotificationManager.IMPORTANCE_MIN);
        t.setDescription("Arka planda yeni siparişi denetleyen servisin kalıcı bildirimi");
        t.setShowBadge(false);
        n.createNotificationChannel(t);
        NotificationChannel o = new NotificationChannel(ORDERS, "Yeni sipariş",
                NotificationManager.IMPORTANCE_HIGH);
        o.setDescription("Web sitesinden / pazaryerinden yeni sipariş gelince");
        o.enableVibration(true);
        o.setVibrationPattern(new long[]{0, 250, 120, 250, 120, 400});
        o.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        n.createNotificationChannel(o);
    }

    private PendingIntent openApp(String path, int code) {
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (path != null) open.putExtra("open", path);
        // The request code keeps PendingIntents apart; with FLAG_UPDATE_CURRENT, a shared code
        // would overwrite the earlier intent's "open" extra.
        return PendingIntent.getActivity(this, code, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification.Builder builder(String channel) {
        return new Notification.Builder(this, channel);
    }

    private Notification ongoing() {
        return builder(TRACK)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("Sipariş takibi açık")
                .setContentText("Yeni sipariş gelince bildirim gelir")
                .setOngoing(true)
                .setContentIntent(openApp(null, 1))
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        channels(this);
        // From API 34 a foreground service type must be passed, and special-use is given here.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(ONGOING_ID, ongoing(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(ONGOING_ID, ongoing());
        }
        // startForeground runs before this check so the service still meets the foreground start
        // rule when it stops right away.
        if (!enabled(this)) { stopSelf(); return START_NOT_STICKY; }
        // A repeated start command reuses a live worker rather than starting a second poller.
        if (worker == null || !worker.isAlive()) {
            running = true;
            worker = new Thread(this::loop, "siparis-takibi");
            worker.start();
        }
        return START_STICKY; // sistem öldürürse yeniden başlat
    }

    private void loop() {
        while (running) {
            // Any failure in one check, such as a network error or bad JSON, is ignored and
            // retried after the next sleep.
            try { check(); } catch (Exception ignored) { /* ağ yok, sonra dene */ }
            // An interrupt from onDestroy ends the thread during its sleep.
            try { Thread.sleep(EVERY_MS); } catch (InterruptedException e) { return; }
        }
    }

    private void check() throws Exception {
        SharedPreferences p = prefs(this);
        String origin = p.getString("watchOrigin", "");
        String token = p.getString("watchToken", "");
        long last = p.getLong("watchLast", -1);
        // Missing credentials stop the service quietly, with no alert.
        if (origin.isEmpty() || token.isEmpty()) { halt(null); return; }

        // On the first run (last is -1) no after parameter is sent; with last 42 the path is
        // "/api/push/bekleyen?after=42".
        String path = "/api/push/bekleyen" + (last >= 0 ? "?after=" + last : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        int code = connection.getResponseCode();
        if (code == 401) { halt("Oturum kapandı: sipariş bildirimi için uygulamayı açıp giriş yapın."); return; }
        if (code == 403) { halt("Sipariş bildirimi için evrak yetkisi gerekli."); return; }
        // Other status codes leave the cursor unchanged.
        if (code != 200) return; // geçici hata, sonra dener; döngü sürer

        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The loop ends when read returns -1 at end of stream, and also on a zero count; the stream
        // is closed even when a read fails.
        try { for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n); } finally { in.close(); }

        JSONObject json = new JSONObject(bo.toString("UTF-8"));
        long newest = json.optLong("last", 0);
        JSONArray items = json.optJSONArray("items");

        // The first run only stores the server's "last" as the cursor, so older orders produce no
        // notifications.
        if (last < 0) { // ilk çalıştırma: geçmiş sipariş gürültüsü yok, imleç ayarlanır
            p.edit().putLong("watchLast", newest).apply();
            return;
        }
        NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                long seq = it.optLong("seq", 0);
                // The cursor moves to the highest seq seen, or to the server's "last" if that is
                // higher.
                newest = Math.max(newest, seq);
                // The request code is seq % 100000 + 10; for a non-negative seq such as 123456 it
                // gives 23466, which stays clear of codes 1 and 2 used by the ongoing and stop
                // notices.
                Notification.Builder nb = builder(ORDERS)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(it.optString("title", "Yeni sipariş"))
                        .setContentText(it.optString("body", ""))
                        .setStyle(new Notification.BigTextStyle().bigText(it.optString("body", "")))
                        .setAutoCancel(true)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .setContentIntent(openApp(it.optString("url", "/"), (int) (seq % 100000) + 10));
                // Each order gets its own id, seq % 1000000 + 10000, clear of the ongoing and stop
                // notices (7301, 7302); seq 5 and seq 1000005 both map to 10005, so the later one
                // replaces the earlier.
                n.notify((int) (seq % 1000000) + 10000, nb.build());
            }
        }
        // sunucu imleci gerideyse sunucunun değeri alınır
        if (newest < last) newest = json.optLong("last", 0);
        p.edit().putLong("watchLast", newest).apply();
    }

    private void halt(String reason) {
        running = false;
        // With the flag cleared and the token removed, enabled is false, so startIfEnabled does
        // nothing until both are set again.
        prefs(this).edit().putBoolean("watch", false).remove("watchToken").apply();
        if (reason != null) {
            NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder nb = builder(ORDERS)
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("Sipariş takibi durdu")
                    .setContentText(reason)
                    .setStyle(new Notification.BigTextStyle().bigText(reason))
                    .setAutoCancel(true)
                    .setContentIntent(openApp(null, 2));
            // The fixed id 7302 means a newer stop alert replaces the previous one.
            n.notify(7302, nb.build());
        }
        // Passing true also removes the ongoing notice.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        running = false;
        // The interrupt wakes the worker from its sleep so it exits without waiting out the
        // minute.
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
