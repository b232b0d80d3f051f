/*
 * Stand-in for the TUTK P2P SDK (com.tutk.IOTC): sessions. A device's UID is looked up in the
 * system property tutk.device.UID as host:port; a session is that address, and RDTAPIs opens its
 * channels over TCP.
 */
package com.tutk.IOTC;

import java.net.InetSocketAddress;
import java.util.ArrayList;

public class IOTCAPIs {
    /* the session ID is the index; null once closed */
    private static final ArrayList<InetSocketAddress> s_sessions = new ArrayList<>();

    public static int IOTC_Initialize2(int udpPort) {
        // Nothing is set up and udpPort is ignored, so this always reports success, while the
        // SDK's call starts its networking.
        return 0;
    }

    /**
     * This is ignored here, while the SDK writes its log to this path.
     */
    public static void IOTC_Set_Log_Path(String path, int maxSize) {
    }

    public static synchronized int IOTC_Connect_ByUID(String uid) {
        String device = System.getProperty("tutk.device." + uid);
        if (device == null || device.lastIndexOf(':') < 0) {
            return -1;
        }
        int colon = device.lastIndexOf(':');
        s_sessions.add(new InetSocketAddress(device.substring(0, colon),
                Integer.parseInt(device.substring(colon + 1))));
        return s_sessions.size() - 1;
    }

    static synchronized InetSocketAddress getDevice(int sid) {
        return sid >= 0 && sid < s_sessions.size() ? s_sessions.get(sid) : null;
    }

    public static synchronized void IOTC_Session_Close(int sid) {
        if (getDevice(sid) != null) {
            s_sessions.set(sid, null);
            RDTAPIs.destroySession(sid);
        }
    }

    public static void IOTC_Connect_Stop_BySID(int sid) {
        IOTC_Session_Close(sid);
    }

    public static synchronized void IOTC_DeInitialize() {
        for (int sid = 0; sid < s_sessions.size(); sid++) {
            IOTC_Session_Close(sid);
        }
    }
}
