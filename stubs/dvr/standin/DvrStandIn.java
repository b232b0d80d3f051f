/*
 * Stand-in for a DVR, so that the app's connections (NetStream) can be tried on this machine.
 * It listens on loopback: control port P and data port P+1, with TLS if asked (a self-signed key
 * for the name localhost, made once a process by the JDK's keytool: a client trusts it by taking
 * keyStore() as its trust store, type PKCS12, password standin). The control port answers every
 * message (7-byte head: ack, id, length; then params) with ack set, the same id and the same
 * params; the data port echoes what it receives. A connection that closes without sending
 * anything is a P2P hole punch: the stand-in connects back to that connection's address and port,
 * as the device does.
 *
 * Start: java stubs/dvr/standin/DvrStandIn.java PORT [tls]
 */
package standin;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DvrStandIn implements Closeable {
    private static final int HEAD_LEN = 7;
    private final boolean m_tls;
    private final List<Closeable> m_open = new ArrayList<>();
    private boolean m_closed;

    public DvrStandIn(int port, boolean tls) throws Exception {
        m_tls = tls;
        ServerSocketFactory factory = tls ? tlsContext().getServerSocketFactory() : ServerSocketFactory.getDefault();
        try {
            listen(factory.createServerSocket(port, 50, InetAddress.getLoopbackAddress()), true);
            listen(factory.createServerSocket(port + 1, 50, InetAddress.getLoopbackAddress()), false);
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        boolean tls = args.length > 1 && args[1].equals("tls");
        new DvrStandIn(port, tls);
        System.out.println("DVR stand-in on 127.0.0.1: control port " + port + ", data port " + (port + 1)
                + (tls ? ", TLS, key store " + keyStore() : ""));
    }

    private synchronized void keep(Closeable c) throws IOException {
        if (m_closed) {
            c.close();
        } else {
            m_open.add(c);
        }
    }

    private void listen(ServerSocket server, boolean ctrl) throws IOException {
        keep(server);
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    keep(socket);
                    new Thread(() -> serve(socket, ctrl, true)).start();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
    }

    private void serve(Socket socket, boolean ctrl, boolean connectBackOnPunch) {
        try (socket) {
            PushbackInputStream in = new PushbackInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int first = in.read();
            if (first < 0) {
                // With TLS on, a connection that closes without sending anything gets no
                // connect-back here, so the hole punch the header gives to the device is imitated
                // only in plain mode.
                if (connectBackOnPunch && !m_tls) {
                    Socket back = new Socket(socket.getInetAddress(), socket.getPort());
                    keep(back);
                    serve(back, ctrl, false);
                }
                return;
            }
            in.unread(first);
            if (!ctrl) {
                in.transferTo(out);
                return;
            }
            while (true) {
                byte[] head = new byte[HEAD_LEN];
                if (!readFully(in, head, 0, HEAD_LEN)) {
                    return;
                }
                int len = (head[3] & 0xFF) | (head[4] & 0xFF) << 8 | (head[5] & 0xFF) << 16 | (head[6] & 0xFF) << 24;
                byte[] answer = new byte[HEAD_LEN + len];
                if (!readFully(in, answer, HEAD_LEN, len)) {
                    return;
                }
                System.arraycopy(head, 0, answer, 0, HEAD_LEN);
                answer[0] = 1;
                out.write(answer);
                out.flush();
            }
        } catch (IOException e) {
            // the app went away
        }
    }

    private static boolean readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                return false;
            }
            off += n;
            len -= n;
        }
        return true;
    }

    private static final char[] PASS = "standin".toCharArray();
    private static File s_store;

    public static synchronized File keyStore() throws Exception {
        if (s_store == null) {
            File store = File.createTempFile("dvr-standin", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "dvr", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASS))
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            s_store = store;
        }
        return s_store;
    }

    private static SSLContext tlsContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore())) {
            keyStore.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASS);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public synchronized void close() {
        m_closed = true;
        for (Closeable c : m_open) {
            try {
                c.close();
            } catch (IOException e) {
                // closed either way
            }
        }
        m_open.clear();
    }
}
