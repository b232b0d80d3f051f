/*
 * Holds process-wide state: the Application context stored in onCreate, which the static helpers
 * use for Wi-Fi state and strings, and screen fields that MapCtrl fills. Any helper that reads
 * s_context needs onCreate to have run first, and Android runs it before any activity, service or
 * worker in the process.
 */
package jalronia.tw.com.deeplet;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

/**
 * What the app's screens and background jobs share. It is the app's Application, so its context
 * is set when the process starts, also in a process that WorkManager started for a worker alone.
 */
public class ActivityCommonAction extends Application {
    /* 画面のピクセル数: MapCtrl が表示から設定する */
    static int DM_WIDTH;
    static int DM_HEIGHT;
    /* 最小幅 600dp 以上 */
    static boolean isTablet;

    private static Context s_context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept in a static field so package code that has no Context, such as StunClientP2P, can
        // still reach system services and strings.
        s_context = getApplicationContext();
    }

    /* この端末の Wi-Fi の IPv4 アドレス: 未接続なら 0.0.0.0 (全アドレス) */
    static String getLocalIpAddress() {
        WifiManager wifi = (WifiManager) s_context.getSystemService(Context.WIFI_SERVICE);
        // getIpAddress returns the IPv4 address as an int with the first octet in the low byte,
        // and formatIpAddress turns that into dotted form.
        return Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
    }

    /* 通報の種類(0: モーション, 1: アラーム入力, 2: ビデオロス)の文字列 ID */
    static int getNotificationResID(int flag, int type, boolean bNotify) {
        // A type outside 0 to 2, such as 9, falls through to the general STR_ALARM_NOTIFY string.
        switch (type) {
            case 0:
                return R.string.STR_MOTION_DETECT;
            case 1:
                return R.string.STR_ALARM_INPUT;
            case 2:
                return R.string.STR_VIDEO_LOSS;
            default:
                return R.string.STR_ALARM_NOTIFY;
        }
    }

    static String getResString(int resId) {
        return s_context.getString(resId);
    }
}
