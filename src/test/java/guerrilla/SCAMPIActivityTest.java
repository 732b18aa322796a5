/*
 * Checks the main screen and the service together. The power button moves the router through
 * Starting, Running, Stopping and Stopped, and the status text, EID view and link list button
 * follow. A running router holds a foreground notification and a wake lock that WakeLockBox
 * toggles. A configuration the router can't be set up with sends it from Starting straight back to
 * Stopped. States are recorded through a StateChangeCallback into a synchronized list, because the
 * callback may run on a thread other than the test's.
 */
package guerrilla;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.TextView;

import guerrilla.SCAMPIAndroidRouter.R;
import guerrilla.SCAMPIService.RouterState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SCAMPIActivityTest extends AppTest {
    /**
     * Reads the current text of a TextView on the main screen.
     */
    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    @Test
    public void powerButtonStartsAndStopsTheRouter() throws Exception {
        assertEquals("Stopped", text(R.id.StatusText));
        assertFalse(main.get().findViewById(R.id.mainLinkListButton).isEnabled());
        final List<RouterState> states = Collections.synchronizedList(new ArrayList<RouterState>());
        service.addStateChangeCallback(new SCAMPIService.StateChangeCallback() {
            public void stateChanged(RouterState s) { states.add(s); }
        });

        pressPower(RouterState.Running);
        // pressPower waits only for the status text, so this extra looper run flushes the other
        // posted UI updates, such as the EID view and the button state.
        idle();
        assertEquals("Running", text(R.id.StatusText));
        assertEquals(service.getCore().getSCAMPIID().toString(), text(R.id.EIDView));
        assertTrue(main.get().findViewById(R.id.mainLinkListButton).isEnabled());

        pressPower(RouterState.Stopped);
        idle();
        assertEquals("Stopped", text(R.id.StatusText));
        // A stopped router no longer exposes a core.
        assertNull(service.getCore());
        // Exactly these four states, in this order, with none repeated.
        assertEquals(Arrays.asList(RouterState.Starting, RouterState.Running, RouterState.Stopping, RouterState.Stopped), states);
    }

    @Test
    public void runningServiceIsInTheForegroundAndItsLocksFollowTheBox() throws Exception {
        pressPower(RouterState.Running);
        // While the router runs, the service is expected to hold a foreground notification and a
        // wake lock.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        CheckBox box = (CheckBox) main.get().findViewById(R.id.WakeLockBox);
        assertTrue(box.isEnabled() && box.isChecked());
        // Unchecking the box is expected to release the lock at once, with no looper run in
        // between.
        box.performClick();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        box.performClick();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        pressPower(RouterState.Stopped);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Locks taken while the router is stopped are the ones it keeps, and releases, when it runs.
        service.setLockStatus(true);
        // assertSame below shows that the lock taken while stopped is reused on start, not
        // replaced.
        PowerManager.WakeLock taken = ShadowPowerManager.getLatestWakeLock();
        pressPower(RouterState.Running);
        assertSame(taken, ShadowPowerManager.getLatestWakeLock());
        assertTrue(taken.isHeld());
        pressPower(RouterState.Stopped);
        assertFalse(taken.isHeld());
    }

    @Test
    public void routerThatCannotBeSetUpStaysStopped() throws Exception {
        // The test relies on the service reading guerrilla.conf from this folder in Downloads when
        // it starts.
        File home = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GuerrillaRouter");
        home.mkdirs();
        File conf = new File(home, "guerrilla.conf");
        // A configuration the router can't be set up with.
        Files.write(conf.toPath(), "Core.nodeID=missing\n".getBytes("UTF-8"));
        final List<RouterState> states = Collections.synchronizedList(new ArrayList<RouterState>());
        service.addStateChangeCallback(new SCAMPIService.StateChangeCallback() {
            public void stateChanged(RouterState s) { states.add(s); }
        });
        main.get().findViewById(R.id.StartButton).performClick();
        // This waits for a count of states, not for a named state, because the router never
        // reaches Running.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return states.size() == 2; }
        });
        assertEquals(Arrays.asList(RouterState.Starting, RouterState.Stopped), states);
        assertNull(service.getCore());
        assertTrue(shadowOf(service).isForegroundStopped());
        idle();
        assertEquals("Stopped", text(R.id.StatusText));
        // The file is removed so later tests start from the asset configuration.
        conf.delete();
    }
}
