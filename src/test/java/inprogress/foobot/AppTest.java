package inprogress.foobot;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.example.smartlinklib.SmartLinkManipulator;

import inprogress.foobot.connection.RequestService;
import inprogress.foobot.helpers.Preferences;
import standin.cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: joins its parts under Robolectric as the system would, against the
 * cloud stand-in of stubs/, which runs for the whole test class.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

    /**
     * Every service created by bindRequestService. endServices ends and clears them after each
     * test.
     */
    private static final List<RequestService> services = new ArrayList<>();

    /** Takes httpclient 4.5 from the class path, not android-all's old org.apache.http classes. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Classes under org.apache.http. load as plain classes from the test class path, not
            // from android-all's instrumented copies.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    /** Starts the cloud stand-in and gives the app a fresh install: no session, no preferences of the last test. */
    @Before
    public void startCloud() throws Exception {
        CloudStandIn.start();
        // Static fields outlive a test. Both go back to null before each test.
        RequestService.isAuthenticated = null;
        RequestService.isNetworkAvailable = null;
        // The private static singleton would keep the last test's preferences, so reflection
        // clears it.
        Field preferences = Preferences.class.getDeclaredField("instance");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }

    /** Ends a Wi-Fi pairing the test left running: its answer would reach the next test and change the active monitor. */
    @After
    public void stopPairing() {
        SmartLinkManipulator.getInstence().StopConnection();
    }

    /** Ends the services of the test, as the app's process ends: their network checks would log in again in the next test. */
    @After
    public void endServices() throws Exception {
        for (RequestService service : services) {
            end(service);
        }
        services.clear();
    }

    /** Ends a service's thread, as its process ends, so that it runs no more requests. */
    public static void end(RequestService service) throws Exception {
        Field thread = RequestService.class.getDeclaredField("thread");
        // The thread field is private in RequestService.
        thread.setAccessible(true);
        ((HandlerThread) thread.get(service)).quit();
    }

    /** A login as LoginActivity makes it; RequestService keeps the session (never the password) for the next runs. */
    public static RequestService logIn(String email, String password) throws Exception {
        RequestService service = bindRequestService();
        service.authenticateUser(email, password, null);
        // This waits for exactly TRUE. Null or FALSE keep it waiting until the 20 s timeout fails
        // the test.
        waitFor("login", () -> Boolean.TRUE.equals(RequestService.isAuthenticated));
        return service;
    }

    /** Each sandbox has its own copy of the stand-in's classes: free the ports for the next one. */
    @AfterClass
    public static void stopCloud() {
        CloudStandIn.stop();
    }

    /** Creates the app's RequestService and hands its binder to every bindService, as the system does. */
    public static RequestService bindRequestService() {
        // Recorded so endServices can quit its thread after the test.
        RequestService service = Robolectric.buildService(RequestService.class).create().get();
        services.add(service);
        Application app = RuntimeEnvironment.getApplication();
        // After this, every bindService for RequestService in the app receives this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RequestService.class), service.onBind(new Intent()));
        return service;
    }

    /** Runs the main looper until the condition holds, while the app's threads and the stand-ins work. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s of wall-clock time, checked about every 20 ms plus the looper's
        // work.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Main-thread work posted by the app's threads runs here. Without it, conditions set
            // on the main thread would never hold.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Opens the activity that {@code from} started, checking that it is the expected one. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // This consumes the started intent, so a second follow from the same activity gets the
        // next one, or fails on null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume to visible, with the
        // received intent.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The visible texts of a screen, one a line. */
    public static String visibleTexts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden view skips its whole subtree, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into target/screens/NAME.png (needs native graphics). */
    public static File savePng(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 px, because createBitmap rejects a zero width or height, as on
        // an unlaid-out window.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
