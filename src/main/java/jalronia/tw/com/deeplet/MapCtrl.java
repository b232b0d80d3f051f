/*
 * Shows the map screen and keeps a static flag set while the activity exists, so other code can
 * tell whether the map is up. onCreate records the screen metrics shared through
 * ActivityCommonAction and wraps the WebView and spinner in a GoogleMapObject. When started for an
 * alarm, it has the page focus that alarm's device once the page has loaded. onDestroy unloads the
 * page, releases the object and clears the flag.
 */
package jalronia.tw.com.deeplet;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;

/**
 * The map screen: the devices' markers on a map page, with a spinner to pick one.
 */
public class MapCtrl extends Activity {
    /* 地図でフォーカスする機器名(アラーム通報から) */
    static final String EXTRA_FOCUS_DVR_NAME = "FocusDVRName";
    private static boolean s_isRunning = false;
    GoogleMapObject m_googleMap;

    static boolean GetIsRunning() {
        return s_isRunning;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_isRunning = true;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ActivityCommonAction.DM_WIDTH = dm.widthPixels;
        ActivityCommonAction.DM_HEIGHT = dm.heightPixels;
        // The smallest width decides, so a 360 dp wide phone is not a tablet and a 1280×800 dp
        // screen, whose smallest width is 800, is one.
        ActivityCommonAction.isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        setContentView(R.layout.map_ctrl);

        WebView webView = findViewById(R.id.map_webview);
        m_googleMap = new GoogleMapObject(this, webView, findViewById(R.id.map_spinner));
        final String focusName = getIntent().getStringExtra(EXTRA_FOCUS_DVR_NAME);
        // The page takes the focus once it has loaded; a script sent before that is lost.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only file: pages count, so loading about:blank or a javascript: URL never sends
                // the focus again.
                if (focusName != null && url.startsWith("file:")) {
                    m_googleMap.setFocusDVRName(focusName);
                }
            }
        });
        m_googleMap.setupWebView();
        m_googleMap.showWebView(true);
    }

    @Override
    protected void onDestroy() {
        m_googleMap.unloadWebView();
        m_googleMap.removeReference();
        s_isRunning = false;
        super.onDestroy();
    }
}
