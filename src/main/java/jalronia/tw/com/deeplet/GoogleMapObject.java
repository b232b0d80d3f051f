/*
 * Drives a Google Maps page shown in a WebView: it loads a local HTML asset with a language and
 * API key in the query, then steers the page by loading javascript: URLs such as markerSet or
 * mapZoomSet. Commands reach the page on two paths: direct loadUrl calls, which need the WebView's
 * own thread, and MarkerThread, which hands the command to a main-looper Handler. Answers come
 * back through JSInterface, registered as GoogleMapAndroid, whose synchronized callbacks wake
 * askPage. The split methods compute the map cell's position and size into shared fields, which
 * the setFrameLayout Handler then applies to the WebView.
 */
package jalronia.tw.com.deeplet;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Spinner;

import java.util.Locale;

public class GoogleMapObject {
    private static final String GOOGLE_MAP_URL = "file:///android_asset/googleMap.html";
    private static final String GOOGLE_MAP_URL_TW = "file:///android_asset/googleMap_tw.html";
    private static final String GOOGLE_MAP_URL_CN = "file:///android_asset/googleMap_cn.html";
    private static final String GOOGLE_MAP_URL_JP = "file:///android_asset/googleMap_jp.html";
    /* how long a question to the page waits for its answer through JSInterface */
    private static final long PAGE_ANSWER_TIMEOUT_MS = 1000;
    private WebView m_webView = null;
    private Activity m_activity = null;
    private Spinner m_spinner = null;
    private MarkerThread markerThread = null;
    /**
     * Width-to-height factor for landscape cells: the screen ratio, capped at 1.6 by
     * setCurrentSplitLandscape.
     */
    float landscape_ratio = 1.0f;

