/*
 * Handles one alarm delivered as WorkManager input: doWork parses the alert text and optional
 * keyed fields into an AlarmNotifyInfo, hands it to AlarmNotifyReceiveQueue, then posts a
 * high-priority notification and wakes the screen. The tap target depends on MapCtrl.GetIsRunning:
 * an EmptyActivity intent when it is running, EnterView otherwise. Every alarm is posted under
 * notification ID 0, so a new one replaces the last and cancelAlarmNotify removes it. Parse errors
 * are only logged; the worker still queues, posts and reports success.
 */
package jalronia.tw.com.deeplet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Random;

public class NotificationWorker extends Worker
{

    private static final String TAG = "NotificationWorker";
    /**
     * Request code for the EmptyActivity PendingIntent; the EnterView one uses 0.
     */
    private static final int EMPTY = 99;
    private static final String STR_ALERT = "alert";
    private static final String STR_CTRLPORT = "CtrlPort";
    private static final String STR_FOCUSCH = "FocusCh";
    private static final String STR_FLAG = "Flag";
    private static final String STR_TYPE = "Type";
    private static final String STR_DVRURL = "DVRURL";
    private static final String STR_QRCODE = "QRCode";
    private static final String STR_PRERECORDTIME = "PreRecordTime";
    private static final String STR_POSTRECORDTIME = "PostRecordTime";

