/*
 * Runs NotificationWorker, NotificationService, EnterView and MapCtrl together under Robolectric
 * to check the alarm path. It covers what the worker parses into the shared queue and posts, how
 * the service prunes the queue, how a launch opens the map on the newest alarm's device, and how
 * cancelling clears both. The queue is static, so setUp empties it before each test.
 */
package jalronia.tw.com.deeplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AlarmNotifyTest {
    /**
     * The worker parses this text for the device name, alarm channel and time, and the
     * notification body shows it unchanged.
     */
    private static final String ALERT = "DVR-7, Alarm CH 3 triggered at 12:34:56, 2026/12/16.";
    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A SynchronousExecutor runs each enqueued worker on the calling thread, so its state is
        // already final when runWorker reads it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        AlarmNotifyReceiveQueue.s_alarm_list.clear();
    }

    private WorkInfo.State runWorker(Data input) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class).setInputData(input).build();
        WorkManager workManager = WorkManager.getInstance(app);
        // getResult().get() waits for the enqueue to finish, and with the synchronous executor the
        // worker has run by then.
        workManager.enqueue(request).getResult().get();
        return workManager.getWorkInfoById(request.getId()).get().getState();
    }

    private WorkInfo.State runAlarm() throws Exception {
        return runWorker(new Data.Builder().putString("alert", ALERT).putString("CtrlPort", "5000")
                .putString("FocusCh", "33").putString("Flag", "1").putString("Type", "2")
                .putString("DVRURL", "dvr7.local").putString("QRCode", "QR-7")
                .putString("PreRecordTime", "5").putString("PostRecordTime", "10").build());
    }

    private static AlarmNotifyInfo alarm(String name, long receiveTime) {
        AlarmNotifyInfo alarm = new AlarmNotifyInfo();
        alarm.m_device_name = name;
        alarm.m_receive_time = receiveTime;
        return alarm;
    }

    @Test
    public void workerQueuesAlarmAndPostsNotification() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, runAlarm());

        // The shadow looks notifications up by id, so size 1 together with getNotification(0)
        // shows the worker posted with id 0.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(0);
        // Type "2" picks the video-loss title.
        assertEquals("Video loss", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(ALERT, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        // While no map is running, tapping the notification leads to EnterView.
        assertEquals(EnterView.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        AlarmNotifyInfo alarm = AlarmNotifyReceiveQueue.s_alarm_list.get(0);
        assertEquals("DVR-7", alarm.m_device_name);
        // FocusCh 33 gives 2 in m_ch_bits32[0] and 0 in m_ch_bits[0]; Alarm CH 3 in the text gives
        // m_alarm_ch 2.
        assertEquals(2, alarm.m_ch_bits32[0]);
        assertEquals(0, alarm.m_ch_bits[0]);
        assertEquals(33, alarm.m_focus_camera_ch);
        assertEquals(2, alarm.m_alarm_ch);
        assertEquals("12:34:56 2026/12/16", alarm.m_hour + ":" + alarm.m_minute + ":" + alarm.m_second + " "
                + alarm.m_year + "/" + alarm.m_month + "/" + alarm.m_day);
        assertEquals(5000, alarm.m_ctrl_port);
        assertEquals("dvr7.local QR-7 1 2 5 10", alarm.m_device_url + " " + alarm.m_qr_code + " " + alarm.m_flag
                + " " + alarm.m_type + " " + alarm.m_pre_record_sec + " " + alarm.m_post_playback_sec);

        // With MapCtrl running, the second alarm's notification, again id 0, targets
        // EmptyActivity.
        ActivityController<MapCtrl> map = Robolectric.buildActivity(MapCtrl.class).setup();
        assertEquals(WorkInfo.State.SUCCEEDED, runAlarm());
        assertEquals(EmptyActivity.class.getName(), shadowOf(shadowOf(manager).getNotification(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());
        // Destroying the map clears the static running flag, so later tests see no map.
        map.destroy();
        assertFalse(MapCtrl.GetIsRunning());
    }

    @Test
    public void workerFallsBackToDefaultsAndKeepsUnparsedAlarms() throws Exception {
        String alert = "DVR-2, Alarm CH 1 triggered at 01:02:03, 2026/1/2.";
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(new Data.Builder().putString("alert", alert)
                .putString("Type", "9").build()));
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Alarm notification", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        AlarmNotifyInfo alarm = AlarmNotifyReceiveQueue.s_alarm_list.get(0);
        // Without CtrlPort the port is 67, without FocusCh m_ch_bits[0] is 1, Alarm CH 1 gives
        // m_alarm_ch 0, and a missing QRCode gives an empty string.
        assertEquals(67, alarm.m_ctrl_port);
        assertEquals(1, alarm.m_ch_bits[0]);
        assertEquals(0, alarm.m_alarm_ch);
        assertEquals("", alarm.m_qr_code);

        // Text with no commas still succeeds, so the worker does not need every part of the alert
        // format.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(new Data.Builder().putString("alert", "no commas").build()));
        // no receive time was parsed, so the worker's own check drops it at once
        assertEquals(1, AlarmNotifyReceiveQueue.s_alarm_list.size());
        assertEquals("Motion detection", shadowOf(manager).getNotification(0).extras
                .getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void workerWithoutAlertFails() throws Exception {
        // With no alert the worker fails before it posts or queues anything.
        assertEquals(WorkInfo.State.FAILED, runWorker(new Data.Builder().putString("CtrlPort", "5000").build()));
        assertEquals(0, shadowOf(manager).size());
        assertTrue(AlarmNotifyReceiveQueue.s_alarm_list.isEmpty());
    }

    @Test
    public void serviceDropsExpiredAlarmsUntilDestroyed() throws Exception {
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class)
                .create().startCommand(0, 1);
        assertNotNull(manager.getNotificationChannel("notification_channel_id"));
        // the service starts itself once; the start that this delivers starts nothing more
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        long now = System.currentTimeMillis();
        AlarmNotifyInfo fresh = alarm("fresh", now);
        // Older than the keep time by one second, so the service's next check removes it.
        NotificationService.putAlarmNotify(alarm("old", now - AlarmNotifyReceiveQueue.ALARM_KEEP_TIME - 1000));
        NotificationService.putAlarmNotify(fresh);
        // The service prunes on its own thread, so the test polls for up to 30 × 100 ms, which is
        // 3 s.
        for (int i = 0; i < 30 && AlarmNotifyReceiveQueue.s_alarm_list.size() > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, AlarmNotifyReceiveQueue.s_alarm_list.size());
        assertEquals(fresh, AlarmNotifyReceiveQueue.s_alarm_list.get(0));

        // m_thread is private, so reflection reads the pruning thread to check that destroy stops
        // it.
        Field field = NotificationService.class.getDeclaredField("m_thread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(service.get());
        service.destroy();
        thread.join(3000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void launchFromAlarmOpensMapOnItsDevice() throws Exception {
        NotificationService.putAlarmNotify(alarm("DVR-1", System.currentTimeMillis()));
        NotificationService.putAlarmNotify(alarm("DVR-7", System.currentTimeMillis()));
        EnterView enter = Robolectric.buildActivity(EnterView.class).setup().get();

        Intent next = shadowOf(enter).getNextStartedActivity();
        assertEquals(MapCtrl.class.getName(), next.getComponent().getClassName());
        // Only the opened alarm leaves the queue; DVR-1, put first, is still waiting.
        assertEquals(1, AlarmNotifyReceiveQueue.s_alarm_list.size());
        assertEquals("DVR-1", AlarmNotifyReceiveQueue.s_alarm_list.get(0).m_device_name);

        ActivityController<MapCtrl> map = Robolectric.buildActivity(MapCtrl.class, next).setup();
        android.webkit.WebView webView = map.get().findViewById(R.id.map_webview);
        // Robolectric finishes no page load, so onPageFinished is called by hand with the loaded
        // file: URL to trigger the focus script.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertEquals("javascript:setCurrentFocusDVR('DVR-7')", shadowOf(webView).getLastLoadedUrl());
        map.destroy();
    }

    @Test
    public void cancelRemovesNotificationAndEmptiesQueue() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, runAlarm());
        NotificationService.cancelAlarmNotify(manager);
        assertEquals(0, shadowOf(manager).size());
        assertTrue(AlarmNotifyReceiveQueue.s_alarm_list.isEmpty());
    }
}
