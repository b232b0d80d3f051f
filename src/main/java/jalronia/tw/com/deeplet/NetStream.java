/*
 * Carries framed control messages and raw data bytes to a remote device over one of two
 * transports. One is a pair of TCP sockets, plain or TLS, with optional peer-to-peer hole
 * punching. The other is a pair of TUTK RDT channels inside one IOTC session, chosen by
 * m_bUseTuTk. The static initIOTC must succeed before any TUTK session can start. ConnectCtrlPort
 * must run before ConnectDataPort, because it records the encryption choice and address that the
 * data path reuses. Send methods run the real send on a helper thread and poll shared fields for
 * the result, while read_data serves data reads through the m_Buffer remainder that m_b_index and
 * m_b_remains track.
 */
package jalronia.tw.com.deeplet;

import android.util.Log;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.RDTAPIs;
import com.tutk.IOTC.St_RDT_Status;
import com.tutk.IOTC.TUTKGlobalAPIs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Holds the connection state for one remote peer. Every send, receive and connect method reads and
 * writes the instance fields below, so one instance serves one peer at a time.
 */
class NetStream extends Thread implements NetStream_H {
    private static final String TAG = ActivityCommonAction.class.getSimpleName();

    /**
     * Set true only at the end of a successful connect call and cleared by the matching
     * disconnect. The send and receive paths refuse to run while the flag is false.
     */
    boolean m_b_Connect_Ctrl;
    boolean m_b_Connect_Data;
    /**
     * Read position and count of the bytes in m_Buffer that earlier data reads fetched but did not
     * yet hand out. DisconnectDataPort zeroes both so that stale bytes never leak into a new
     * connection.
     */
    int m_b_index;
    int m_b_remains;
    /**
     * Local ports saved for peer-to-peer binding. A non-zero value makes OpenConnectSocket take
     * its peer-to-peer branch, and the connect methods reset it to 0 when peer-to-peer is not in
     * use.
     */
    int m_local_ctrl_port;
    int m_local_data_port;
    Socket m_ctrlSocket;
    Socket m_dataSocket;
    /**
     * Completion flag for the helper-thread sends. Each send call clears it before starting the
     * thread, and the runnable sets it after storing m_sm_result.
     */
    boolean m_is_send_done;
    /**
     * These fields hand the caller's message to the helper runnable, because a Runnable takes no
     * arguments. Each new send overwrites them, so a second send must not start before the first
     * returns.
     */
    Message_Tag m_msg;
    Message_Small_Tag m_msg_small;
    /**
     * Outcome code of the peer-to-peer attempts: 0 means reset, 1 and 2 mean the first try failed
     * or succeeded, 3 and 4 the second try, 5 and 6 the third, bound try. A value of 5 or 6 makes
     * the next connect bind the local port straight away.
     */
    int m_p2p_connect_result;
    /**
     * Return value of the last helper-thread send. It is read by the polling caller after
     * m_is_send_done turns true.
     */
    long m_sm_result;
    /**
     * Set by ConnectCtrlPort and read by both connect paths, by _read and by WaitingForData. It
     * therefore also governs the data socket that the next ConnectDataPort opens.
     */
    boolean m_isEncryptConn;
    /**
     * Lazily created buffered wrapper over the control socket's input. It is shared by _read and
     * WaitingForData so that a byte peeked while waiting is not lost. ConnectCtrlPort sets it to
     * null so that a new socket gets a new wrapper.
     */
    InputStream sslCtrlInputStream;
    InputStream sslDataInputStream;
    static final String REGION_STRING_US = "us";
    static final String REGION_STRING_EU = "eu";
    static final String REGION_STRING_ASIA = "asia";
    static final String REGION_STRING_CN = "cn";

    /**
     * Assigned in the constructor because the field is a blank final.
     */
    final int SOCKET_ERROR;
    /**
     * Together with MAX_SOCKET_PORT, these bounds set the valid TCP port range. Remote ports
     * outside it are stored as 0, and local ports outside it turn peer-to-peer off.
     */
    private final int MIN_SOCKET_PORT = 0;

    private final int MAX_SOCKET_PORT = 65535;

    /**
     * Staging buffer of BUFSIZE bytes for data reads. Leftover bytes stay here between read_data
     * calls.
     */
    byte[] m_Buffer;
    /**
     * Used only while the constructor runs, to measure the wire size of each header field.
     */
    private MsgHead_Tag m_recvMsg;
    private int m_MsgHeadAck_len;
    private int m_MsgHeadID_len;
    private int m_MsgHeadLen_len;
    /**
     * Total header length, ack plus id plus length. Every frame sent and received on the control
     * channel starts with this many bytes.
     */
    private int m_MsgHeadlen;
    /**
     * Guard for every connect retry loop. StopRetry or a disconnect call can clear it from another
     * thread to end a loop early.
     */
    boolean m_connect_retry;
    String m_ip_address;
    /**
     * Reused for each received header. Its byData holds the raw header bytes, which Recv_Msg
     * decodes into bAck, wMsgID and wLength.
     */
    MsgHead_Tag m_recvMsgHead;
    /**
     * Remote ports last given to the connect methods, or 0 when the given value was out of range.
     * OpenConnectSocket and the hole punch both connect to these.
     */
    int m_ctrl_port;
    int m_data_port;
    /**
     * Arguments for the wrapped server sends, stored here for the helper runnables in the same way
     * as m_msg.
     */
    Message_Tag m_server_msg;
    Message_Small_Tag m_server_msg_small;
    char[] m_current_child_device;
    int m_current_magic_no;
    /**
     * Selects the connection strategy: 0 means direct connects only, 2 allows two follow-up tries,
     * and 3 or 4 bind the local port and wait for the remote side to connect in.
     */
    int m_nat_mapping; //0: p2p not used
    /**
     * When true, every connect, send and receive method uses the TUTK session and channel ids
     * instead of the sockets.
     */
    boolean m_bUseTuTk;
    String m_strTuTkUID;
    /**
     * Ids returned by IOTC and RDT. TUTK_INVALID_ID marks one as not open, and any negative value
     * counts as invalid.
     */
    int m_TuTkSessionID;
    int m_TuTkCtrlChannel;
    int m_TuTkDataChannel;

    /**
     * Status objects reused by WaitingForData, one per channel. Access to them is serialized with
     * TUTK_CHECK_STATUS_LOCK.
     */
    St_RDT_Status m_ctrl_status;
    St_RDT_Status m_data_status;

    /**
     * Both transports start closed. The header length is derived from the sizes of the three
     * header fields; Recv_Msg decodes them at offsets 0, 1 and 3, which matches when those sizes
     * are 1, 2 and 4, giving a 7-byte header.
     */
    NetStream() {
        super();
        m_ctrl_port = 0;
        m_data_port = 0;
        SOCKET_ERROR = -1;
        m_b_index = 0;
        m_b_remains = 0;
        m_Buffer = new byte[BUFSIZE];
        m_recvMsg = new MsgHead_Tag();
        m_MsgHeadAck_len = Sizeof.sizeof(m_recvMsg.bAck);
        m_MsgHeadID_len = Sizeof.sizeof(m_recvMsg.wMsgID);
        m_MsgHeadLen_len = Sizeof.sizeof(m_recvMsg.wLength);
        m_recvMsg = null;
        // With sizes 1, 2 and 4 this sum is 7, so a frame with a 10-byte payload is 17 bytes long.
        m_MsgHeadlen = m_MsgHeadAck_len + m_MsgHeadID_len + m_MsgHeadLen_len;

        m_connect_retry = true;
        m_recvMsgHead = new MsgHead_Tag();
        m_nat_mapping = 0; //not use p2p connect
        m_bUseTuTk = false;
        m_strTuTkUID = "";
        // All TUTK ids start invalid, so the first connect call opens a new session and a new
        // channel.
        m_TuTkSessionID = TUTK_INVALID_ID;
        m_TuTkCtrlChannel = TUTK_INVALID_ID;
        m_TuTkDataChannel = TUTK_INVALID_ID;
        m_ctrl_status = new St_RDT_Status();
        m_data_status = new St_RDT_Status();
    }

    public boolean getUseTuTk() {
        return this.m_bUseTuTk;
    }

    public void setUseTuTk(boolean bUseTuTk) {
        this.m_bUseTuTk = bUseTuTk;
    }

    public String getTuTkUID() {
        return this.m_strTuTkUID;
    }

    public void setTuTkUID(String uid) {
        this.m_strTuTkUID = uid;
    }

    static boolean m_bIsIOTC_init = false;
    /**
     * Sets the license and region on every call, then initializes the IOTC and RDT libraries once,
     * guarded by the static flag. Any failure before the flag is set returns early and leaves it
     * false, so TuTkStartSession keeps returning TUTK_INVALID_ID until a later call succeeds.
     */
    static public void initIOTC() {

        //1. set the license
        int ret = 0;
        ret = TUTKGlobalAPIs.TUTK_SDK_Set_License_Key("YOUR_TUTK_LICENSE_KEY");
        if (ret < 0)
        {
            Log.e(TAG, "TUTK_SDK_Set_License_Key() failed !!!");
            return;
        }
        //2. set the region
        ret = TUTKGlobalAPIs.TUTK_SDK_Set_Region_Code(REGION_STRING_ASIA);
        if (ret != 0)
        {
            Log.e(TAG, "TUTK_SDK_Set_Region_Code() Failed !!!");
            return;
        } else {
            Log.e(TAG, "TUTK_SDK_Set_Region_Code() Success set to "+REGION_STRING_ASIA+" !!!");
        }

        // The static flag makes repeated calls skip the library initialization until unInitIOTC
        // clears it again.
        if (!m_bIsIOTC_init) {
            //3. IOTC_Initialize2() initializes the IOTCAPIs.
            //   Otherwise, the following API functions will not work.
            ret = IOTCAPIs.IOTC_Initialize2(0);
            if (ret < 0) {
                Log.e(TAG, "IOTC_Initialize2() failed ret ="+ret);
                return;
            }

            // Passing a null path with size 0 to the log-path calls for IOTC and RDT.
            IOTCAPIs.IOTC_Set_Log_Path(null, 0);
            Log.i(TAG, "TUTKGlobalAPIs Version : "+TUTKGlobalAPIs.TUTK_Get_Version_String());

            //4. RDT_Initialize() initializes the RDTAPIs.
            //   Otherwise, the following API functions will not work.
            ret =  RDTAPIs.RDT_Initialize();
            if (ret < 0) {
                Log.e(TAG, "RDT_Initialize() failed ret ="+ret);
            }

            RDTAPIs.RDT_Set_Log_Path(null, 0);

            // Set even when RDT_Initialize reported a failure, because that failure is only
            // logged.
            m_bIsIOTC_init = true;
        }
    }

