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
        String appId = service.getCore().getSCAMPIID().toString();
        File root = Files.createTempDirectory("peer").toFile();
        TestRouter peer = new TestRouter(root, "scampi1", PEER);
        // The router with the smaller ID dials; the app's router does, so its link has the peer's ID.
        while (peer.core.getSCAMPIID().toString().compareTo(appId) < 0) {
            peer.stop();
            new File(root, "identity.key").delete();
            peer = new TestRouter(root, "scampi1", PEER);
        }
        final String peerId = peer.core.getSCAMPIID().toString();

        main.get().findViewById(R.id.mainLinkListButton).performClick();
        final ListView list = (ListView) Robolectric.buildActivity(LinkListActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get().findViewById(R.id.linkList);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return list.getCount() > 0; }
        });
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(peerId, ((TextView) row.findViewById(R.id.eidText)).getText().toString());
        assertEquals("TCPCL @ 10.55.0.2:4557", ((TextView) row.findViewById(R.id.addressText)).getText().toString());

        peer.stop();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return list.getCount() == 0; }
        });
    }
}
