/*
 * Adds the alarm's own fields to TimeSearchInfo; m_receive_time is in epoch milliseconds, because
 * AlarmNotifyReceiveQueue compares it with currentTimeMillis.
 */
package jalronia.tw.com.deeplet;

/**
 * Package-private data holder; unset fields keep Java's default zero.
 */
class AlarmNotifyInfo extends TimeSearchInfo {
    long    m_receive_time;
    int     m_focus_camera_ch;
    int     m_alarm_ch;
    int     m_pre_record_sec;
    int     m_post_playback_sec;
}
