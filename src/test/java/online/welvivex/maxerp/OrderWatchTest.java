package online.welvivex.maxerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.FirmServer;

@RunWith(RobolectricTestRunner.class)
public class OrderWatchTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowNotificationManager notes;
    private Path orders;
    private HttpServer server;
    private ServiceController<OrderWatch> service;

    @Before
    public void firmServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = OrderWatch.prefs(app);
        notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        orders = Files.createTempFile("orders", ".tsv");
        Files.writeString(orders, "Sipariş 1\tAhmet\t/siparis/1\nSipariş 2\tMehmet\t/siparis/2\n");
        server = FirmServer.start(0, orders, "tok", "forb");
        prefs.edit().putString("origin", "http://127.0.0.1:" + server.getAddress().getPort()).apply();
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        server.stop(0);
    }

    /** Starts the service that the app asked Android to start, as Android does. */
    private void startService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OrderWatch.class.getName(), started.getComponent().getClassName());
        if (service != null) service.destroy();
        service = Robolectric.buildService(OrderWatch.class, started).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void watchPostsOneNotificationPerNewOrder() throws Exception {
        MainActivityTest.bridge(Robolectric.setupActivity(MainActivity.class)).watch("tok");
        assertEquals(prefs.getString("origin", ""), prefs.getString("watchOrigin", ""));
        startService();
        // The first poll only takes the server's cursor: the older orders stay silent.
        await(() -> prefs.getLong("watchLast", -1) == 2);
        assertNull(notes.getNotification(10001));
        service.destroy();

        Files.writeString(orders, "Sipariş 3\tAyşe\t/siparis/3\n", StandardOpenOption.APPEND);
        MainActivity reopened = Robolectric.setupActivity(MainActivity.class);
        startService();
        await(() -> prefs.getLong("watchLast", -1) == 3);
        Notification order = notes.getNotification(10003);
        assertEquals(OrderWatch.ORDERS, order.getChannelId());
        assertEquals("Ayşe", text(order));
        assertEquals("/siparis/3", shadowOf(order.contentIntent).getSavedIntent().getStringExtra("open"));
        assertNull(notes.getNotification(10002));

        MainActivityTest.bridge(reopened).unwatch();
        assertEquals(OrderWatch.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(OrderWatch.enabled(app));
    }

    @Test
    public void refusedSessionHaltsWatching() throws Exception {
        String[][] refusals = {
                {"forb", "Sipariş bildirimi için evrak yetkisi gerekli."},
                {"expired", "Oturum kapandı: sipariş bildirimi için uygulamayı açıp giriş yapın."}};
        for (String[] refusal : refusals) {
            MainActivityTest.bridge(Robolectric.setupActivity(MainActivity.class)).watch(refusal[0]);
            startService();
            await(() -> notes.getNotification(7302) != null);
            assertEquals(refusal[1], text(notes.getNotification(7302)));
            assertFalse(prefs.getBoolean("watch", true));
            assertFalse(prefs.contains("watchToken"));
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(7302);
        }
        Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serverCursorBehindOursIsTaken() throws Exception {
        prefs.edit().putBoolean("watch", true).putString("watchToken", "tok")
                .putString("watchOrigin", prefs.getString("origin", "")).putLong("watchLast", 50).apply();
        OrderWatch.startIfEnabled(app);
        startService();
        await(() -> prefs.getLong("watchLast", -1) == 2);
        assertNull(notes.getNotification(10001));
    }
}
