package guerrilla;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import guerrilla.SCAMPIAndroidRouter.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the app's service, bound as the activities bind it, and its main screen.
 * The router runs from the guerrilla.conf asset on the test namespace's NICs.
 */
public abstract class AppTest {
    protected SCAMPIService service;
    protected ActivityController<SCAMPIActivity> main;

    @Before
    public void bindService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(SCAMPIService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SCAMPIService.class), service.onBind(null));
        main = Robolectric.buildActivity(SCAMPIActivity.class).setup();
        idle();
    }

    @After
    public void stopRouter() throws Exception {
        service.stop();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return service.getRouterState() == SCAMPIService.RouterState.Stopped; }
        });
    }

    /** Presses the power button and waits until the router, and the main screen, reach the state. */
    protected void pressPower(final SCAMPIService.RouterState expected) throws Exception {
        main.get().findViewById(R.id.StartButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getRouterState() == expected
                        && ((TextView) main.get().findViewById(R.id.StatusText)).getText().toString().equals(expected.name());
            }
        });
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to 30 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }
}
