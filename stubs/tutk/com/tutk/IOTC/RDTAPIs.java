/*
 * Stand-in for the TUTK P2P SDK (com.tutk.IOTC): RDT channels. Channel n of a session is a TCP
 * connection to the session's port + n. Failures return negative numbers.
 */
package com.tutk.IOTC;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class RDTAPIs {
    private static final int RDT_ER_FAIL = -1;
    private static final int RDT_ER_TIMEOUT = -2;

    /* the RDT ID is the index; null once destroyed */
    private static final ArrayList<Socket> s_channels = new ArrayList<>();
    private static final ArrayList<Integer> s_channel_sessions = new ArrayList<>();

    public static int RDT_Initialize() {
        return 0;
    }

    /**
     * This is ignored here, while the SDK logs to this path.
     */
    public static void RDT_Set_Log_Path(String path, int maxSize) {
    }

    /**
     * The timeout goes to Socket.connect in milliseconds, where 0 waits without limit, and the
     * channel is added to the session's port. The SDK instead builds the channel on that IOTC
     * channel of the session.
     */
    public static int RDT_Create(int sid, int timeout, int channel) {
        InetSocketAddress device = IOTCAPIs.getDevice(sid);
        if (device == null) {
            return RDT_ER_FAIL;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(device.getAddress(), device.getPort() + channel), timeout);
        } catch (IOException e) {
            return RDT_ER_FAIL;
        }
        synchronized (RDTAPIs.class) {
            s_channels.add(socket);
            s_channel_sessions.add(sid);
            return s_channels.size() - 1;
        }
    }

    private static synchronized Socket getChannel(int rdtId) throws IOException {
        Socket socket = rdtId >= 0 && rdtId < s_channels.size() ? s_channels.get(rdtId) : null;
        if (socket == null) {
            throw new IOException("no RDT channel " + rdtId);
        }
        return socket;
    }

    public static int RDT_Write(int rdtId, byte[] buf, int len) {
        try {
            Socket socket = getChannel(rdtId);
            socket.getOutputStream().write(buf, 0, len);
            return len;
        } catch (IOException e) {
            return RDT_ER_FAIL;
        }
    }

    public static int RDT_Flush(int rdtId) {
        try {
            Socket socket = getChannel(rdtId);
            socket.getOutputStream().flush();
            return 0;
        } catch (IOException e) {
            return RDT_ER_FAIL;
        }
    }

    public static int RDT_Read(int rdtId, byte[] buf, int len, int timeout) {
        try {
            Socket socket = getChannel(rdtId);
            socket.setSoTimeout(timeout);
            int read = socket.getInputStream().read(buf, 0, len);
            return read < 0 ? RDT_ER_FAIL : read;
        } catch (SocketTimeoutException e) {
            return RDT_ER_TIMEOUT;
        } catch (IOException e) {
            return RDT_ER_FAIL;
        }
    }

    public static int RDT_Status_Check(int rdtId, St_RDT_Status status) {
        try {
            Socket socket = getChannel(rdtId);
            status.BufSizeInRecvQueue = socket.getInputStream().available();
            return 0;
        } catch (IOException e) {
            return RDT_ER_FAIL;
        }
    }

    public static synchronized int RDT_Destroy(int rdtId) {
        try {
            getChannel(rdtId).close();
        } catch (IOException e) {
            return RDT_ER_FAIL;
        }
        s_channels.set(rdtId, null);
        return 0;
    }

    static synchronized void destroySession(int sid) {
        for (int rdtId = 0; rdtId < s_channels.size(); rdtId++) {
            if (s_channel_sessions.get(rdtId) == sid) {
                RDT_Destroy(rdtId);
            }
        }
    }

    public static void RDT_DeInitialize() {
        IOTCAPIs.IOTC_DeInitialize();
    }
}
