package online.welvivex.maxerp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, under Robolectric, answers the firm prompt with the code
 * or address given as -Dfirm=... and prints the URL that the WebView loaded. Not one of the tests:
 * mvn -q test -Dtest=StartApp -Dfirm=http://localhost:8080
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("loaded: " + MainActivityTest.answer(activity, System.getProperty("firm", "")));
    }
}