    public static void unInitIOTC(){
        // Releases RDT before IOTC, then clears the flag so that initIOTC can run again. Any open
        // session ids held by instances are not reset here.
        if (m_bIsIOTC_init) {

            RDTAPIs.RDT_DeInitialize();//Uses the RDT_DeInitialize() or IOTC_DeInitialize() function to release the resources used in the RDTAPIs.
                                       //Or, memory leaks will be encountered.
            IOTCAPIs.IOTC_DeInitialize();//Uses the IOTC_DeInitialize() or RDT_DeInitialize() function to release the resources used in the IOTCAPIs.
                                         //Or, memory leaks will be encountered.

            m_bIsIOTC_init = false;
            Log.e(TAG, "unInitIOTC()");
        }
    }

    /**
     * Opens a session by UID only when the libraries are initialized and this instance has no
     * session yet. Otherwise it returns TUTK_INVALID_ID, which the connect loops see as not ready
     * and retry.
     */
    public int TuTkStartSession() {
        int nSID = TUTK_INVALID_ID;
        if(m_bIsIOTC_init == true && m_TuTkSessionID == TUTK_INVALID_ID) {
            nSID = IOTCAPIs.IOTC_Connect_ByUID(m_strTuTkUID);
            Log.e(TAG, "TuTkStartSession IOTC_Connect_ByUID() sid ="+nSID+", UID ="+m_strTuTkUID);
        }

        return nSID;
    }

    /**
     * Stops the session only when one is held, and marks it invalid in either case. The channel
     * ids stay as they are, so the disconnect calls should come first.
     */
    public void TuTkStopSession() {
        if (m_bIsIOTC_init == true) {
            if(m_TuTkSessionID != TUTK_INVALID_ID)
                IOTCAPIs.IOTC_Connect_Stop_BySID(m_TuTkSessionID);
            m_TuTkSessionID = TUTK_INVALID_ID;
        }
    }

    /**
     * Creates an RDT channel on the session, using the control or data channel number chosen by
     * bCtrl. A negative session id returns invalid without any call.
     */
    public int TuTkConnectChannel(int nSID, boolean bCtrl) {
        Log.e(TAG, "TuTkConnectChannel nSID="+nSID+", isCtrl="+bCtrl);
        int nRDT_ID = TUTK_INVALID_ID;

        if(nSID < 0) {
            return nRDT_ID;
        }
        nRDT_ID = RDTAPIs.RDT_Create(nSID, TUTK_TIMEOUT, bCtrl ? TUTK_CONTROL_CHANNEL : TUTK_DATA_CHANNEL);
        Log.e(TAG, "TuTkConnectChannel() nRDT_ID ="+nRDT_ID);

        // When channel creation fails, the whole session is closed and marked invalid, so the next
        // round of a connect loop starts a new session before trying the channel again.
        if(nRDT_ID < 0) {
            IOTCAPIs.IOTC_Session_Close(nSID);
            m_TuTkSessionID = TUTK_INVALID_ID;
        }

        return nRDT_ID;
    }

    /**
     * Destroys only the RDT channel and keeps the session open, so the other channel keeps
     * working. Either id being negative returns -1 with no call.
     */
    public int TuTkDisconnectChannel(int nSID, int nRDT_ID) {
        int ret = -1;

        if(nSID < 0 || nRDT_ID < 0) {
            return ret;
        }
        Log.e(TAG, "TuTkDisconnectChannel() nRDT_ID ="+nRDT_ID);
        ret = RDTAPIs.RDT_Destroy(nRDT_ID);

        return ret;
    }

    /**
     * Writes the whole array to the control or data channel in one RDT_Write and flushes only
     * after a non-negative result. It returns the raw RDT result, so a negative value means
     * failure.
     */
    public int TuTkWriteData(byte[] msg, boolean bCtrl) {
        int ret = -1;
        if(msg == null)
            return ret;
        int len = msg.length;
        int nRDT_ID = bCtrl?m_TuTkCtrlChannel:m_TuTkDataChannel;

        ret = RDTAPIs.RDT_Write(nRDT_ID, msg, len);
        if(ret >= 0) {
            RDTAPIs.RDT_Flush(nRDT_ID);
        }

        if (ret < 0) {
            Log.e(TAG, "TuTkWriteData() failed, ret="+ret+", RDT_ID="+nRDT_ID);
        }

        return ret;
    }

    /**
     * Returns the number of bytes queued for reading on the channel, or -1 when the status call
     * fails. The lock is released on both paths, and it keeps this status check from running at
     * the same time as those in _read and WaitingForData.
     */
    public int TuTkCheckRDTReceiveStatus(int nRDT_ID, boolean bCtrl){
        if(nRDT_ID < 0)
            return -1;
        TUTK_CHECK_STATUS_LOCK.lock();
        St_RDT_Status info = new St_RDT_Status();
        if(RDTAPIs.RDT_Status_Check(nRDT_ID, info) < 0) {
            TUTK_CHECK_STATUS_LOCK.unlock();
            return -1;
        }
        TUTK_CHECK_STATUS_LOCK.unlock();
        return info.BufSizeInRecvQueue;
    }

    /**
     * With the HTTPS endpoint identification algorithm set, the JSSE handshake also checks that
     * the peer certificate matches the host the socket was opened with.
     */
    private static void checkHostName(SSLSocket sslSocket) {
        SSLParameters params = sslSocket.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(params);
    }

