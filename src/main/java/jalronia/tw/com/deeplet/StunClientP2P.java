/*
 * Handles the app side of a P2P connection on one local port. startListen opens a listener for
 * each connection type on that port. getHolePunchSocket gives a bound, unconnected socket on the
 * same port for the outgoing attempt. The DVR's incoming connection is taken later from the
 * ListenThread. Each listener accepts at most one connection, lives for LISTEN_TIME from its
 * start, and closes any socket not taken by then.
 */
package jalronia.tw.com.deeplet;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;

/**
 * The P2P path on one local port of the app: the app punches from that port towards the DVR, and
 * the DVR connects back to it. Both the listener and the punch socket take SO_REUSEPORT, so that
 * they share the port.
 */
class StunClientP2P {
    private static final String TAG = "StunClientP2P";
    /* 待ち受けの時間制限 */
    private static final int LISTEN_TIME = NetStream_H.P2P_WAIT_LISTEN_COUNT * 1000;
    private final int m_local_port;
    /**
     * Indexed by ConnectType.ordinal(), one slot per type; a slot keeps its thread after the
     * thread ends.
     */
    private final ListenThread[] m_listeners = new ListenThread[NetStream_H.ConnectType.values().length];

    StunClientP2P(int localPort) {
        m_local_port = localPort;
    }

    private InetSocketAddress localAddress() {
        return new InetSocketAddress(ActivityCommonAction.getLocalIpAddress(), m_local_port);
    }

    /* 待ち受けを始める: まだ動いている待ち受けはそのまま使う */
    synchronized boolean startListen(NetStream_H.ConnectType type) {
        ListenThread listener = m_listeners[type.ordinal()];
        // A live listener is reused so that a second call does not bind another server; a finished
        // listener is replaced.
        if (listener != null && listener.isAlive()) {
            return true;
        }
        try {
            ServerSocket server = new ServerSocket();
            // The reuse options only take effect if they are set before bind.
            server.setReuseAddress(true);
            server.setOption(StandardSocketOptions.SO_REUSEPORT, true);
            server.bind(localAddress());
            listener = new ListenThread(server);
        } catch (IOException e) {
            Log.e(TAG, "listen on port " + m_local_port + " failed: " + e.getMessage());
            return false;
        }
        // Stored only after bind succeeds, so a failed call leaves the slot unchanged.
        m_listeners[type.ordinal()] = listener;
        listener.start();
        return true;
    }

    ListenThread getListenThread(NetStream_H.ConnectType type) {
        return m_listeners[type.ordinal()];
    }

    boolean IsRecvStunDVRSocket(NetStream_H.ConnectType type) {
        ListenThread listener = getListenThread(type);
        // Reports only whether a connection was accepted; the socket stays with the listener until
        // getClientSocket.
        return listener != null && listener.getRemoteSocketInfo();
    }

    /* 未接続で同じローカルポートに bind したソケット: ここから DVR へ接続して穴をあける */
    Socket getHolePunchSocket(NetStream_H.ConnectType type) {
        try {
            Socket socket = new Socket();
            socket.setReuseAddress(true);
            socket.setOption(StandardSocketOptions.SO_REUSEPORT, true);
            socket.bind(localAddress());
            return socket;
        } catch (IOException e) {
            Log.e(TAG, "punch socket on port " + m_local_port + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Takes the DVR's connection on the local port and keeps it until it is handed over or the
     * time limit passes; the thread ends then.
     */
    class ListenThread extends Thread {
        private final ServerSocket m_server;
        private Socket m_client;
        private boolean m_handed;

        ListenThread(ServerSocket server) {
            m_server = server;
        }

        @Override
        public void run() {
            // The end time counts from the start of the thread, so the time accept took shortens
            // the handover wait: were LISTEN_TIME 10000 and the DVR connected after 3000 ms, the
            // socket would wait about 7000 ms more.
            long end = System.currentTimeMillis() + LISTEN_TIME;
            try {
                m_server.setSoTimeout(LISTEN_TIME);
                Socket client = m_server.accept();
                synchronized (this) {
                    m_client = client;
                }
            } catch (IOException e) {
                Log.i(TAG, "no DVR connection on port " + m_local_port + ": " + e.getMessage());
            }
            try {
                // Closed after one accept, so a listener takes a single connection.
                m_server.close();
                while (!isHanded() && System.currentTimeMillis() < end) {
                    sleep(100);
                }
                synchronized (this) {
                    // Checked under the lock so that a socket being handed over at that same
                    // moment is not closed.
                    if (!m_handed && m_client != null) {
                        m_client.close();
                    }
                }
            } catch (IOException | InterruptedException e) {
                Log.i(TAG, "listener end: " + e.getMessage());
            }
        }

        private synchronized boolean isHanded() {
            return m_handed;
        }

        synchronized Socket getClientSocket() {
            // Marks the handover even when m_client is null, which ends the wait loop; from here
            // the caller owns the socket.
            m_handed = true;
            return m_client;
        }

        synchronized boolean getRemoteSocketInfo() {
            return m_client != null;
        }
    }
}
