package guerrilla;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fi.sylevik.netlab.dtn.scampi.core.TestRouter;

import guerrilla.SCAMPIAndroidRouter.R;
import guerrilla.SCAMPIService.RouterState;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkListActivityTest extends AppTest {
    /** A second router on scampi1, on ports of its own: the app's router uses both NICs. */
    private static final String[] PEER = { "console.port=6678", "api.port=7745", "tcpcl.port=4557",
            "udp.bundleServicePorts=4557" };

    @Test
    public void linkToAPeerIsListedWhileItLasts() throws Exception {
        pressPower(RouterState.Running);
        main.get().findViewById(R.id.mainLinkListButton).performClick();
        final ListView list = (ListView) Robolectric.buildActivity(LinkListActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get().findViewById(R.id.linkList);

        // The router with the smaller ID dials; first the app's router does, so its link has the peer's ID.
        TestRouter peer = peer(1);
        waitFor(listed(list, true));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(peer.core.getSCAMPIID().toString(), ((TextView) row.findViewById(R.id.eidText)).getText().toString());
        assertEquals("TCPCL @ 10.55.0.2:4557", ((TextView) row.findViewById(R.id.addressText)).getText().toString());
        peer.stop();
        waitFor(listed(list, false));

        // Then the peer dials: its ID is unknown at link-up, and the row still goes with the link.
        peer = peer(-1);
        waitFor(listed(list, true));
        peer.stop();
        waitFor(listed(list, false));
    }

    /** A peer router whose ID sorts after (1) or before (-1) the app's router's. */
    private TestRouter peer(int order) throws Exception {
        String appId = service.getCore().getSCAMPIID().toString();
        File root = Files.createTempDirectory("peer").toFile();
        TestRouter peer = new TestRouter(root, "scampi1", PEER);
        while (Integer.signum(peer.core.getSCAMPIID().toString().compareTo(appId)) != order) {
            peer.stop();
            new File(root, "identity.key").delete();
            peer = new TestRouter(root, "scampi1", PEER);
        }
        return peer;
    }

    private static Callable<Boolean> listed(final ListView list, final boolean listed) {
        return new Callable<Boolean>() {
            public Boolean call() { return (list.getCount() > 0) == listed; }
        };
    }
}
