/*
 * Plain fields with no behaviour; the channel masks are one-element int arrays whose element 0
 * holds the bits.
 */
package jalronia.tw.com.deeplet;

/**
 * A device and a moment on it, as a time search or an alarm names them. Package-private data
 * holder; unset fields keep Java's default zero.
 */
class TimeSearchInfo {
    String  m_device_name;
    String  m_device_url;
    String  m_qr_code;
    int     m_ctrl_port;
    int     m_flag;
    int     m_type;
    int     m_notify_id;
    /**
     * Allocated here, so a new object already reads 0 at index 0 instead of throwing on a null
     * array.
     */
    int[]   m_ch_bits = new int[1];
    int[]   m_ch_bits32 = new int[1];
    short   m_year;
    short   m_month;
    short   m_day;
    short   m_hour;
    short   m_minute;
    short   m_second;
}
