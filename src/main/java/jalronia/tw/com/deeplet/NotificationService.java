/*
 * Keeps an alarm-polling loop alive in a started service: the first start creates a thread that
 * calls checkAlarmNotify once a second while m_start is true, and onDestroy clears the flag so the
 * loop ends within about a second. Each start also creates the notification channel and builds a
 * notification from it. The static methods pass straight through to AlarmNotifyReceiveQueue, so
 * other code can reach the queue through this class.
 */
package jalronia.tw.com.deeplet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class NotificationService extends Service {
    /**
     * volatile, so the loop thread sees the false written by onDestroy on another thread.
     */
    private volatile boolean m_start;
    private Thread m_thread;
    private static final String CHANNEL_ID = "notification_channel_id";

    /*
     * (非 Javadoc) <p>Title: onBind</p> <p>Description: 別のコンポーネントから Service
     * と連結するときに呼び出される</p>
     * 
     * @param intent
     * 
     * @return
     * 
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null offers no binding; the service works only through startService.
        return null;
    }

    /*
     * (非 Javadoc) <p>Title: onCreate</p> <p>Description: Service 作成時に呼び出されるメソッド。開始前に
     * Service 関連の初期化処理を行う場合はここに処理を記述。</p>
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        m_thread = null;
    }

    // onStartCommandをオーバライド
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an ID that already exists does not add a second one, so
        // repeating this on every start leaves a single channel.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
        Notification notification = builder.build();
        // Starts itself on the first start only: the start that this delivers calls
        // onStartCommand once more, and that call starts nothing.
        if (!m_start)
            startService(new Intent(this, NotificationService.class));
        m_start = true;
        // The null check keeps later starts from launching a second loop while the first one runs.
        if (m_thread == null) {
            m_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (m_start) {
                        checkAlarmNotify();

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            m_thread.start();
        }
        // The base implementation returns START_STICKY, so the system may recreate the service
        // after killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        m_start = false;
        super.onDestroy();
    }

    public static void putAlarmNotify(AlarmNotifyInfo alarmNotifyItem) {
        AlarmNotifyReceiveQueue.putAlarmNotify(alarmNotifyItem);
    }

    public static void checkAlarmNotify() {
        AlarmNotifyReceiveQueue.checkAlarmNotify();
    }

    public static boolean startAppFromAlarmNotify(Context context) {
        return AlarmNotifyReceiveQueue.startAppFromAlarmNotify(context);
    }

    public static void cancelAlarmNotify(NotificationManager mNotificationManager) {
        AlarmNotifyReceiveQueue.cancelAlarmNotify(mNotificationManager);
    }
}
