/*
 * Keeps each alarm from its arrival until the user opens one. putAlarmNotify appends,
 * checkAlarmNotify drops entries past the keep time, startAppFromAlarmNotify takes the newest to
 * open the map on its device, and cancelAlarmNotify removes the posted notification and empties
 * the list. The list is static, so it lasts as long as the process.
 */
package jalronia.tw.com.deeplet;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * The alarms received and not yet opened, oldest first. The worker and NotificationService call
 * it from different threads, so every call holds the list's lock.
 */
class AlarmNotifyReceiveQueue {
    /* 通報の保持時間: 5分 */
    static final long ALARM_KEEP_TIME = 5 * 60 * 1000;
    static final ArrayList<AlarmNotifyInfo> s_alarm_list = new ArrayList<>();

    static void putAlarmNotify(AlarmNotifyInfo alarmNotifyItem) {
        synchronized (s_alarm_list) {
            s_alarm_list.add(alarmNotifyItem);
        }
    }

    static void checkAlarmNotify() {
        long now = System.currentTimeMillis();
        synchronized (s_alarm_list) {
            // Only entries strictly older than the keep time go: one received exactly 300000 ms
            // ago stays, and one never given a receive time (0) goes at once.
            s_alarm_list.removeIf(item -> now - item.m_receive_time > ALARM_KEEP_TIME);
        }
    }

    /*==========================================================================
     *名　称 : startAppFromAlarmNotify
     *機　能 : アラーム通報起動による画面起動関数: 最新の通報の機器を地図に開く
     *入　力 : Context
     *出　力 : true-画面を開く false-画面を出さない
     *=========================================================================*/
    static boolean startAppFromAlarmNotify(Context context) {
        AlarmNotifyInfo alarm;
        synchronized (s_alarm_list) {
            if (s_alarm_list.isEmpty()) {
                return false;
            }
            // The last entry is the newest, and older entries stay queued, so the next launch
            // opens the next newest.
            alarm = s_alarm_list.remove(s_alarm_list.size() - 1);
        }
        Intent intent = new Intent(context, MapCtrl.class);
        intent.putExtra(MapCtrl.EXTRA_FOCUS_DVR_NAME, alarm.m_device_name);
        // A context that is not an Activity, such as a service, must ask for a new task to start
        // an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    static void cancelAlarmNotify(NotificationManager mNotificationManager) {
        NotificationWorker.cancelAlarmNotify(mNotificationManager);
        synchronized (s_alarm_list) {
            s_alarm_list.clear();
        }
    }
}
