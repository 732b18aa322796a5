/*
 * Drives the bundle list screen end to end: it starts the router through the power button, opens
 * BundleListActivity from the intent the main screen started, then publishes and removes a message
 * through ApiClient and waits for the list to follow. Each field of the listed row is compared
 * against the CoreBundle held in the router's local cache.
 */
package guerrilla;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fi.sylevik.netlab.dtn.scampi.core.ApiClient;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;

import guerrilla.SCAMPIAndroidRouter.R;
import guerrilla.SCAMPIService.RouterState;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleListActivityTest extends AppTest {
    @Test
    public void publishedMessageIsListedUntilDeleted() throws Exception {
        pressPower(RouterState.Running);
        main.get().findViewById(R.id.mainBundleListButton).performClick();
        // The activity is built from the intent the main screen actually started, so it gets
        // whatever extras that click put in.
        final ListView list = (ListView) Robolectric.buildActivity(BundleListActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get().findViewById(R.id.bundleList);
        idle();
        assertEquals(0, list.getCount());

        ApiClient app = new ApiClient("10.55.0.1");
        app.publish("chat", "note", 1, false, 3600L, new Object[] { 109, "text", "hello" });
        app.expect(120);
        // waitFor runs the main looper on each try, so updates posted to the list's adapter get
        // applied.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return list.getCount() == 1; }
        });
        CoreBundle b = service.getCore().getLocalCache().getMessages().get(0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(b.getUniqueID(), ((TextView) row.findViewById(R.id.bundleItemID)).getText().toString());
        assertEquals(b.getSourceEID(), ((TextView) row.findViewById(R.id.bundleItemSource)).getText().toString());
        // The destination is the service prefix followed by the "chat" name given to publish.
        assertEquals("dtn://scampi.service/chat", ((TextView) row.findViewById(R.id.bundleItemDestination)).getText().toString());
        // Size is shown as the payload size with a " B" suffix.
        assertEquals(b.getPayloadSize() + " B", ((TextView) row.findViewById(R.id.bundleItemSize)).getText().toString());
        assertEquals(new java.text.SimpleDateFormat("HH:mm:ss d.M.yyyy").format(new java.util.Date(b.getReceptionTime())),
                ((TextView) row.findViewById(R.id.bundleItemTime)).getText().toString());

        // The message is named by the "note" string given at publish; afterwards the list is
        // expected to be empty again.
        app.send(150, ApiClient.body(new Object[] { "note".getBytes("UTF-8") }));
        app.expect(121);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return list.getCount() == 0; }
        });
        app.close();
    }
}