    public NotificationWorker(Context context, WorkerParameters workerParas)
    {
        super(context, workerParas);
    }
    /*==========================================================================
     *名　称 ：doWork
     *機　能 ：WorkManagerの実行
     *入　力 ：なし
     *出　力 ：Result
     *=========================================================================*/
    @Override
    public Result doWork() {
        String alert = getInputData().getString(STR_ALERT);
        // Without the alert text nothing can be parsed or shown, so the work fails and no
        // notification is posted.
        if (alert == null)
        {
            return Result.failure();
        }

        PendingIntent resultPendingIntent = null;
        Intent resultIntent = null;

        // 集合通知メッセージからアプリ起動
        //通知APIバージョンによって処理を分ける
        if (MapCtrl.GetIsRunning())
        {
            // 空処理
            Intent emptyIntent  = new Intent(getApplicationContext(), EmptyActivity.class);

            // Below Android 12 FLAG_ONE_SHOT is added, so that intent can be sent only once; from
            // 12 on it is only immutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), EMPTY,
                        emptyIntent, PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), EMPTY,
                        emptyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            }
        }
        else
        {
            resultIntent = new Intent(getApplicationContext(), EnterView.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                        resultIntent, PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                        resultIntent, PendingIntent.FLAG_IMMUTABLE);
            }
        }

        AlarmNotifyInfo alarm_notify = new AlarmNotifyInfo();

        try
        {
            // Each optional field falls back to a fixed default when missing: control port 67, and
            // 0 for focus channel, flag, type and both record times.
            String strCtrlPort = getInputData().getString(STR_CTRLPORT);
            if(strCtrlPort == null) {
                strCtrlPort = "67";
            }

            String strFocusChannel = getInputData().getString(STR_FOCUSCH);
            if(strFocusChannel == null) {
                strFocusChannel = "0";
            }

            String strFlag = getInputData().getString(STR_FLAG);
            if(strFlag == null) {
                strFlag = "0";
            }

            String strType = getInputData().getString(STR_TYPE);
            if(strType == null) {
                strType = "0";
            }

            String strPreRecordTime = getInputData().getString(STR_PRERECORDTIME);
            if(strPreRecordTime == null) {
                strPreRecordTime = "0";
            }

            String strPostRecordTime = getInputData().getString(STR_POSTRECORDTIME);
            if(strPostRecordTime == null) {
                strPostRecordTime = "0";
            }

            // The alert is read by position from its end after splitting on single spaces: the
            // fifth-last token is the 1-based alarm channel, the second-last is the time and the
            // last is the date. For example, a fifth-last token 3 gives m_alarm_ch 2, and
            // 12:30:45, gives hour 12, minute 30 and second 45 once the comma is removed.
            String[] strArrTemp = alert.split(" ");
            // The device name is the text before the first comma, taken from the part before the
            // last comma; an alert with no comma throws here and leaves every field of
            // alarm_notify untouched.
            String strDeviceInfo = alert.substring(0, alert.lastIndexOf(","));

            alarm_notify.m_device_name = strDeviceInfo.substring(0, strDeviceInfo.indexOf(","));
            alarm_notify.m_ctrl_port = Integer.parseInt(strCtrlPort);
            alarm_notify.m_device_url = getInputData().getString(STR_DVRURL);
            int channel = Integer.parseInt(strFocusChannel);
            // Channels above 31 set bit channel % 32 in m_ch_bits32[0], lower ones set bit channel
            // in m_ch_bits[0]; for example channel 35 gives 8 in m_ch_bits32[0] and channel 5
            // gives 32 in m_ch_bits[0].
            if(channel > 31) {
                alarm_notify.m_ch_bits32[0] = (1<<(channel % 32));
            }
            else {
                alarm_notify.m_ch_bits[0] = (1<<channel);
            }
            alarm_notify.m_flag = Integer.parseInt(strFlag);
            alarm_notify.m_type = Integer.parseInt(strType);

            alarm_notify.m_alarm_ch = Integer.parseInt(strArrTemp[strArrTemp.length-5]) - 1;
            String strTime = strArrTemp[strArrTemp.length-2].replace(",", "");
            String[] strTimeArr = strTime.split(":");
            alarm_notify.m_hour = Short.parseShort(strTimeArr[0]);
            alarm_notify.m_minute = Short.parseShort(strTimeArr[1]);
            alarm_notify.m_second = Short.parseShort(strTimeArr[2]);
            // The date's trailing period is stripped, and the rest is split on slashes into year,
            // month and day.
            String strDate = strArrTemp[strArrTemp.length-1].replace(".", "");
            String[] strDateArr = strDate.split("/");
            alarm_notify.m_year = Short.parseShort(strDateArr[0]);
            alarm_notify.m_month = Short.parseShort(strDateArr[1]);
            alarm_notify.m_day = Short.parseShort(strDateArr[2]);
            alarm_notify.m_receive_time = System.currentTimeMillis();
            alarm_notify.m_focus_camera_ch = channel;
            alarm_notify.m_pre_record_sec = Integer.parseInt(strPreRecordTime);
            alarm_notify.m_post_playback_sec = Integer.parseInt(strPostRecordTime);

            alarm_notify.m_qr_code = getInputData().getString(STR_QRCODE);
            if(alarm_notify.m_qr_code == null) {
                alarm_notify.m_qr_code = "";
            }
            Random rand = new Random();
            // Any int, negative ones included, with no check against IDs already in use.
            alarm_notify.m_notify_id = rand.nextInt();

        }
        catch(Exception e){
            // On a parse error, fields set before the failure keep their parsed values and the
            // rest keep AlarmNotifyInfo's defaults; the partial record is still queued and
            // notified below.
            Log.e(TAG, "alarmNotify parse error", e);
        }

        //受信した通報の情報を管理。
        AlarmNotifyReceiveQueue.putAlarmNotify(alarm_notify);
        AlarmNotifyReceiveQueue.checkAlarmNotify();


        // The title depends on the record's flag and type, so after a failed parse it comes from
        // whatever values the record holds.
        int resId = ActivityCommonAction.getNotificationResID(alarm_notify.m_flag, alarm_notify.m_type, true);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel;
        String CHANNEL_ID = "alarm_notification_1";
        String CHANNEL_DESCRIPTION = getApplicationContext().getString(R.string.STR_ALARM_NOTIFY);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Creating the channel again under the same ID keeps the existing channel, so the user's
        // changes to its settings survive; only its name and description are updated.
        notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_DESCRIPTION, importance);
        notificationChannel.setDescription(CHANNEL_DESCRIPTION);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        builder.setSmallIcon(R.drawable.icon);
        String strContentTitle = ActivityCommonAction.getResString(resId);

        builder.setContentTitle(strContentTitle);
        builder.setContentText(alert);
        builder.setTicker(alert);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        // Priority and defaults act on Android versions without channels; with channels, the
        // channel's importance, lights and vibration decide.
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(resultPendingIntent);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
        // With a fixed ID of 0, each alarm replaces the previous notification instead of stacking,
        // and cancelAlarmNotify clears it by the same ID.
        int notifyId = 0;
        notificationManager.notify(notifyId, builder.build());

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // スクリーンをオンにする
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, "YourApp:WakeLockTag");
        // The timed acquire releases the lock itself, so no release call follows; ON_AFTER_RELEASE
        // then keeps the screen on briefly.
        wakeLock.acquire(10000); // タイムアウトを10秒に設定

        //正常終了
        return Result.success();
    }

    /*==========================================================================
     *名　称 : startAppFromAlarmNotify
     *機　能 : アラーム通報起動による画面起動関数
     *入　力 : Context
     *出　力 : true-画面を開く false-画面を出さない
     *=========================================================================*/
    public static boolean startAppFromAlarmNotify(Context context) {
        // Returns false on every call, so callers never open a screen through this method.
        return false;
    }

    public static void cancelAlarmNotify(NotificationManager mNotificationManager) {
        if (mNotificationManager != null) {
            // Cancels ID 0, the ID doWork posts under; a null manager does nothing.
            mNotificationManager.cancel(0);
        }
    }
}
