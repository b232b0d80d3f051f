/*
 * Keeps one StunClientP2P for each local port for the life of the process and starts the requested
 * listener on it.
 */
package jalronia.tw.com.deeplet;

import java.util.HashMap;

/**
 * The P2P clients by the app's local port, each made on first ask.
 */
class StunClientP2PList {
    private static final HashMap<Integer, StunClientP2P> s_clients = new HashMap<>();

    /* ローカルポートのクライアント: その種類の待ち受けを始めて返す、待ち受けられなければ null */
    static synchronized StunClientP2P getStunClient(NetStream_H.ConnectType type, int localPort) {
        StunClientP2P client = s_clients.get(localPort);
        if (client == null) {
            client = new StunClientP2P(localPort);
            s_clients.put(localPort, client);
        }
        // A failed listen returns null but leaves the client in the map, so the next call for that
        // port tries the listen again on the same client.
        return client.startListen(type) ? client : null;
    }
}
