package online.welvivex.maxerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Answers the firm prompt of a started MainActivity and returns the URL its WebView loaded. */
    static String answer(MainActivity activity, String input) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("MaxErp");
    }

    @Test
    public void firmCodeOpensWebAppAndIsKept() {
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("cari", ((EditText) shadowOf(dialog).getView()).getText().toString());
        assertTrue(web(first).getSettings().getJavaScriptEnabled());

        assertEquals("https://sirket1.app.example/", answer(first, " Şirket 1 "));
        assertEquals("https://sirket1.app.example", OrderWatch.prefs(first).getString("origin", ""));

        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        assertEquals("https://sirket1.app.example/", shadowOf(web(next)).getLastLoadedUrl());
    }

    @Test
    public void emptyOrInvalidCodeAsksAgain() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (String bad : new String[]{"", "1firma", "ab"}) {
            AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
            assertNull(answer(activity, bad));
            assertEquals("Geçerli bir firma kodu girin.", ShadowToast.getTextOfLatestToast());
            assertNotSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        }
        assertEquals("", OrderWatch.prefs(activity).getString("origin", ""));
        assertEquals("http://localhost:8080/", answer(activity, "http://localhost:8080"));
    }

    @Test
    public void openExtraLoadsItsPathOnStartAndNewIntent() {
        OrderWatch.prefs(RuntimeEnvironment.getApplication())
                .edit().putString("origin", "https://acme.app.example").apply();
        Intent start = new Intent(Intent.ACTION_MAIN).putExtra("open", "/siparis/5");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        WebView web = web(controller.get());
        assertEquals("https://acme.app.example/siparis/5", shadowOf(web).getLastLoadedUrl());

        String id = "123e4567-e89b-12d3-a456-426614174000";
        controller.newIntent(new Intent().putExtra("open", "/?ac=" + id));
        assertEquals("https://acme.app.example/?ac=" + id, shadowOf(web).getLastLoadedUrl());
    }
}
