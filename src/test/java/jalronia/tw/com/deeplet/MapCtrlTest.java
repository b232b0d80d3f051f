/*
 * Checks GoogleMapObject inside a real MapCtrl: the page URL loaded for each locale, commands
 * reaching the page as javascript: URLs, answers coming back through the bridge, the map's place
 * in a camera grid, and a new key taking effect on the next setup. Each opened activity is kept
 * and destroyed after the test, which unloads its page and clears MapCtrl's running flag.
 */
package jalronia.tw.com.deeplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapCtrlTest {
    private static final String PAGE = "file:///android_asset/googleMap.html";
    private final List<ActivityController<MapCtrl>> opened = new ArrayList<>();
    private MapCtrl map;
    private WebView webView;

    @After
    public void closeMaps() {
        opened.forEach(ActivityController::destroy);
    }

    private GoogleMapObject open() {
        opened.add(Robolectric.buildActivity(MapCtrl.class).setup());
        map = opened.get(opened.size() - 1).get();
        webView = map.findViewById(R.id.map_webview);
        // m_googleMap is package-visible, so the test drives the same object the screen uses.
        return map.m_googleMap;
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /* runs what the command threads post to the main looper, for up to two seconds */
    private String lastUrlAfterThreads() throws InterruptedException {
        String before = web().getLastLoadedUrl();
        // Some commands reach the page from other threads that post to the main looper. The loop
        // idles the looper every 50 ms for up to 40 rounds (2 s) and stops as soon as the URL
        // changes, so a command that loads the same URL again waits the full time.
        for (int i = 0; i < 40 && before.equals(web().getLastLoadedUrl()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return web().getLastLoadedUrl();
    }

    @Test
    public void openingLoadsThePageForTheLocale() throws Exception {
        // Each qualifier with the language value expected in the URL: Taiwan and mainland Chinese
        // get separate values, and the others use the bare language.
        String[][] locales = {{"en-rUS", "en"}, {"zh-rTW", "zh-tw"}, {"zh-rCN", "zh-cn"}, {"ja-rJP", "ja"}};
        for (String[] locale : locales) {
            RuntimeEnvironment.setQualifiers(locale[0]);
            open();
            assertEquals(View.VISIBLE, webView.getVisibility());
            assertEquals(PAGE + "?v=3&sensor=true&language=" + locale[1] + "&key=YOUR_GOOGLE_MAPS_API_KEY",
                    web().getLastLoadedUrl());
        }
        // The page asset must define every function the app calls through javascript: URLs.
        try (InputStream in = map.getAssets().open("googleMap.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String function : new String[] {"setCurrentFocusDVR", "getCurrentFocusDVR", "markerCenter",
                    "getInitStatus", "markerSet", "setConnectingStatus", "mapZoomSet", "GPSComboBoxSelect",
                    "refreshMap"}) {
                assertTrue(function, page.contains("function " + function + "("));
            }
        }
    }

    @Test
    public void commandsReachThePageUntilReferencesAreRemoved() throws Exception {
        GoogleMapObject googleMap = open();
        googleMap.setMarker("DVR'7", 2, 80, 25.5, 121.25, 1);
        // The quote in the name is escaped with a backslash in the script, and the numbers pass
        // through as given.
        assertEquals("javascript:markerSet('DVR\\'7', 2, 80, 25.5, 121.25, 1)", lastUrlAfterThreads());
        googleMap.setConnectingStatus("DVR'7", true);
        assertEquals("javascript:setConnectingStatus('DVR\\'7', true)", lastUrlAfterThreads());
        googleMap.setZoom(12);
        assertEquals("javascript:mapZoomSet(12)", lastUrlAfterThreads());
        googleMap.GPSComboBoxSelect("DVR-2");
        assertEquals("javascript:GPSComboBoxSelect('DVR-2')", lastUrlAfterThreads());
        googleMap.refreshMap();
        assertEquals("javascript:refreshMap()", lastUrlAfterThreads());
        googleMap.setFocusDVRName("DVR-3");
        // These two are checked at once with no looper turns, so they load on the calling thread.
        assertEquals("javascript:setCurrentFocusDVR('DVR-3')", web().getLastLoadedUrl());
        googleMap.setDeviceCenter("DVR-4");
        assertEquals("javascript:markerCenter('DVR-4')", web().getLastLoadedUrl());

        // A zoom is sent and the map is destroyed 200 ms later; the page stays on about:blank, so
        // nothing loads once the references are removed.
        googleMap.setZoom(3);
        Thread.sleep(200);
        opened.remove(0).destroy();
        assertEquals("about:blank", lastUrlAfterThreads());
    }

    @Test
    public void pageAnswersComeBackThroughTheBridge() throws Exception {
        GoogleMapObject googleMap = open();
        GoogleMapObject.JSInterface bridge = (GoogleMapObject.JSInterface) web().getJavascriptInterface("GoogleMapAndroid");
        // each question waits for the page's answer, which comes later on the bridge thread
        NetStreamTest.later(200, () -> bridge.getCurrentFocusDVR("DVR-7"));
        assertEquals("DVR-7", googleMap.getCurrentFocusDVRName());
        // The question goes to the page as a script, and the getter blocks until the bridge
        // answers.
        assertEquals("javascript:getCurrentFocusDVR()", web().getLastLoadedUrl());
        NetStreamTest.later(200, () -> bridge.getInitStatus("true"));
        assertTrue(googleMap.getInitStatus());
        NetStreamTest.later(200, () -> bridge.getInitStatus("false"));
        assertFalse(googleMap.getInitStatus());

        Spinner spinner = map.findViewById(R.id.map_spinner);
        // The visibility change is posted to the main looper, so the looper is idled before
        // checking; hiding uses INVISIBLE, which keeps the spinner's space.
        bridge.showComboBox(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        bridge.showComboBox(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, spinner.getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void mapTakesItsCellInTheCameraGrid() {
        GoogleMapObject googleMap = open();
        // At w360dp xxhdpi the screen is 1080 px wide; with arguments 9 and 5 the map is 360 px
        // wide, a third of that, and sits at x 720.
        googleMap.setCurrentSplitPortrait(9, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("720.0 825.0 360 270", webView.getX() + " " + webView.getY() + " "
                + webView.getLayoutParams().width + " " + webView.getLayoutParams().height);
        assertEquals(270, googleMap.getHeight());
        assertEquals(825, googleMap.getY());

        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xhdpi");
        googleMap = open();
        // At w1280dp xhdpi the screen is 2560 px wide; with 4 and 1 the map takes half, 1280 × 800
        // px, at x 1280.
        googleMap.setCurrentSplitLandscape(4, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1280.0 0.0 1280 800", webView.getX() + " " + webView.getY() + " "
                + webView.getLayoutParams().width + " " + webView.getLayoutParams().height);
    }

    @Test
    public void customKeyIsSentByTheNextSetup() {
        GoogleMapObject googleMap = open();
        googleMap.setGoogleApiKey("MY-KEY");
        // Setting the key alone does not reload the page; bMapLoaded stays false until
        // setupWebView loads the page with the new key.
        assertFalse(googleMap.bMapLoaded);
        googleMap.setupWebView();
        assertEquals(PAGE + "?v=3&sensor=true&language=en&key=MY-KEY", web().getLastLoadedUrl());
        assertTrue(googleMap.bMapLoaded);
    }
}
