/*
 * Robolectric test of a cold start from the launcher with no stored login. The main looper is
 * advanced 1.6 s so the splash screen's delayed step runs, and the splash must then be finishing
 * and have started the welcome screen. Native graphics mode lets savePng draw that screen.
 */
package inprogress.foobot.startup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import inprogress.foobot.AppTest;

import static inprogress.foobot.AppTest.bindRequestService;
import static inprogress.foobot.AppTest.follow;
import static inprogress.foobot.AppTest.savePng;
import static inprogress.foobot.AppTest.visibleTexts;
import static org.junit.Assert.assertTrue;

/** The app's start from its launcher; prints the screen reached and saves it as target/screens/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void splashWithNoStoredLoginEndsOnWelcome() throws Exception {
        bindRequestService();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        WelcomeActivity welcome = follow(splash, WelcomeActivity.class);
        // Runs the welcome screen's queued main-thread work so the printed texts and the picture
        // show its settled state.
        ShadowLooper.idleMainLooper();
        System.out.println("Screen reached: " + welcome.getClass().getName() + "\n" + visibleTexts(welcome)
                + "Picture: " + savePng(welcome, "start").getAbsolutePath());
        assertTrue(welcome.getWindow().getDecorView().isShown());
    }
}