    /**
     * Set by setupWebView as soon as the load is requested, and cleared by unloadWebView or a new
     * API key; it does not mean the page has finished loading, which getInitStatus asks the page
     * itself.
     */
    public boolean bMapLoaded = false;
    String custom_api_key_str = "";
    /**
     * Only stores the key, which takes effect at the next setupWebView; bMapLoaded stays false
     * until then.
     */
    public void setGoogleApiKey(String str)
    {
        custom_api_key_str = str;
        bMapLoaded = false;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, otherwise the backslashes added before quotes would be
        // doubled again; for example a'b becomes a\'b and a line break becomes the two characters
        // \n.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Carries one command string to the main thread: run only posts it to setMarkerSet, whose
     * handler does the loadUrl there, so callers may issue commands from any thread. Each command
     * gets a thread of its own, so two commands issued back to back can reach the main queue in
     * either order.
     */
    public class MarkerThread extends Thread {
        String m_command = "";

        public MarkerThread(String strCmd) {
            m_command = strCmd;
        }

        @Override
        public void run() {
            setMarkerSet.sendMessage(setMarkerSet.obtainMessage(0, m_command));
        }

        /**
         * Bound to the main looper explicitly, so it works even when the MarkerThread is built on
         * a thread without a looper.
         */
        Handler setMarkerSet = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String strCmd =  (String) msg.obj;
                // m_webView is null after removeReference, and commands still queued then are
                // dropped.
                if(strCmd != null && m_webView != null)
                {
                    m_webView.loadUrl(strCmd);
                }
            }
        };
    }

    /**
     * Receives calls from the page's JavaScript on the WebView's bridge thread; the two answer
     * callbacks store a value and notify waiters, and showComboBox forwards to showSpinnerHandler
     * so the spinner is changed on that handler's thread.
     */
    public class JSInterface {
        Context m_Context;
        private Spinner m_spinner = null;
        String m_dev_name = "";
        boolean m_initStatus = false;

        JSInterface(Context c, Spinner spinner){
            m_Context=c;
            m_spinner = spinner;
        }
        // The page answers on the bridge thread; each answer wakes the caller waiting for it.
        @JavascriptInterface
        public synchronized void getCurrentFocusDVR(String device_name){
            m_dev_name = device_name;
            notifyAll();
        }

        @JavascriptInterface
        public synchronized void getInitStatus(String init_status){

            // Only the exact string true counts; any other text, including True, gives false.
            if(init_status.equals("true"))
            {
                m_initStatus = true;
            }
            else
            {
                m_initStatus = false;
            }
            notifyAll();
        }

        @JavascriptInterface
        public void showComboBox(boolean bShow) {
            // arg1 carries the flag as 1 or 0, since the Message carries ints here rather than a
            // boolean.
            showSpinnerHandler.sendMessage(showSpinnerHandler.obtainMessage(0, bShow ? 1 : 0, 0));
        }

        public String getDevName() {
            return m_dev_name;
        }

        public boolean getInit_Status() {return m_initStatus;}

        /**
         * Created with no looper argument, so it runs on the looper of the thread that built
         * GoogleMapObject, which therefore needs one.
         */
        Handler showSpinnerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.arg1 > 0) {
                    m_spinner.setVisibility(View.VISIBLE);
                }
                else {
                    m_spinner.setVisibility(View.INVISIBLE);
                }

            }
        };
    }
    JSInterface js_Interface;

    GoogleMapObject(Activity activity, WebView webView, Spinner spn) {
        m_activity = activity;
        m_webView = webView;
        m_spinner = spn;
        // Starts hidden; only showWebView(true) makes it visible.
        m_webView.setVisibility(View.INVISIBLE);
        m_webView.getSettings().setJavaScriptEnabled(true);
        js_Interface = new JSInterface(m_activity, m_spinner);
        // The page calls these methods as GoogleMapAndroid.getCurrentFocusDVR(...) and so on; only
        // methods marked @JavascriptInterface are reachable from it.
        m_webView.addJavascriptInterface(js_Interface, "GoogleMapAndroid");
        m_webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Log.d("GoogleMapAndroid", message.message() + " -- From line " + message.lineNumber() + " of " + message.sourceId());
                // Returning true marks the message as handled after it is logged with its source
                // line and file.
                return true;
            }
        });
    }

    public void showWebView(boolean bShow) {
        if (bShow) {
            m_webView.setVisibility(View.VISIBLE);
        } else {
            m_webView.setVisibility(View.INVISIBLE);
        }
    }

    public void unloadWebView() {
        m_webView.clearCache(true);
        m_webView.clearHistory();
        // Loading about:blank drops the map page itself; clearing cache and history alone would
        // leave it displayed.
        m_webView.loadUrl("about:blank");
        bMapLoaded = false;
    }

    public void setupWebView() {
        // The locale string is matched against fixed forms: for example zh_TW or zh_HK gives
        // zh-tw, zh_CN gives zh-cn, ja or ja_JP gives ja, and anything else, including zh_SG,
        // gives en.
        String language = m_activity.getResources().getConfiguration().locale.toString();
        String mapLang = "";
        if (language.equals("zh_HK") || Locale.TAIWAN.toString().equals(language) ||
                Locale.TRADITIONAL_CHINESE.toString().equals(language) || language.equals("zh_TW_#Hant")) {
            mapLang = "zh-tw";
        } else if (Locale.CHINA.toString().equals(language) || Locale.SIMPLIFIED_CHINESE.toString().equals(language)
                || language.equals("zh_CN_#Hans")) {
            mapLang = "zh-cn";
        } else if (Locale.JAPAN.toString().equals(language) || Locale.JAPANESE.toString().equals(language)) {
            mapLang = "ja";
        } else {
            mapLang = "en";
        }
        // With an English locale and a stored key, the asset URL gets
        // ?v=3&sensor=true&language=en&key= followed by that key; an empty key is replaced by the
        // fixed string shown.
        String url = String.format("?v=3&sensor=true&language=%s&key=%s", mapLang,
                custom_api_key_str.isEmpty() ? "YOUR_GOOGLE_MAPS_API_KEY" : custom_api_key_str);
        m_webView.loadUrl(GOOGLE_MAP_URL + url);

        bMapLoaded = true;
    }

    public void setFocusDVRName(String strDVRName) {
        // Runs loadUrl directly, so unlike setMarker this has to be called on the WebView's
        // thread; the name is escaped so a quote in it cannot end the JavaScript string early.
        String strCmd = "javascript:setCurrentFocusDVR('" + escapeJsString(strDVRName) + "')";
        m_webView.loadUrl(strCmd);
    }

    public void setDeviceCenter(String strDVRName) {
        String strCmd = "javascript:markerCenter('" + escapeJsString(strDVRName) + "')";
        m_webView.loadUrl(strCmd);
    }

    // Sends a question to the page and waits for its answer through js_Interface, at most
    // PAGE_ANSWER_TIMEOUT_MS; without one in time, js_Interface keeps what the page last reported.
    private void askPage(String strCmd) {
        // Holding the monitor before loadUrl means the answer, whose synchronized callback needs
        // the same monitor, cannot land before wait has started; wait releases the monitor so the
        // callback can then run. Any answer wakes this wait, and an interrupt just ends it early.
        synchronized (js_Interface) {
            m_webView.loadUrl(strCmd);
            try {
                js_Interface.wait(PAGE_ANSWER_TIMEOUT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public String getCurrentFocusDVRName() {
        askPage("javascript:getCurrentFocusDVR()");
        // Returns the last name the page reported, which after a timeout may be an older answer.
        return js_Interface.getDevName();
    }

    public boolean getInitStatus(){
        askPage("javascript:getInitStatus()");
        // Stays false until the page first answers true.
        return js_Interface.getInit_Status();
    }

    public void setMarker(String strDeviceName, int nDeviceChIndex, int nSignalStrength, double dwGPSLat,
                          double dwGPSLong, int nTextSizeState) {
        // For example name Cam1, channel 2, strength 3 at 25.5, 121.25 with size state 1 gives
        // markerSet('Cam1', 2, 3, 25.5, 121.25, 1); doubles are written with Java's toString,
        // which always uses a dot.
        String strCmd = "javascript:markerSet('" + escapeJsString(strDeviceName) + "', " + nDeviceChIndex + ", "
                + nSignalStrength + ", " + dwGPSLat + ", " + dwGPSLong + ", " + nTextSizeState + ")";

        markerThread = new MarkerThread(strCmd);
        markerThread.start();
    }

    public void setConnectingStatus(String strDeviceName, boolean isConnecting) {
        // %b writes true or false, which the page reads as JavaScript literals.
        String strCmd = String.format("javascript:setConnectingStatus('%s', %b)", escapeJsString(strDeviceName), isConnecting);
        markerThread = new MarkerThread(strCmd);
        markerThread.start();
    }

    public void setZoom(int zoomLevel) {
        String strCmd = "javascript:mapZoomSet(" + zoomLevel + ")";
        markerThread = new MarkerThread(strCmd);
        markerThread.start();
    }



    public void GPSComboBoxSelect(String strDeviceName) {
        String strCmd = String.format("javascript:GPSComboBoxSelect('%s')", escapeJsString(strDeviceName));
        markerThread = new MarkerThread(strCmd);
        markerThread.start();
    }

    public void refreshMap() {
        markerThread = new MarkerThread("javascript:refreshMap()");
        markerThread.start();
    }

    /**
     * After this, only the MarkerThread handler and setFrameLayout check for a null WebView; every
     * other method dereferences it directly and must not be called any more.
     */
    public void removeReference() {
        m_activity = null;
        m_webView = null;
        m_spinner = null;
    }

    int x;
    int y;
    int w;
    int h;
    int side;
    /**
     * Applies the x, y, w and h last stored by a split method; since they are fields, two split
     * calls before this runs both apply the second result. Like showSpinnerHandler, it runs on the
     * looper of the constructing thread.
     */
    Handler setFrameLayout = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(m_webView == null) {
                return;
            }

            m_webView.setX(x);
            m_webView.setY(y);

            ViewGroup.LayoutParams llWebView = m_webView.getLayoutParams();
            llWebView.width = w;
            llWebView.height = h;
            m_webView.setLayoutParams(llWebView);
        }
    };

    /**
     * Takes the floor of the square root as the grid side, so 6 cameras lay out as 2x2, and
     * camera_count must be at least 1. For example, 4 cameras with DM_WIDTH 1080, DM_HEIGHT 1920
     * and focus 3: side 2, w 540, h 405, margin 0, x 540, y 960 - 405 + 405 = 960.
     */
    public void setCurrentSplitPortrait(int camera_count, int focus_camera_pos) {
        // Move the google maps into the correct position
        int square_root = (int)Math.sqrt(camera_count);
        w = ActivityCommonAction.DM_WIDTH / square_root;
        h = w * 3 / 4;
        // h is taken before this trim, so it stays 3/4 of the untrimmed width; the trim makes w a
        // multiple of the grid side, and the leftover pixels go into the side margin.
        if (w % square_root != 0)
            w -= w % square_root;
        side = (ActivityCommonAction.DM_WIDTH - w * square_root) / 2;

        x = side + focus_camera_pos % square_root * w;
        // Centres the grid vertically: half the screen height minus half the grid height, plus one
        // row height for each row above the focus cell.
        y = ActivityCommonAction.DM_HEIGHT/2 - square_root * h/2 + focus_camera_pos / square_root * h;

        setFrameLayout.sendMessage(setFrameLayout.obtainMessage());
    }

    /**
     * Only tablets or a single camera recompute the cell; a phone with several cameras re-sends
     * the x, y, w and h from the previous call unchanged.
     */
    public void setCurrentSplitLandscape(int camera_count, int focus_camera_pos) {
        float ratio;
        if (!ActivityCommonAction.isTablet)
            ratio = (float) ActivityCommonAction.DM_HEIGHT / (float) ActivityCommonAction.DM_WIDTH;
        else if (ActivityCommonAction.DM_WIDTH > ActivityCommonAction.DM_HEIGHT)
            ratio = (float) ActivityCommonAction.DM_WIDTH / (float)ActivityCommonAction.DM_HEIGHT;
        else
            ratio = (float) ActivityCommonAction.DM_HEIGHT / (float) ActivityCommonAction.DM_WIDTH;

        // The factor is the screen's long-to-short ratio (on phones DM_HEIGHT over DM_WIDTH)
        // capped at 1.6; for example 1920/1080 = 1.78 becomes 1.6.
        if(ratio < 1.6) {
            landscape_ratio = ratio;
        }
        else {
            landscape_ratio = 1.6f;
        }

        if(ActivityCommonAction.isTablet || camera_count == 1) {
            int square_root = (int) Math.sqrt(camera_count);
            if (!ActivityCommonAction.isTablet)
                h = (ActivityCommonAction.DM_WIDTH / square_root);
            else
                h = (ActivityCommonAction.DM_HEIGHT / square_root);
            w = (int)(h * landscape_ratio);
            // Unlike the portrait case, w is rounded up to a multiple of the grid side. For a
            // phone with DM_WIDTH 1080, DM_HEIGHT 1920 and one camera: h 1080, w 1728, side (1920
            // - 1728) / 2 = 96, x 96, y 0.
            if (w % square_root != 0) {
                w += square_root - w % square_root;
            }
            if (!ActivityCommonAction.isTablet)
                side = (ActivityCommonAction.DM_HEIGHT - w * square_root) / 2;
            else
                side = (ActivityCommonAction.DM_WIDTH - w * square_root) / 2;
            x = side + focus_camera_pos % square_root * w;
            y = focus_camera_pos / square_root * h;
        }

        setFrameLayout.sendMessage(setFrameLayout.obtainMessage());
    }

    private void refreshWebViewByTouch(int x, int y) {
        // Blocks the calling thread for about 200 ms, in two 100 ms sleeps around a synthetic
        // press and release at (x, y) in WebView coordinates.
        try {
            Thread.sleep(100);
        } catch(Exception e) {

        }
        // 触摸屏幕 注意：如果没有其实坐标，默认是0,0
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 100;

        //构造事件
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0);

        // 触发事件
        m_webView.dispatchTouchEvent(event);

        try {
            Thread.sleep(100);
        } catch(Exception e) {

        }

        event = MotionEvent.obtain(SystemClock.uptimeMillis() , SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, x, y, 0);

        m_webView.dispatchTouchEvent(event);
    }

    /**
     * Both getters return the last values computed by a split method, not values read back from
     * the view.
     */
    public int getHeight() {
        return h;
    }

    public int getY() {
        return y;
    }


}
