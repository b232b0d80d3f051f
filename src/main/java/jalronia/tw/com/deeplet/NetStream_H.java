/*
 * Declares the contract for a device network stream with separate control and data connections,
 * plus the message holders and tuning constants its implementations share, including peer-to-peer
 * retry and timeout settings. Connect and disconnect work on the control port, Recv_Msg and
 * Send_Msg move one message in or out through a caller-owned holder, and OpenConnectSocket opens a
 * socket for the given ConnectType. Because interface fields are static, each lock here is a
 * single process-wide object shared by every implementation.
 */
package jalronia.tw.com.deeplet;

import androidx.annotation.NonNull;

import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

interface NetStream_H {
    enum ConnectType {
        CTRL,
        DATA,
    }

    int TUTK_INVALID_ID = -1;
    int TUTK_DATA_CHANNEL = 1;
    int TUTK_CONTROL_CHANNEL = 0;
    /**
     * 20 seconds, in milliseconds.
     */
    int TUTK_TIMEOUT = (1000 * 20);

    String TUTK_LICENSE_KEY_STRING = "YOUR_TUTK_LICENSE_KEY";
    int TUTK_UDP_PORT = 0;

    /* TCPデータ送受マルチタスク同時送受対策(排他処理) */
    ReentrantLock TUTK_CHECK_STATUS_LOCK = new ReentrantLock();
    /**
     * Each connection has separate read and write locks, so one thread can send while another
     * receives on the same socket.
     */
    ReentrantLock DATA_SOCKET_READ_LOCK = new ReentrantLock();
    ReentrantLock DATA_SOCKET_WRITE_LOCK = new ReentrantLock();
    ReentrantLock CTRL_SOCKET_READ_LOCK = new ReentrantLock();
    ReentrantLock CTRL_SOCKET_WRITE_LOCK = new ReentrantLock();

    /* 受信バッファ */
    int MAXSIZE_RECVBUF = (1024 * 32);

    int BUFSIZE = (1024 * 32);
    int CONNECT_RETRY_COUNT = 60;
    int CONNECT_TIMEOUT = 1000;
    int P2P_CONNECT_RETRY_COUNT = 2;
    int P2P_WAIT_LISTEN_COUNT = 15;
    int P2P_CONNECT_TIMEOUT = (1000 * 3);

    long ConnectCtrlPort(String ip_address, int ctrl_port, int local_ctrl_port, boolean isEncryptConn);

    long DisconnectCtrlPort();

    boolean Is_Connect_Ctrl();

    boolean Is_Connect_Data();

    long Recv_Msg(@NonNull Message_Tag recv_msg);

    long Recv_Msg(@NonNull Message_Small_Tag recv_msg);

    long Send_Msg(@NonNull Message_Tag send_msg);

    long Send_Msg(@NonNull Message_Small_Tag send_msg);

    Socket OpenConnectSocket(@NonNull NetStream_H.ConnectType type, boolean needToBindLocalPort, int connect_timeout);

    void setNatMapping(int mode);

    /* 制御メッセージ: ヘッダ(ACK, ID, 長さ)とパラメータ */
    class Message_Tag {
        boolean bAck;
        short cmd;
        /**
         * Every instance allocates 32768 bytes up front, whatever the message size.
         */
        byte[] param = new byte[MAXSIZE_RECVBUF];
        int param_len;
    }

    /* 小さい制御メッセージ: 中継の92バイトの前置きも入る */
    class Message_Small_Tag {
        boolean bAck;
        short cmd;
        byte[] param = new byte[1024];
        int param_len;
    }

    class MsgData_Tag {
        boolean bAck;
        short wMsgID;
        int wLength;
    }

    /* 受信したメッセージヘッダ: byData の 0 に ACK, 1 に ID, 3 に長さ */
    class MsgHead_Tag {
        boolean bAck;
        short wMsgID;
        int wLength;
        /**
         * Seven bytes: the ACK flag at 0, a two-byte ID at 1 and 2, and a four-byte length at 3 to
         * 6.
         */
        byte[] byData = new byte[7];

        /**
         * Resets every field so one instance can be reused for the next header.
         */
        void init() {
            bAck = false;
            wMsgID = 0;
            wLength = 0;
            Arrays.fill(byData, (byte) 0);
        }
    }
}