    /**
     * Returns a socket that may or may not be connected, and it never returns null: I/O failures
     * are caught and the caller must check isConnected. The direct branch serves channels with no
     * local port when no binding is asked for. The peer-to-peer branch can bind a local port first
     * so that the outgoing connection leaves through the punched NAT mapping.
     */
    @Override
    public Socket OpenConnectSocket(ConnectType chType, boolean needToBindLocalPort, int connect_timeout) {
        Socket remoteSocket = null;

        // Example: for CTRL with m_local_ctrl_port 0 and no bind, the direct branch runs. With
        // m_local_ctrl_port 5000, the peer-to-peer branch runs even without a bind, using the
        // given timeout and a 1 s read timeout.
        if(((chType == ConnectType.CTRL && m_local_ctrl_port == 0) || (chType == ConnectType.DATA && m_local_data_port == 0)) && !needToBindLocalPort){//not use p2p connect

            // The plain socket is replaced by the TLS socket when encryption is on. An SSL context
            // failure is rethrown as a RuntimeException instead of being caught.
            remoteSocket = new Socket();

            SSLContext sc = null;
            try {
                sc = SSLContext.getInstance("TLS");
                // the platform's trusted CAs check the peer certificate; checkHostName its name
                sc.init(null, null, new SecureRandom());
            } catch (KeyManagementException e1) {
                throw new RuntimeException(e1);
            } catch (NoSuchAlgorithmException e2) {
                throw new RuntimeException(e2);
            }

            // Timeouts and I/O errors below are swallowed, so a failed connect shows up to the
            // caller only as an unconnected socket.
            try {
                if (chType == ConnectType.CTRL) {
                    InetSocketAddress isadd = new InetSocketAddress(Inet6Address.getByName(m_ip_address),
                            m_ctrl_port);
                    if(!m_isEncryptConn){
                        // The direct branch always uses CONNECT_TIMEOUT and ignores the
                        // connect_timeout argument. Reads on the socket then block for at most 15
                        // s.
                        remoteSocket.connect(isadd, CONNECT_TIMEOUT);
                        remoteSocket.setSoTimeout(15000);
                        remoteSocket.setReuseAddress(true);
                    }else{
                        //SSL連線
                        SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
                        // The factory returns an already connected TLS socket. No explicit
                        // handshake or read timeout is set on this control socket here, so the
                        // handshake runs on first use.
                        SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(InetAddress.getByName(m_ip_address), m_ctrl_port);
                        checkHostName(sslSocket);
                        remoteSocket = sslSocket;
                    }

                    if (remoteSocket.isConnected()) {
                        m_b_Connect_Ctrl = true;
                        Log.i("NetStream", "!needToBindLocalPort create m_ctrlSocket SUCCESS  m_ip_address="
                                + m_ip_address);
                    } else {
                        m_b_Connect_Ctrl = false;
                        Log.i("NetStream", "!needToBindLocalPort create m_ctrlSocket FAIL  m_ip_address="
                                + m_ip_address);
                    }
                } else {
                    InetSocketAddress isadd = new InetSocketAddress(Inet6Address.getByName(m_ip_address),
                            m_data_port);
                    if(!m_isEncryptConn){
                        // The data socket gets a 2 MiB receive buffer (2097152 = 2 × 1024 × 1024)
                        // for the bulk data stream.
                        remoteSocket.connect(isadd, CONNECT_TIMEOUT);

                        remoteSocket.setSoTimeout(15000);
                        remoteSocket.setReuseAddress(true);
                        remoteSocket.setReceiveBufferSize(2097152);
                    }
                    else{
                        SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
                        SSLSocket sslSocket= (SSLSocket)sslSocketFactory.createSocket(InetAddress.getByName(m_ip_address), m_data_port);
                        checkHostName(sslSocket);
                        remoteSocket = sslSocket;
                        // The timeout is set before startHandshake so that a stalled handshake
                        // fails after 15 s instead of blocking. A handshake or host-name failure
                        // throws and is caught below.
                        sslSocket.setSoTimeout(15000);
                        sslSocket.startHandshake();
                    }

                    if (remoteSocket.isConnected()) {
                        m_b_Connect_Data = true;
                        Log.i("NetStream", "!needToBindLocalPort create m_dataSocket SUCCESS  m_ip_address="
                                + m_ip_address);
                    } else {
                        m_b_Connect_Data = false;
                        Log.i("NetStream", "!needToBindLocalPort create m_dataSocket FAIL  m_ip_address="
                                + m_ip_address);
                    }
                }
            } catch (SocketTimeoutException e) {
            }catch (IOException e) {
            }
        } else {
            // In this branch there is never TLS, whatever m_isEncryptConn says.
            remoteSocket = new Socket();
            String my_ip = ActivityCommonAction.getLocalIpAddress();
            try {
                if (chType == ConnectType.CTRL) {
                    try {
                        remoteSocket.setReuseAddress(true);
                        // SO_REUSEADDR is set before bind so that the same local port can be
                        // reused by the hole-punch socket and by retries.
                        if (needToBindLocalPort) {
                            InetSocketAddress isadd = new InetSocketAddress(Inet6Address.getByName(my_ip),
                                    m_local_ctrl_port);
                            remoteSocket.bind(isadd);
                        }
                        InetSocketAddress isadd = new InetSocketAddress(Inet6Address.getByName(m_ip_address),
                                m_ctrl_port);
                        remoteSocket.connect(isadd, connect_timeout);
                        // A short 1 s read timeout on peer-to-peer sockets, compared with 15 s on
                        // direct ones.
                        remoteSocket.setSoTimeout(1000);

                        if (remoteSocket.isConnected()){
                            m_b_Connect_Ctrl = true;
                            Log.i("NetStream", "create m_ctrlSocket SUCCESS  m_ip_address=" + m_ip_address);
                        }
                        else {
                            m_b_Connect_Ctrl = false;
                            Log.i("NetStream", "create m_ctrlSocket FAIL  m_ip_address=" + m_ip_address);
                        }
                    } catch (SocketTimeoutException e) {
                    }
                }
                else {
                    try {
                        remoteSocket.setReuseAddress(true);
                        if (needToBindLocalPort) {
                            InetSocketAddress isadd = new InetSocketAddress(Inet6Address.getByName(ActivityCommonAction.getLocalIpAddress()),
                                    m_local_data_port);
                            remoteSocket.bind(isadd);
                        }
                        InetSocketAddress isadd = new InetSocketAddress(Inet6Address.getByName(m_ip_address),
                                m_data_port);
                        remoteSocket.connect(isadd, connect_timeout);
                        remoteSocket.setSoTimeout(1000);
                        remoteSocket.setReceiveBufferSize(2097152);
                        if (remoteSocket.isConnected()){
                            m_b_Connect_Data = true;
                            Log.i("NetStream", "create m_dataSocket SUCCESS  m_ip_address=" + m_ip_address);
                        }
                        else {
                            m_b_Connect_Data = false;
                            Log.i("NetStream", "create m_dataSocket FAIL  m_ip_address=" + m_ip_address);
                        }
                    } catch (SocketTimeoutException e) {
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Also returned unconnected when a timeout or I/O error was caught, so callers test
        // isConnected rather than null.
        return remoteSocket;
    }

    /**
     * Returns 1 on success and -1 on failure. It returns 1 at once when already connected. TUTK
     * mode loops to open a session and a control channel. Socket mode makes one direct attempt,
     * then either waits for the remote side to connect through a hole-punched listener or retries
     * the outgoing connect, and records progress in m_p2p_connect_result. The socket outcome
     * depends only on m_ctrlSocket at the end.
     */
    @Override
    public long ConnectCtrlPort(String ip_address, int ctrl_port, int local_ctrl_port, boolean isEncryptConn) {
        int p2p = 0;
        boolean needToBindLocalPort = false;
        int max_retry_follow = 15;

        if(m_bUseTuTk) {
            if(m_TuTkSessionID != TUTK_INVALID_ID && m_b_Connect_Ctrl) {
                return 1L;
            }
        } else {
            if(m_ctrlSocket != null && m_ctrlSocket.isConnected() && m_b_Connect_Ctrl) {
                return 1L;
            }
        }

        // An out-of-range port becomes 0 instead of throwing, and the connect attempt then fails.
        if(ctrl_port < MIN_SOCKET_PORT || ctrl_port > MAX_SOCKET_PORT)
            m_ctrl_port = 0;
        else
            m_ctrl_port = ctrl_port;

        int retry = CONNECT_RETRY_COUNT;
        int connect_timeout = CONNECT_TIMEOUT;

        if (m_bUseTuTk) {
            p2p = 0;
            m_b_Connect_Ctrl = false;
            m_connect_retry = true;
            // The loop flag is never set inside, so the loop ends only through retry reaching 0 or
            // StopRetry. Each round waits 333 ms.
            while(!m_b_Connect_Ctrl && m_connect_retry) {
                if (TuTkIsSessionIDValid(m_TuTkSessionID) == false) {
                    //start session
                    m_TuTkSessionID = TuTkStartSession();
                }
                if(TuTkIsChannelIDValid(m_TuTkCtrlChannel) == false) {
                    m_TuTkCtrlChannel = TuTkConnectChannel(m_TuTkSessionID, true);
                }

                // session and channel ready: this is the last round
                if(TuTkIsSessionIDValid(m_TuTkSessionID) && TuTkIsChannelIDValid(m_TuTkCtrlChannel)) {
                    // With retry at 1, the decrement below reaches 0 and ends the loop after this
                    // round. Without this, a ready channel would keep the loop running until
                    // CONNECT_RETRY_COUNT ran out.
                    retry = 1;
                }

                try {
                    sleep(333);
                } catch (InterruptedException e) { e.printStackTrace(); }
                retry--;
                if(retry == 0) {
                    m_connect_retry = false;
                    break;
                }
            }
        } else {
            // Peer-to-peer applies only with a valid local port and a non-zero NAT mapping.
            if (local_ctrl_port >= MIN_SOCKET_PORT && local_ctrl_port <= MAX_SOCKET_PORT && m_nat_mapping != 0) { //0 :not use p2p
                m_local_ctrl_port = local_ctrl_port;
                // A third, bound attempt in an earlier call (5 or 6) makes this call bind the
                // local port from the start.
                if (m_p2p_connect_result == 5 || m_p2p_connect_result == 6) {
                    needToBindLocalPort = true;
                }
                if (m_nat_mapping == 2) {
                    max_retry_follow = 2;
                }
                else if (m_nat_mapping == 3 || m_nat_mapping == 4) {
                    max_retry_follow = 2;
                    // Mappings 3 and 4 always bind and go to the wait-for-remote branch below.
                    needToBindLocalPort = true;
                }
                p2p = 1;
            } else {
                m_local_ctrl_port = 0;
                p2p = 0;
            }

            // The encryption choice and host are stored here and reused by ConnectDataPort. The
            // buffered TLS stream is dropped because it belongs to the old socket.
            this.m_isEncryptConn = isEncryptConn;
            sslCtrlInputStream = null;
            m_ip_address = ip_address;
            m_b_Connect_Ctrl = false;
            m_connect_retry = true;

            // The first direct attempt runs only when no bind is needed, and it resets the result
            // code to 1 or 2. Bound connects skip it, because OpenConnectSocket would bind a port
            // the listener already holds.
            if(needToBindLocalPort == false) {
                m_p2p_connect_result = 0;

                if (m_nat_mapping <= 1) {
                    m_ctrlSocket = OpenConnectSocket(ConnectType.CTRL,needToBindLocalPort,connect_timeout);
                } else {
                    m_ctrlSocket = OpenConnectSocket(ConnectType.CTRL,needToBindLocalPort,P2P_CONNECT_TIMEOUT);
                }
                // OpenConnectSocket never returns null, so only the isConnected test decides here.
                if(m_ctrlSocket == null || !m_ctrlSocket.isConnected()) {
                    m_p2p_connect_result = 1; //first try fail
                }
                else {
                    m_p2p_connect_result = 2; //first try success
                }
            }

            // Waits for an incoming connection for mappings 3 and 4, after a successful third try
            // (6), or for mapping 2 after a failed third try (5). Every other case takes the
            // outgoing retry loop.
            if (p2p == 1 && (m_nat_mapping == 3 || m_nat_mapping == 4 || m_p2p_connect_result == 6 ||
                    (m_p2p_connect_result == 5 && m_nat_mapping == 2))) { //wait for the connection from the remote side
                if (m_local_ctrl_port != 0) {
                    m_connect_retry = true;
                    StunClientP2P remoteStunClient = null;
                    StunClientP2P.ListenThread localListener = null;
                    m_b_Connect_Ctrl = false;
                    // The STUN client registered for this channel and local port provides the
                    // punch socket and the listener thread.
                    remoteStunClient = StunClientP2PList.getStunClient(ConnectType.CTRL, local_ctrl_port);
                    if (remoteStunClient != null) {
                        // Connecting from the punch socket opens a mapping in the local NAT toward
                        // the remote port. The socket is then shut down and closed so that the
                        // listener can accept the remote side's connection.
                        Socket remotePortSocket = remoteStunClient.getHolePunchSocket(ConnectType.CTRL); //取得PunchSocket，等待反向連結
                        localListener = remoteStunClient.getListenThread(ConnectType.CTRL);
                        if (remotePortSocket != null) {
                            try {
                                InetSocketAddress isa = new InetSocketAddress(Inet6Address.getByName(m_ip_address), m_ctrl_port);
                                remotePortSocket.connect(isa,CONNECT_TIMEOUT);
                                remotePortSocket.shutdownInput();
                                remotePortSocket.shutdownOutput();
                                remotePortSocket.close();
                            } catch (SocketTimeoutException e) {
                                // the punch connect is not expected to be answered
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Polls once a second, up to 18 times (about 18 s). The loop also ends when
                    // the listener thread dies or StopRetry clears the flag.
                    int max_retry_follow_p2p = 18;
                    while (remoteStunClient != null && localListener != null && m_connect_retry && localListener.isAlive()){
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) { e.printStackTrace(); }
                        if (remoteStunClient.IsRecvStunDVRSocket(ConnectType.CTRL)) {
                            // The accepted socket becomes the control socket, and the final check
                            // below decides success on its connected state.
                            m_ctrlSocket = localListener.getClientSocket();
                            m_connect_retry = false;
                        }
                        max_retry_follow_p2p--;
                        if (max_retry_follow_p2p == 0) {
                            m_connect_retry = false;
                            break;
                        }
                    }
                }
            } else {
                // Retry budget: 2 tries for mappings 2 to 4, 15 for higher peer-to-peer mappings,
                // and CONNECT_RETRY_COUNT otherwise. Peer-to-peer mappings above 1 also switch to
                // P2P_CONNECT_TIMEOUT.
                int max_retry_rest = CONNECT_RETRY_COUNT;
                if (p2p == 1) {
                    if (max_retry_follow == 2) {
                        max_retry_rest = 2;
                    }
                    else if (m_nat_mapping > 1) {
                        max_retry_rest = 15;
                    }
                    if (m_nat_mapping > 1) {
                        connect_timeout = P2P_CONNECT_TIMEOUT;
                    }
                }

                // The loop flag is never set inside, so the loop runs until max_retry_rest reaches
                // 0 even after a connect succeeds. Reconnects happen only while the socket is
                // unconnected.
                while(!m_b_Connect_Ctrl && m_connect_retry) {
                    if (!m_ctrlSocket.isConnected()) {
                        m_ctrlSocket = null;
                        m_ctrlSocket = OpenConnectSocket(ConnectType.CTRL,needToBindLocalPort,connect_timeout);
                        // Trace for mapping 2: the first round reopens and records 3 or 4. The
                        // rest count then drops to 1, which turns on binding, and the second round
                        // records 5 or 6. If the first reopen connected, the second round skips
                        // the reopen and the result stays 4.
                        if (p2p == 1 && max_retry_follow == 2) {
                            if (m_ctrlSocket == null || !m_ctrlSocket.isConnected()) {
                                if (max_retry_rest == 2) {
                                    m_p2p_connect_result = 3; //second try fail
                                }
                                if (max_retry_rest == 1) {
                                    m_p2p_connect_result = 5; //third try fail
                                }
                            }
                            else {
                                if (max_retry_rest == 2) {
                                    m_p2p_connect_result = 4; //second try success
                                }
                                if (max_retry_rest == 1) {
                                    m_p2p_connect_result = 6; //third try success
                                }
                            }
                        }
                    }

                    try {
                        sleep(333);
                    } catch (InterruptedException e) { e.printStackTrace(); }

                    max_retry_rest--;

                    // the last try binds the local port
                    if (p2p == 1 && max_retry_follow == 2 && max_retry_rest == 1) {
                        // Binding on the last try means the next ConnectCtrlPort, seeing 5 or 6,
                        // binds from the start or waits for the remote side.
                        needToBindLocalPort = true;
                    }
                    if (max_retry_rest == 0) {
                        m_connect_retry = false;
                        break;
                    }
                }
            }
        }

        // Success is judged only by the final state, whichever branch produced it. An unconnected
        // socket is dropped so that the next call opens a new one.
        if (m_bUseTuTk) {
            if (TuTkIsSessionIDValid(m_TuTkSessionID) == true && TuTkIsChannelIDValid(m_TuTkCtrlChannel) == true) {
                m_b_Connect_Ctrl = true;
            } else {
                return -1;
            }
        } else {
            if(m_ctrlSocket == null) {
                return -1;
            }
            else
            {
                if (m_ctrlSocket.isConnected() == false)
                {
                     m_ctrlSocket = null;
                     return -1;
                }
            }
            m_b_Connect_Ctrl = true;
        }
        return 1L;
    }

    /**
     * Always returns 1. Clearing m_connect_retry also ends any connect loop running in another
     * thread. In TUTK mode only the control channel is destroyed and the session stays open for
     * the data channel.
     */
    @Override
    public long DisconnectCtrlPort() {

        if (m_bUseTuTk) {
            m_connect_retry = false;
            m_b_Connect_Ctrl = false;
            TuTkDisconnectChannel(m_TuTkSessionID, m_TuTkCtrlChannel);
            m_TuTkCtrlChannel = TUTK_INVALID_ID;
        }
        else {
            if(m_ctrlSocket == null)
                return 1L;

            m_connect_retry = false;

            m_b_Connect_Ctrl = false;

            // Each step's IOException is only logged, and the field is cleared regardless so that
            // the next connect opens a new socket.
            try {
                m_ctrlSocket.shutdownInput();
                m_ctrlSocket.shutdownOutput();
                m_ctrlSocket.close();
            } catch (IOException e) {
                Log.i("NetStream", "m_ctrlSocket close exception" + e.getMessage());
            }

            m_ctrlSocket = null;
        }

        return 1L;
    }

    /**
     * Follows the same steps as ConnectCtrlPort for the data channel. Encryption comes from the
     * last ConnectCtrlPort, and the first attempt leaves m_p2p_connect_result unchanged. The wait
     * loop checks the listener's remote socket info, and each outgoing retry sleeps only 67 ms.
     */
    public long ConnectDataPort(String ip_address, int data_port, int local_data_port) {
        int p2p = 0;
        boolean needToBindLocalPort = false;
        int max_retry_follow = 15;

        if(m_bUseTuTk) {
            // The TUTK early return checks the session and the flag but not the data channel id.
            if(TuTkIsSessionIDValid(m_TuTkSessionID) && m_b_Connect_Data) {
                return 1L;
            }
        } else {
            if(m_dataSocket != null && m_dataSocket.isConnected() && m_b_Connect_Data){
                return 1L;
            }
        }

        // An out-of-range port becomes 0 and the connect then fails, as for the control port.
        if(data_port < MIN_SOCKET_PORT || data_port > MAX_SOCKET_PORT)
            m_data_port = 0;
        else
            m_data_port = data_port;

        int retry = CONNECT_RETRY_COUNT;
        int connect_timeout = CONNECT_TIMEOUT;

        if (m_bUseTuTk) {
            p2p = 0;
            m_connect_retry = true;
            m_b_Connect_Data = false;
            while(!m_b_Connect_Data && m_connect_retry) {
                if (TuTkIsSessionIDValid(m_TuTkSessionID) == false) {
                    //start session
                    m_TuTkSessionID = TuTkStartSession();
                }
                if(TuTkIsChannelIDValid(m_TuTkDataChannel) == false) {
                    m_TuTkDataChannel = TuTkConnectChannel(m_TuTkSessionID, false);
                }

                // session and channel ready: this is the last round
                if(TuTkIsSessionIDValid(m_TuTkSessionID) && TuTkIsChannelIDValid(m_TuTkDataChannel)) {
                    retry = 1;
                }

                try {
                    sleep(333);
                } catch (InterruptedException e) { e.printStackTrace(); }
                retry--;
                if(retry == 0) {
                    m_connect_retry = false;
                    break;
                }
            }
        } else {
            if (local_data_port >= MIN_SOCKET_PORT && local_data_port <= MAX_SOCKET_PORT && m_nat_mapping != 0) { //0 :not use p2p
                m_local_data_port = local_data_port;
                if (m_p2p_connect_result == 5 || m_p2p_connect_result == 6) {
                    needToBindLocalPort = true;
                }
                if (m_nat_mapping == 2) {
                    max_retry_follow = 2;
                }
                else if (m_nat_mapping == 3 || m_nat_mapping == 4) {
                    max_retry_follow = 2;
                    needToBindLocalPort = true;
                }
                p2p = 1;
            } else {
                m_local_data_port = 0;
                p2p = 0;
            }

            // Overwrites the host shared with the control path, so both channels must target the
            // same peer.
            m_ip_address = ip_address;
            m_b_Connect_Data = false;

            // Only the direct first attempt runs here. The result code is left as the control
            // connect set it, and it still steers the branch below.
            if(needToBindLocalPort == false) {
                m_dataSocket = OpenConnectSocket(ConnectType.DATA,needToBindLocalPort,connect_timeout);
            }

            // Waits for an incoming data connection under the same conditions as the control path:
            // mappings 3 and 4, a successful third try (6), or mapping 2 after a failed third try
            // (5).
            if (p2p == 1 && (m_nat_mapping == 3 || m_nat_mapping == 4 || m_p2p_connect_result == 6 ||
                    (m_nat_mapping == 2 && m_p2p_connect_result == 5))) { //wait for the connection from the remote side
                if (m_local_data_port != 0) {
                    StunClientP2P remoteStunClient = null;
                    StunClientP2P.ListenThread localListener = null;
                    remoteStunClient = StunClientP2PList.getStunClient(ConnectType.DATA, local_data_port);
                    if (remoteStunClient != null) {
                        Socket remotePortSocket = remoteStunClient.getHolePunchSocket(ConnectType.DATA); //取得PunchSocket，等待反向連結
                        localListener = remoteStunClient.getListenThread(ConnectType.DATA);
                        if (remotePortSocket != null) {
                            try {
                                InetSocketAddress isa = new InetSocketAddress(Inet6Address.getByName(m_ip_address), m_data_port);
                                remotePortSocket.connect(isa,CONNECT_TIMEOUT);
                                remotePortSocket.shutdownInput();
                                remotePortSocket.shutdownOutput();
                                remotePortSocket.close();
                            } catch (SocketTimeoutException e) {
                                // the punch connect is not expected to be answered
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The retry flag is raised again here because the control path may have ended
                    // with it cleared.
                    m_connect_retry = true;
                    m_b_Connect_Data = false;
                    int max_retry_follow_p2p = 18;
                    while (remoteStunClient != null && localListener != null && m_connect_retry && localListener.isAlive()){
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) { e.printStackTrace(); }
                        // Completion is checked through the listener itself rather than the STUN
                        // client. When it reports a remote socket, the accepted socket becomes the
                        // data socket.
                        if (localListener.getRemoteSocketInfo()) {
                            m_dataSocket = localListener.getClientSocket();
                            m_connect_retry = false;
                        }
                        max_retry_follow_p2p--;
                        if (max_retry_follow_p2p == 0) {
                            m_connect_retry = false;
                            break;
                        }
                    }
                }
            } else {
                // Any peer-to-peer mapping other than 2 to 4 gets 15 tries here, including mapping
                // 1. Mappings above 1 use the peer-to-peer connect timeout.
                int max_retry_rest = CONNECT_RETRY_COUNT;
                if (p2p == 1) {
                    if (max_retry_follow == 2) {
                        max_retry_rest = 2;
                    } else {
                        max_retry_rest = 15;
                    }
                    if (m_nat_mapping > 1) {
                        connect_timeout = P2P_CONNECT_TIMEOUT;
                    }
                }

                // The loop runs through all its rounds even after a connect succeeds, but it
                // reopens only while the socket is unconnected. No binding or result code is set
                // between rounds.
                while(!m_b_Connect_Data && m_connect_retry) {
                    if(!m_dataSocket.isConnected()){
                        m_dataSocket = null;
                        m_dataSocket = OpenConnectSocket(ConnectType.DATA,needToBindLocalPort,connect_timeout);
                    }

                    try{
                        Log.i("NetStream", "Connect Data retry " + max_retry_rest);
                        sleep(67);
                    } catch (InterruptedException e){
                        e.printStackTrace();
                    }

                    max_retry_rest--;
                    if (max_retry_rest == 0) {
                        m_connect_retry = false;
                        break;
                    }
                }
            }
        }

        if (m_bUseTuTk) {
            if(TuTkIsSessionIDValid(m_TuTkSessionID) == true && TuTkIsChannelIDValid(m_TuTkDataChannel) == true) {
                m_b_Connect_Data = true;
            } else {
                return -1;
            }
        } else {
            if(m_dataSocket == null) {
                return -1;
            }
            else
            {
                if (m_dataSocket.isConnected() == false)
                {
                     m_dataSocket = null;
                     return -1;
                }
            }

            m_b_Connect_Data = true;
        }
        return 1L;
    }

    /**
     * Always returns 1. It also clears the read remainder, so the next read_data starts from fresh
     * network data. In TUTK mode the session stays open.
     */
    public long DisconnectDataPort(){

        if (m_bUseTuTk) {
            m_b_Connect_Data = false;
            m_b_remains = 0;
            m_b_index = 0;
            TuTkDisconnectChannel(m_TuTkSessionID, m_TuTkDataChannel);
            m_TuTkDataChannel = TUTK_INVALID_ID;
        }
        else {
            if(m_dataSocket == null)
                return 1L;
            m_b_Connect_Data = false;
            m_b_remains = 0;
            m_b_index = 0;

            try {
                m_dataSocket.shutdownInput();
                m_dataSocket.shutdownOutput();
                m_dataSocket.close();
            }
            catch (IOException e) {
                Log.i("NetStream", "m_dataSocket close exception" + e.getMessage());
            }

            m_dataSocket = null;
            m_b_remains = 0;
            m_b_index = 0;
        }

        return 1L;
    }

    /**
     * Runs __Send_Msg on a new thread and blocks the caller, polling every 10 ms until the
     * runnable sets m_is_send_done. sleep is the static Thread.sleep, so it pauses the calling
     * thread, not this NetStream thread.
     */
    @Override
    public long Send_Msg(NetStream_H.Message_Tag param) {
        m_msg = param;
        Thread t = new Thread(SendMsgThread);
        m_is_send_done = false;
        t.start();

        while (m_is_send_done != true) {

            try {
                sleep(10);
            } catch (InterruptedException e) {

                System.out.printf("sleep(10) in SendMsgThread \n");
            }
        }

        return m_sm_result;
    }

    /**
     * Returns 1 on success, -1 when not connected and -3 when the write fails. An
     * ArrayIndexOutOfBoundsException, such as param shorter than param_len, is caught and also
     * returns -3. The frame is the header (ack, message id, payload length) followed by param_len
     * payload bytes, sent on the control socket or control channel.
     */
    private long __Send_Msg(NetStream_H.Message_Tag m_msg) {
        if (m_bUseTuTk) {
            if(TuTkIsSessionIDValid(m_TuTkSessionID) == false || TuTkIsChannelIDValid(m_TuTkCtrlChannel) == false) {
                return -1L;
            }
        }
        else {
            if(m_ctrlSocket == null || !m_b_Connect_Ctrl)
                return -1L;
        }
        NetStream_H.MsgData_Tag msgdata = new NetStream_H.MsgData_Tag();
        msgdata.bAck = m_msg.bAck;
        msgdata.wMsgID = m_msg.cmd;
        msgdata.wLength = m_msg.param_len;

        try {
            // Example with a 7-byte header: param_len 10 gives a 17-byte frame, with the ack at 0,
            // the id at 1, the length at 3 and the payload at 7.
            byte[] b = new byte[m_MsgHeadlen + msgdata.wLength];
            System.arraycopy(Converter.Bool2ByteLH(msgdata.bAck), 0, b, 0, m_MsgHeadAck_len);
            System.arraycopy(Converter.Short2ByteLH(msgdata.wMsgID), 0, b, m_MsgHeadAck_len, m_MsgHeadID_len);
            System.arraycopy(Converter.Int2ByteLH(msgdata.wLength), 0, b, (m_MsgHeadAck_len+m_MsgHeadID_len), m_MsgHeadLen_len);
            System.arraycopy(m_msg.param, 0, b, m_MsgHeadlen, m_msg.param_len);
            if (m_bUseTuTk) {
                if (TuTkWriteData(b, true) < 0)
                    return -3;
            } else {
                OutputStream os = m_ctrlSocket.getOutputStream();
                os.write(b);
                os.flush();
            }
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            Log.e("Array_OOB", "Message_Tag exception>" + e.getMessage() + e.getStackTrace()+ " ip=" + m_ip_address);
            return -3;
        }

        return 1L;
    }

    /**
     * Reads exactly one header, then exactly wLength payload bytes into recvMsg.param. Any short
     * read returns -1, and a short payload also sets param_len to 0. Any exception returns -1 as
     * well, for instance a payload larger than recvMsg.param.
     */
    @Override
    public long Recv_Msg(NetStream_H.Message_Tag recvMsg) {

        if (m_bUseTuTk) {
            if(TuTkIsSessionIDValid(m_TuTkSessionID) == false || TuTkIsChannelIDValid(m_TuTkCtrlChannel) == false) {
                return -1L;
            }
        }
        else {
            if(m_ctrlSocket == null || !m_b_Connect_Ctrl)
                return -1L;
        }
        // The header holder is shared across calls, so it is reset before each read.
        m_recvMsgHead.init();

        try {
            if(m_bUseTuTk) {
                // _read returns fewer bytes than asked once its idle budget runs out, so a length
                // mismatch means a timeout or a closed stream.
                int len = _read(m_TuTkCtrlChannel, m_recvMsgHead.byData, m_MsgHeadlen, true);
                if (len != m_MsgHeadlen) {
                    Log.i("NetStream", "!_read");
                    Log.i("NetStream", "ret_len : " + len + "\t MsgHeadlen : " + m_MsgHeadlen + "\n");
                    Log.i("NetStream", "m_b_Connect_Ctrl : %s \n" + m_b_Connect_Ctrl);
                    Log.i("NetStream", "============== return Config_H.E_FAIL; C ==========================");
                    return -1L;
                }

                m_recvMsgHead.bAck = Converter.byteArray2Boolean(m_recvMsgHead.byData, 0);
                m_recvMsgHead.wMsgID = Converter.byteArray2Short(m_recvMsgHead.byData, 1);
                m_recvMsgHead.wLength = Converter.byteArray2Int(m_recvMsgHead.byData, 3);
                recvMsg.cmd = m_recvMsgHead.wMsgID;

                if (_read(m_TuTkCtrlChannel, recvMsg.param, m_recvMsgHead.wLength, true) != m_recvMsgHead.wLength ){
                    recvMsg.param_len = 0;
                    Log.i("NetStream", "============== return Config_H.E_FAIL; B ==========================");
                    return -1L;
                }
                else{
                    recvMsg.param_len = m_recvMsgHead.wLength;
                }
            } else {
                // On a socket the header read waits up to about 10 s without data, or returns
                // short on end of stream.
                int len = _read(m_ctrlSocket, m_recvMsgHead.byData, m_MsgHeadlen);
                if (len != m_MsgHeadlen) {
                    Log.i("NetStream", "!_read");
                    Log.i("NetStream", "ret_len : " + len + "\t MsgHeadlen : " + m_MsgHeadlen + "\n");
                    Log.i("NetStream", "m_b_Connect_Ctrl : %s \n" + m_b_Connect_Ctrl);
                    Log.i("NetStream", "============== return Config_H.E_FAIL; C ==========================");
                    return -1L;
                }

                m_recvMsgHead.bAck = Converter.byteArray2Boolean(m_recvMsgHead.byData, 0);
                m_recvMsgHead.wMsgID = Converter.byteArray2Short(m_recvMsgHead.byData, 1);
                m_recvMsgHead.wLength = Converter.byteArray2Int(m_recvMsgHead.byData, 3);
                recvMsg.cmd = m_recvMsgHead.wMsgID;

                if (_read(m_ctrlSocket, recvMsg.param, m_recvMsgHead.wLength) != m_recvMsgHead.wLength ){
                    recvMsg.param_len = 0;
                    Log.i("NetStream", "============== return Config_H.E_FAIL; B ==========================");
                    return -1L;
                }
                else{
                    Log.i("NetStream","msgdata.wLength : "+ m_recvMsgHead.wLength);
                    recvMsg.param_len = m_recvMsgHead.wLength;
                }
            }
        } catch (Exception e) {
            Log.i("NetStream", "Recv_Msg exception>" + e.getMessage() + e.getStackTrace());
            return -1L;
        }

        return 1L;
    }

    /**
     * Prepends a 28-byte header: a fixed 4-byte key at 0, the payload length at 4 and the type at
     * 8. Bytes 12 to 27 stay zero. The frame goes to the data channel through Send_Data, so len
     * 100 gives a 128-byte frame.
     */
    public int Send_Server_Data(byte[] buf, int len, int type)
    {
        // 28 byte header: key, length, type
        byte[] sbuf = new byte[len + 28];

        // Only the first four bytes of the long's encoding are copied.
        System.arraycopy(Converter.Long2ByteLH(-11118849L), 0, sbuf, 0, 4);
        System.arraycopy(Converter.Int2ByteLH(len), 0, sbuf, 4, 4);
        System.arraycopy(Converter.Int2ByteLH(type), 0, sbuf, 8, 4);

        System.arraycopy(buf, 0, sbuf, 28, len);
        return Send_Data(sbuf, sbuf.length);
    }

    /**
     * Same blocking helper-thread pattern as Send_Msg, polling every 5 ms.
     */
    public long Send_Server_Msg(Message_Small_Tag param, int current_magic_no, char[] current_child_device) {
        m_server_msg_small = param;
        m_current_magic_no = current_magic_no;
        m_current_child_device = current_child_device;
        Thread t = new Thread(SendServerMsgSmallThread);
        m_is_send_done = false;
        t.start();

        while (m_is_send_done != true) {

            try {
                sleep(5);
            } catch (InterruptedException e) {

                System.out.printf("sleep(5) in SendMsgThread \n");
            }
        }

        return m_sm_result;
    }
    /**
     * Wraps the caller's message as the payload of command 29. Bytes 0 to 3 hold the magic number
     * and the device id starts at 4. The inner ack, id and length sit at 85, 86 and 88, and the
     * inner payload starts at 92. This path writes only to the control socket, so in TUTK mode,
     * with no socket, it returns -1.
     */
    private long __Send_Server_Msg(Message_Small_Tag param, int current_magic_no, char[] current_child_device) {
        if(m_ctrlSocket == null || !m_b_Connect_Ctrl)
            return -1L;
        Message_Small_Tag new_param = new Message_Small_Tag();
        new_param.bAck = false;
        new_param.cmd = 29;
        // 92 byte prefix: magic no, device id, then the inner message head
        new_param.param_len = 92 + param.param_len;
        // Example: an inner param_len of 20 gives an outer param_len of 112, and with a 7-byte
        // header a 119-byte frame. An id that runs past byte 84 has its tail overwritten by the
        // inner header written next.
        try {
            System.arraycopy(Converter.Int2ByteLH(current_magic_no), 0, new_param.param, 0, 4);
            String str_device_id = new String(current_child_device, 0, current_child_device.length);
            // Copies as many bytes as the string has characters. Non-ASCII ids, which encode to
            // more bytes, are therefore cut short.
            System.arraycopy(str_device_id.getBytes(), 0, new_param.param, 4, str_device_id.length());
            System.arraycopy(Converter.Bool2ByteLH(param.bAck), 0, new_param.param, 85, 1);
            System.arraycopy(Converter.Short2ByteLH(param.cmd), 0, new_param.param, 86, 2);
            System.arraycopy(Converter.Int2ByteLH(param.param_len), 0, new_param.param, 88, 4);
            System.arraycopy(param.param, 0, new_param.param, 92, param.param_len);
            byte[] b = new byte[m_MsgHeadlen + new_param.param_len];
            System.arraycopy(Converter.Bool2ByteLH(new_param.bAck), 0, b, 0, m_MsgHeadAck_len);
            System.arraycopy(Converter.Short2ByteLH(new_param.cmd), 0, b, m_MsgHeadAck_len, m_MsgHeadID_len);
            System.arraycopy(Converter.Int2ByteLH(new_param.param_len), 0, b, (m_MsgHeadAck_len+m_MsgHeadID_len), m_MsgHeadLen_len);
            System.arraycopy(new_param.param, 0, b, m_MsgHeadlen, new_param.param_len);

            OutputStream os = m_ctrlSocket.getOutputStream();
            os.write(b);
            os.flush();
        } catch (IOException e) {
            Log.i("NetStream", "Send_Server_Msg exception>" + e.getMessage() + e.getStackTrace()+ " m_ip_address=" + m_ip_address);
            return -1L;
        }

        return 1L;
    }
    /**
     * Same blocking helper-thread pattern for the full-size message type, polling every 10 ms.
     */
    public long Send_Server_Msg(Message_Tag param, int current_magic_no, char[] current_child_device) {
        m_server_msg = param;
        m_current_magic_no = current_magic_no;
        m_current_child_device = current_child_device;
        Thread t = new Thread(SendServerMsgThread);
        m_is_send_done = false;
        t.start();

        while (m_is_send_done != true) {

            try {
                sleep(10);
            } catch (InterruptedException e) {

                System.out.printf("sleep(10) in SendMsgThread \n");
            }
        }

        return m_sm_result;
    }
    /**
     * Builds the same command-29 envelope as the small variant, for a Message_Tag. Errors return
     * -1, and only IOException is caught.
     */
    public long __Send_Server_Msg(Message_Tag param, int current_magic_no, char[] current_child_device) {
        if(m_ctrlSocket == null || !m_b_Connect_Ctrl)
            return -1L;
        Message_Tag new_param = new Message_Tag();
        new_param.bAck = false;
        new_param.cmd = 29;
        // 92 byte prefix: magic no, device id, then the inner message head
        new_param.param_len = 92 + param.param_len;
        try {
            System.arraycopy(Converter.Int2ByteLH(current_magic_no), 0, new_param.param, 0, 4);
            String str_device_id = new String(current_child_device, 0, current_child_device.length);
            System.arraycopy(str_device_id.getBytes(), 0, new_param.param, 4, str_device_id.length());
            System.arraycopy(Converter.Bool2ByteLH(param.bAck), 0, new_param.param, 85, 1);
            System.arraycopy(Converter.Short2ByteLH(param.cmd), 0, new_param.param, 86, 2);
            System.arraycopy(Converter.Int2ByteLH(param.param_len), 0, new_param.param, 88, 4);
            System.arraycopy(param.param, 0, new_param.param, 92, param.param_len);

            byte[] b = new byte[m_MsgHeadlen+ new_param.param_len];
            System.arraycopy(Converter.Bool2ByteLH(new_param.bAck), 0, b, 0, m_MsgHeadAck_len);
            System.arraycopy(Converter.Short2ByteLH(new_param.cmd), 0, b, m_MsgHeadAck_len, m_MsgHeadID_len);
            System.arraycopy(Converter.Int2ByteLH(new_param.param_len), 0, b, (m_MsgHeadAck_len+m_MsgHeadID_len), m_MsgHeadLen_len);
            System.arraycopy(new_param.param, 0, b, m_MsgHeadlen, new_param.param_len);

            OutputStream os = m_ctrlSocket.getOutputStream();
            os.write(b);
            os.flush();
        } catch (IOException e) {

            Log.i("NetStream", "Send_Server_Msg exception>" + e.getMessage() + e.getStackTrace()+ " m_ip_address=" + m_ip_address);
            return -1;
        }

        return 1L;
    }

    /**
     * Fills buffer with exactly MsgLen bytes from an RDT channel. It returns MsgLen on success, a
     * smaller count after about 3 s with nothing queued, and -1 on a status or read error. The
     * bCtrl argument does not affect the read.
     */
    public int _read(int nRDT_ID, byte[] buffer, int MsgLen, boolean bCtrl) {
        int ret_len = 0;

        try {
            // The idle counter is never reset when data arrives, so the 61 empty checks of 50 ms
            // each (about 3 s) are a budget for the whole call, not per gap.
            int check = 0;
            St_RDT_Status info = new St_RDT_Status();
            while (MsgLen > 0) {
                TUTK_CHECK_STATUS_LOCK.lock();
                if(RDTAPIs.RDT_Status_Check(nRDT_ID, info) < 0) {
                    TUTK_CHECK_STATUS_LOCK.unlock();
                    return -1;
                }
                int nLen = info.BufSizeInRecvQueue;
                TUTK_CHECK_STATUS_LOCK.unlock();

                if(nLen == 0) {
                    if (check > 60)
                        return ret_len;
                    sleep(50);
                    check++;
                    continue;
                } else {
                    // Each read is capped by BUFSIZE, by the bytes still wanted and by the bytes
                    // queued. Example: wanting 100 with 40 queued reads 40, then the loop waits
                    // for the remaining 60.
                    int nLength = BUFSIZE;
                    if(MsgLen <= BUFSIZE)
                        nLength = MsgLen;
                    if (nLength > nLen)
                        nLength = nLen;
                    byte[] nReadBuf = new byte[nLength];
                    // The one-second timeout here bounds a single RDT_Read; data lands in buffer
                    // at offset ret_len.
                    int ret = RDTAPIs.RDT_Read(nRDT_ID, nReadBuf, nLength, 1000);
                    if(ret > 0)
                        System.arraycopy(nReadBuf, 0, buffer, ret_len, ret);

                    if(ret != nLength) {
                        Log.e(TAG, "RDTAPIs.RDT_Read() look!!!!!!!!!!  channelID="+ nRDT_ID +", ret="+ret+", requestSize="+nLength);
                    }

                    if (ret < 0) {
                        Log.e(TAG, "RDTAPIs.RDT_Read() failed, ret = "+ret);
                        return -1;
                    }

                    if(ret > 0) {
                        ret_len += ret;
                        MsgLen -= ret;
                    }
                }
            }
        } catch (Exception e) {
            Log.i("NetStream", "TuTk _read exception>" + e.getMessage() + e.getStackTrace());
            return -1;
        }

        return ret_len;
    }
    /**
     * Reads MsgLen bytes from a socket into buffer. It returns the full count, a smaller count on
     * end of stream or after the idle budget, and -1 on any exception. In TLS mode it reads
     * through sslCtrlInputStream whatever socket is passed.
     */
    public int _read(Socket socket, byte[] buffer, int MsgLen) {
        int ret_len = 0;

        try {
            // TLS reads go through the same buffered stream that WaitingForData peeks into, so the
            // byte put back there is read first here. A read blocks up to the socket's read
            // timeout, and a timeout ends up in the catch as -1.
            if(m_isEncryptConn){
                int noDataCheck = 10;
                if (sslCtrlInputStream==null) {
                    sslCtrlInputStream = new BufferedInputStream(socket.getInputStream());
                }
                int offset = 0;
                while (MsgLen > 0) {
                    int readLength = sslCtrlInputStream.read(buffer, offset, MsgLen);
                    // End of stream returns the partial count, which the header and payload checks
                    // then treat as failure.
                    if (readLength == -1)
                    {
                        return ret_len;
                    }
                    if (readLength == 0)
                    {
                        if (noDataCheck > 0)
                        {
                            noDataCheck--;
                            sleep(1000);
                            continue;
                        }
                        else
                        {
                            return ret_len;
                        }
                    }
                    MsgLen -= readLength;
                    ret_len += readLength;
                    offset += readLength;
                }
            }else{
                InputStream in = socket.getInputStream();

                // In plain mode available() is polled before each read, so a read never blocks.
                // Ten one-second sleeps without data, counted over the whole call, end it with a
                // short count.
                int totalLen = MsgLen;
                int avail = 0;
                int noDataCheck = 10;
                while (MsgLen > 0) {
                    avail = 0;
                    avail = in.available();
                    if (avail > 0) {
                        avail = in.read(buffer, ret_len, MsgLen);
                        ret_len += avail;
                        MsgLen -= avail;
                    }
                    else{
                        if (socket.isConnected() && noDataCheck > 0) {
                            noDataCheck--;
                            Log.i("NetStream", "sleep in _read");
                            sleep(1000);
                        }
                        else{
                            return ret_len;
                        }
                    }
                }
                // Reaching here means the loop ran MsgLen down to 0, so the full request was read.
                return totalLen;
            }
        } catch (Exception e) {
            Log.i("NetStream", "_read exception>" + e.getMessage() + e.getStackTrace());
            return -1;
        }

        return ret_len;
    }

    /**
     * Same blocking helper-thread pattern for small messages, polling every 5 ms.
     */
    @Override
    public long Send_Msg(NetStream_H.Message_Small_Tag param) {
        m_msg_small = param;
        Thread t = new Thread(SendMsgSmallThread);
        m_is_send_done = false;
        t.start();

        while (m_is_send_done != true) {

            try {
                sleep(5);
            } catch (InterruptedException e) {

                System.out.printf("sleep(5) in SendMsgThread \n");
            }
        }

        return m_sm_result;
    }

    /**
     * Builds the same header-plus-payload frame as the Message_Tag overload. Any failure returns
     * -1 here, not -3, and only IOException is caught.
     */
    private long __Send_Msg(NetStream_H.Message_Small_Tag m_msg) {
        if (m_bUseTuTk) {
            if(TuTkIsSessionIDValid(m_TuTkSessionID) == false || TuTkIsChannelIDValid(m_TuTkCtrlChannel) == false) {
                return -1L;
            }
        }
        else {
            if(m_ctrlSocket == null || !m_b_Connect_Ctrl)
                return -1L;
        }
        NetStream_H.MsgData_Tag msgdata = new NetStream_H.MsgData_Tag();
        msgdata.bAck = m_msg.bAck;
        msgdata.wMsgID = m_msg.cmd;
        msgdata.wLength = m_msg.param_len;
        byte[] b = new byte[m_MsgHeadlen + msgdata.wLength];
        try {
            System.arraycopy(Converter.Bool2ByteLH(msgdata.bAck), 0, b, 0, m_MsgHeadAck_len);
            System.arraycopy(Converter.Short2ByteLH(msgdata.wMsgID), 0, b, m_MsgHeadAck_len, m_MsgHeadID_len);
            System.arraycopy(Converter.Int2ByteLH(msgdata.wLength), 0, b, (m_MsgHeadAck_len+m_MsgHeadID_len), m_MsgHeadLen_len);

            // A zero-length message sends just the header, for example a 7-byte frame.
            if (m_msg.param_len > 0)
                System.arraycopy(m_msg.param, 0, b, m_MsgHeadlen, m_msg.param_len);

            if (m_bUseTuTk) {
                if (TuTkWriteData(b, true) < 0)
                    return -1L;
            }
            else {
                OutputStream os = m_ctrlSocket.getOutputStream();
                os.write(b);
                os.flush();
            }

        } catch (IOException e) {
            Log.w("NetStream", "SmallMsg exception>" + e.getMessage() + e.getStackTrace() + " ip=" + m_ip_address);
            return -1L;
        }

        return 1L;
    }

    /**
     * Same exact-length header and payload reads as the Message_Tag overload, into the small
     * message type.
     */
    @Override
    public long Recv_Msg(NetStream_H.Message_Small_Tag recvMsg) {

        if (m_bUseTuTk) {
            if(TuTkIsSessionIDValid(m_TuTkSessionID) == false || TuTkIsChannelIDValid(m_TuTkCtrlChannel) == false) {
                return -1L;
            }
        }
        else {
            if(m_ctrlSocket == null || !m_b_Connect_Ctrl){
                return -1L;
            }
        }
        m_recvMsgHead.init();

        try {
            if(m_bUseTuTk) {
                int len = _read(m_TuTkCtrlChannel, m_recvMsgHead.byData, m_MsgHeadlen, true);
                if (len != m_MsgHeadlen) {
                    return -1L;
                }

                m_recvMsgHead.bAck = Converter.byteArray2Boolean(m_recvMsgHead.byData, 0);
                m_recvMsgHead.wMsgID = Converter.byteArray2Short(m_recvMsgHead.byData, 1);
                m_recvMsgHead.wLength = Converter.byteArray2Int(m_recvMsgHead.byData, 3);
                recvMsg.cmd = m_recvMsgHead.wMsgID;

                if (_read(m_TuTkCtrlChannel, recvMsg.param, m_recvMsgHead.wLength, true) != m_recvMsgHead.wLength ){
                    recvMsg.param_len = 0;
                    return -1L;
                }
                else{
                    recvMsg.param_len = m_recvMsgHead.wLength;
                }

                if(m_recvMsgHead.wMsgID != 0x007C){
                    Log.i("NetStream", "RecvSmallMsg ACK = " + m_recvMsgHead.bAck + ", ID = " + m_recvMsgHead.wMsgID + ", Length =" + m_recvMsgHead.wLength);
                }
            }
            else {
                if(_read(m_ctrlSocket, m_recvMsgHead.byData, m_MsgHeadlen) != m_MsgHeadlen) {
                    return -1L;
                }

                m_recvMsgHead.bAck = Converter.byteArray2Boolean(m_recvMsgHead.byData, 0);
                m_recvMsgHead.wMsgID = Converter.byteArray2Short(m_recvMsgHead.byData, 1);
                m_recvMsgHead.wLength = Converter.byteArray2Int(m_recvMsgHead.byData, 3);
                recvMsg.cmd = m_recvMsgHead.wMsgID;

                if (_read(m_ctrlSocket, recvMsg.param, m_recvMsgHead.wLength) != m_recvMsgHead.wLength ){
                    recvMsg.param_len = 0;
                    return -1L;
                }
                else{
                    recvMsg.param_len = m_recvMsgHead.wLength;
                }

                if(m_recvMsgHead.wMsgID != 0x007C){
                    Log.i("NetStream", "RecvSmallMsg ACK = " + m_recvMsgHead.bAck + ", ID = " + m_recvMsgHead.wMsgID + ", Length =" + m_recvMsgHead.wLength);
                }
            }
        } catch (Exception e) {
            Log.i("NetStream", "Recv_Msg SmallMsg ERROR>" + e.getMessage() + e.getStackTrace());
            return -1L;
        }

        return 1L;
    }

    /**
     * Returns 1 when control data is waiting, -2 on timeout, and -1 when the channel or socket is
     * closed or an error occurs. Both encryption branches make the same call, because
     * WaitingForData picks its own method from m_isEncryptConn.
     */
    public long Is_Ready_To_Recv(long timeout_ms)
    {
        long ret = 0;

        if (m_bUseTuTk) {
            if (TuTkIsSessionIDValid(m_TuTkSessionID) == false || TuTkIsChannelIDValid(m_TuTkCtrlChannel) == false)
                return -1L;
            ret = WaitingForData(m_TuTkCtrlChannel,timeout_ms);
        }
        else {
            if(m_isEncryptConn){
                if(m_ctrlSocket == null)
                    return -1L;
                if(m_ctrlSocket.isClosed() == true || m_ctrlSocket.isConnected() == false) {
                    return -1L;
                } else{
                    ret = WaitingForData(m_ctrlSocket, timeout_ms, true);
                }
            }else{
                if(m_ctrlSocket == null)
                    return -1L;
                if(m_ctrlSocket.isClosed() == true || m_ctrlSocket.isConnected() == false) {
                    return -1L;
                } else{
                    ret = WaitingForData(m_ctrlSocket, timeout_ms, true);
                }
            }

        }

        return ret;
    }

    /**
     * Polls the RDT receive queue every 50 ms until bytes arrive (returns 1) or timeout_ms passes.
     * A failed status check also returns -2, and an exception returns -1. Example: a 500 ms
     * timeout allows about 10 checks.
     */
    long WaitingForData(int nRDT_ID, long timeout_ms) {

        long startTime = System.currentTimeMillis();
        long endtime=startTime+timeout_ms;
        int status = -1;
        try
        {
            do {

                // Any id other than the control channel is treated as the data channel, and its
                // status goes into m_data_status.
                if(nRDT_ID == m_TuTkCtrlChannel){

                    TUTK_CHECK_STATUS_LOCK.lock();
                    status = RDTAPIs.RDT_Status_Check(nRDT_ID, m_ctrl_status);
                    if(status < 0) {
                        Log.e(TAG, "WaitingForData RDT_Status_Check() failed! channel = "+nRDT_ID+", ret="+ status);
                        TUTK_CHECK_STATUS_LOCK.unlock();
                        return -2;
                    }
                    int nLen = m_ctrl_status.BufSizeInRecvQueue;
                    TUTK_CHECK_STATUS_LOCK.unlock();

                    if(nLen > 0){
                        return 1;
                    }
                }
                else{

                    TUTK_CHECK_STATUS_LOCK.lock();
                    status = RDTAPIs.RDT_Status_Check(nRDT_ID, m_data_status);
                    if(status < 0) {
                        Log.e(TAG, "WaitingForData RDT_Status_Check() failed! channel = "+nRDT_ID+", ret="+ status);
                        TUTK_CHECK_STATUS_LOCK.unlock();
                        return -2;
                    }
                    int nLen = m_data_status.BufSizeInRecvQueue;
                    TUTK_CHECK_STATUS_LOCK.unlock();

                    if(nLen > 0){
                        return 1;
                    }
                }

                sleep(50);

                long current_time = System.currentTimeMillis();

                // A clock that has moved backwards counts as a timeout, so the loop cannot run on
                // without end.
                if(current_time < startTime|| current_time >= endtime)
                    return -2;

            }while(true);
        }
        catch (Exception e)
        {
           Log.i("WaitingForData", "Exception - " + e.getMessage() + e.getStackTrace() + " ip=" + m_strTuTkUID);
           return -1;//SOCKET_ERROR
        }
    }

    /**
     * Returns 1 when data can be read, -2 on timeout and -1 on error. For a TLS control socket it
     * peeks one byte through the shared buffered stream. For a TLS data socket it returns 1 at
     * once, leaving read_data to block on the socket's 15 s read timeout. Plain sockets poll
     * available() every 50 ms.
     */
    long WaitingForData(Socket input_socket, long timeout_ms, boolean isCtrlConn) {

        long timeoutCount = 0;
        try
        {
            if(m_isEncryptConn){
                if (isCtrlConn) {
                    if (sslCtrlInputStream == null) {
                        sslCtrlInputStream = new BufferedInputStream(input_socket.getInputStream());
                    }
                    InputStream in = sslCtrlInputStream;

                    // peek one byte and put it back for the next read, waiting no longer than timeout_ms
                    int soTimeout = input_socket.getSoTimeout();
                    // The blocking read below waits at most timeout_ms, and a timeout becomes -2
                    // through the SocketTimeoutException catch. A timeout_ms of 0 means an
                    // unbounded wait under Java's SO_TIMEOUT rules.
                    input_socket.setSoTimeout((int) timeout_ms);
                    try {
                        while (true) {
                            // mark(1) followed by reset after the read puts the peeked byte back,
                            // so the next _read still sees the whole header.
                            in.mark(1);
                            // A -1 read (end of stream) does not break. The loop sleeps in 50 ms
                            // steps until timeoutCount reaches timeout_ms and returns -2.
                            if (in.read() >= 0) {
                                break;
                            }
                            sleep(50);
                            timeoutCount+=50;
                            if (timeoutCount >= timeout_ms) {
                                return -2;
                            }
                        }
                    } finally {
                        // The socket's original read timeout is restored whatever the outcome.
                        input_socket.setSoTimeout(soTimeout);
                    }
                    in.reset();
                    return 1;
                }else{
                    return 1;
                }
            }else{
                InputStream in = input_socket.getInputStream();
                // Example: a 300 ms timeout gives six 50 ms polls before -2.
                while (in.available()==0) {
                    sleep(50);
                    timeoutCount+=50;
                    if (timeoutCount >= timeout_ms) {
                        return -2;
                    }
                }

                return 1;
            }
        }
        catch (SocketTimeoutException e)
        {
            Log.i("WaitingForData", "Exception - " + e.getMessage() + " ip=" +m_ip_address);
            return -2;//SOCKET_TIMEOUT
        }
        catch (Exception e)
        {
           Log.i("WaitingForData", "Exception - " + e.getMessage() + e.getStackTrace() + " ip=" +m_ip_address);
           return -1;//SOCKET_ERROR
        }
    }

    /**
     * Sends the first MsgLen bytes of buffer on the data channel or data socket. It returns 1 on
     * success and -1 when the channel or socket is not usable or the write fails.
     */
    public int Send_Data(byte[] buffer, int MsgLen) {
        if (m_bUseTuTk) {
            if(TuTkIsSessionIDValid(m_TuTkSessionID) == false || TuTkIsChannelIDValid(m_TuTkDataChannel) == false) {
                return -1;
            }
            try {
                // The buffer is cut to MsgLen because TuTkWriteData always sends the whole array
                // it is given.
                if (TuTkWriteData(Arrays.copyOf(buffer, MsgLen), false) < 0)
                    return -1;
            } catch (Exception e) {
                Log.i("NetStream", "TuTkWriteData >" + e.getMessage() + e.getStackTrace());
                return -1;
            }

            return 1;
        }
        else {
            if(m_dataSocket == null) {
                return -1;
            }
            if(m_dataSocket.isClosed() == true || m_dataSocket.isConnected() == false) {
                return -1;
            }

            try {
                OutputStream os = m_dataSocket.getOutputStream();
                os.write(buffer, 0, MsgLen);
                os.flush();
            } catch (Exception e) {
                Log.i("NetStream", "dataSocket Send_Data exception>" + e.getMessage() + e.getStackTrace());
                return -1;
            }
        }

        return 1;
    }

    /**
     * Any non-negative id counts as valid. Callers store negative IOTC and RDT results directly,
     * so failures read as invalid.
     */
    public boolean TuTkIsChannelIDValid(int nChannelID) {
        return nChannelID >= 0;
    }

    public boolean TuTkIsSessionIDValid(int nSessionID) {
        return nSessionID >= 0;
    }

    /**
     * Copies MsgLen bytes into buffer from start. It serves bytes left in m_Buffer first, then
     * refills m_Buffer from the data channel and repeats. It returns the count copied, which can
     * be short if a refill comes back empty. It returns -2 after 31 empty 500 ms waits (about 15.5
     * s) and -1 after 100 read errors or an exception.
     */
    public int TuTkReadData(byte[] buffer, int start, int MsgLen) {
        int copied_len = 0, i = 0;
        int err = 0;

        if (TuTkIsSessionIDValid(m_TuTkSessionID) == false || TuTkIsChannelIDValid(m_TuTkDataChannel) == false) {
            return -1;
        }

        try {
            while (true) {
                 while (m_b_remains > 0) {
                     // Example: with 30 bytes left and MsgLen 100, the 30 bytes are copied and
                     // MsgLen drops to 70. A refill of 70 then finishes the call with 100.
                     if (MsgLen <= m_b_remains) {
                         System.arraycopy(m_Buffer, m_b_index, buffer, start + copied_len, MsgLen); // remains part is enough for the msg.
                         m_b_index = m_b_index + MsgLen; // remains part index for next time.
                         m_b_remains = m_b_remains - MsgLen; // remains part byte number
                         return copied_len + MsgLen;
                     } else {
                         System.arraycopy(m_Buffer, m_b_index, buffer, start + copied_len, m_b_remains); // remains part below msg need to read again.
                         copied_len = copied_len + m_b_remains;
                         MsgLen = MsgLen - m_b_remains;
                         m_b_remains = 0;
                         m_b_index = 0;
                     }
                 }
                 i = 0;
                 err = 0;
                 while (true) {
                    // When m_b_Connect_Data is false, the wait is skipped and i climbs without
                    // delay, so the call returns -2 almost at once.
                    if (m_b_Connect_Data && WaitingForData(m_TuTkDataChannel, 500) == 1) {
                        int nLength = BUFSIZE;
                        if (MsgLen <= BUFSIZE)
                            nLength = MsgLen;
                        // The refill asks for at most the bytes still wanted, so no surplus is
                        // normally left in m_Buffer on this transport. A short read after _read's
                        // idle budget is still kept as the new remainder.
                        int n_ret_len = _read(m_TuTkDataChannel, m_Buffer, nLength, false);
                        if (n_ret_len == 0) {
                            return copied_len;
                        }
                        // Read errors sleep 500 ms and retry up to 100 times. These retries do not
                        // count toward the 30-wait timeout.
                        if (n_ret_len < 0) {
                            Log.i("label_retry", "SOCKET_ERROR ip=" + m_ip_address);
                            if (err < 100) {
                                err++;
                                sleep(500);
                                continue;
                            }
                            return -1; //API_SOCKET_ERROR
                        }
                        // The refilled bytes become the remainder, and the outer loop copies them
                        // on its next pass.
                        m_b_remains = n_ret_len;
                        m_b_index = 0;
                        break;
                    }

                    i++;
                    if (i > 30 ) {
                        Log.i("NetStream", "m_ip_address=" + m_ip_address + " ++err>30");
                        return -2; //API_SOCKET_TIMEOUT
                    }
                }
            }
        }catch (Exception e){
            Log.i("label_again", "read_data ERROR=" + e.getMessage() + e.getStackTrace());

            return -1; //API_SOCKET_ERROR
        }
    }
    /**
     * Dispatches to TuTkReadData in TUTK mode. Otherwise it serves the same remainder-then-refill
     * loop from the data socket, returning -1 when the socket is missing, closed or unconnected.
     */
    public int read_data(byte[] buffer, int start, int MsgLen) {

        if (m_bUseTuTk) {
            return TuTkReadData(buffer, start, MsgLen);
        }
        else {
            if(m_dataSocket == null)
                return -1; //API_SOCKET_ERROR
            if(m_dataSocket.isClosed() == true || m_dataSocket.isConnected() == false) {
                return -1;
            }

            try {

                InputStream in = m_dataSocket.getInputStream();

                int copied_len = 0, i = 0;
                int err = 0;
                while (true) {
                     // The remainder is shared with the TUTK path and cleared on disconnect, so a
                     // transport switch without a disconnect could serve old bytes.
                     while (m_b_remains > 0) {
                         if (MsgLen <= m_b_remains) {
                             System.arraycopy(m_Buffer, m_b_index, buffer, start + copied_len, MsgLen); // remains part is enough for the msg.
                             m_b_index = m_b_index + MsgLen; // remains part index for next time.
                             m_b_remains = m_b_remains - MsgLen; // remains part byte number
                             return copied_len + MsgLen;
                         } else {
                             System.arraycopy(m_Buffer, m_b_index, buffer, start + copied_len, m_b_remains); // remains part below msg need to read again.
                             copied_len = copied_len + m_b_remains;
                             MsgLen = MsgLen - m_b_remains;
                             m_b_remains = 0;
                             m_b_index = 0;
                         }
                     }
                     i = 0;
                     err = 0;
                     while (true) {
                         // Waits up to 300 ms per round. 31 empty rounds (about 9.3 s) return -2.
                         if (m_b_Connect_Data && WaitingForData(m_dataSocket, 300, false)==1) {
                             // A socket refill takes up to BUFSIZE bytes whatever MsgLen is. The
                             // surplus stays in m_Buffer for the next call: for example, asking
                             // for 10 when 25 arrive leaves 15 bytes at index 10.
                             int len = in.read(m_Buffer, 0, BUFSIZE);
                             if (len == 0) return copied_len;
                             // End of stream is retried up to 100 times, 30 ms apart, before
                             // returning -1.
                             if (len == -1) {
                                 Log.i("label_retry", "SOCKET_ERROR ip=" + m_ip_address);
                                 if (err < 100) {
                                     err++;
                                     sleep(30);
                                     continue;
                                 }
                                 return -1; //API_SOCKET_ERROR
                             }
                             m_b_remains = len;
                             m_b_index = 0;
                             break;
                         }
                         i++;
                         if (i > 30 ) {
                             Log.i("NetStream", "m_ip_address=" + m_ip_address + " ++err>30");
                             return -2; //API_SOCKET_TIMEOUT
                         }
                     }
                }
            } catch (Exception e) {
                Log.i("label_again", "read_data ERROR=" + e.getMessage() + e.getStackTrace());

                return -1; //API_SOCKET_ERROR
            }
        }
    }

    @Override
    public boolean Is_Connect_Ctrl() {
        return m_b_Connect_Ctrl;
    }

    @Override
    public boolean Is_Connect_Data() {
        return m_b_Connect_Data;
    }

    /**
     * Clears the shared loop flag, so a connect loop running in another thread ends after its
     * current round.
     */
    public void StopRetry()
    {
        m_connect_retry = false;
    }

    /**
     * A preset of 5 or 6 makes the next connect call bind the local port from the start.
     */
    public void setConnectResult(int mode)
    {
        m_p2p_connect_result = mode;
    }

    public int getConnectResult()
    {
        return m_p2p_connect_result;
    }

    /**
     * 0 turns peer-to-peer handling off for later connects. 2 limits follow-up tries, and 3 or 4
     * bind and wait for the remote side.
     */
    @Override
    public void setNatMapping(int mode)
    {
        m_nat_mapping = mode;
    }

    /**
     * Each runnable stores its send's result before it sets m_is_send_done. The polling caller
     * therefore reads m_sm_result only after the result is in place.
     */
    private Runnable SendMsgThread = new Runnable() {
        public void run() {

            m_sm_result = __Send_Msg(m_msg);
            m_is_send_done = true;
        }

    };
    private Runnable SendMsgSmallThread = new Runnable() {
        public void run() {

            m_sm_result = __Send_Msg(m_msg_small);
            m_is_send_done = true;
        }

    };
    private Runnable SendServerMsgThread = new Runnable() {
        public void run() {

            m_sm_result = __Send_Server_Msg(m_server_msg, m_current_magic_no, m_current_child_device);
            m_is_send_done = true;
        }

    };
    private Runnable SendServerMsgSmallThread = new Runnable() {
        public void run() {

            m_sm_result = __Send_Server_Msg(m_server_msg_small, m_current_magic_no, m_current_child_device);
            m_is_send_done = true;
        }

    };
}
