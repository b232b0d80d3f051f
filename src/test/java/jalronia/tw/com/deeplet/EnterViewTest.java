/*
 * Launches EnterView with an empty queue and checks that it starts NotificationService, opens
 * MapCtrl and finishes. It then opens the map from that intent to check it runs under the app's
 * own Application class.
 */
package jalronia.tw.com.deeplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EnterViewTest {
    @Test
    public void launcherStartsServiceAndLandsOnMap() {
        ActivityController<EnterView> enter = Robolectric.buildActivity(EnterView.class).setup();
        Application app = RuntimeEnvironment.getApplication();

        // Robolectric records started services and activities, and the getNext calls read those
        // records.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
        Intent next = shadowOf(enter.get()).getNextStartedActivity();
        assertEquals(MapCtrl.class.getName(), next.getComponent().getClassName());
        assertTrue(enter.get().isFinishing());

        ActivityController<MapCtrl> controller = Robolectric.buildActivity(MapCtrl.class, next).setup();
        MapCtrl map = controller.get();
        // Prints the loaded page URL to the test log; nothing is asserted on it.
        System.out.println("EnterView started " + service.getComponent().getShortClassName() + " and landed on "
                + next.getComponent().getShortClassName() + ", showing " + shadowOf((android.webkit.WebView)
                map.findViewById(R.id.map_webview)).getLastLoadedUrl());
        assertTrue(MapCtrl.GetIsRunning());
        assertTrue(app instanceof ActivityCommonAction);
        assertEquals("Deeplet", map.getString(R.string.app_name));
        // Destroying the map clears MapCtrl's static running flag for later tests.
        controller.destroy();
    }
}
