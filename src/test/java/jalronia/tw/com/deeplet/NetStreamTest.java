/*
 * Exercises NetStream against a DvrStandIn on loopback. It covers message and data exchange over
 * plain and TLS connections, connection retries, server-relay wrapping, the P2P fallback where the
 * DVR connects back, and the TuTk session path. The DvrStandIn takes control connections on its
 * port and data connections on the next port up. tearDown closes the shared NetStream's
 * connections and the DVR after every test.
 */
package jalronia.tw.com.deeplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.tutk.IOTC.RDTAPIs;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetStreamTest {
    private static final String LOOPBACK = "127.0.0.1";
    private final NetStream net = new NetStream();
    private DvrStandIn dvr;
    private int port;

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is read and then released, so another
        // socket may take it before it is bound again.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void startDvr(boolean tls) throws Exception {
        if (tls) {
            // the app trusts the stand-in's certificate, which names localhost
            System.setProperty("javax.net.ssl.trustStore", DvrStandIn.keyStore().getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        }
        // Tries new ports until a DvrStandIn binds; the seventh BindException ends the test.
        for (int tries = 0; dvr == null; tries++) {
            port = freePort();
            try {
                dvr = new DvrStandIn(port, tls);
            } catch (BindException e) {
                if (tries > 5) throw e;
            }
        }
    }

    @After
    public void tearDown() {
        net.DisconnectCtrlPort();
        net.DisconnectDataPort();
        if (dvr != null) dvr.close();
    }

    private static NetStream_H.Message_Small_Tag small(int cmd, String text) {
        NetStream_H.Message_Small_Tag msg = new NetStream_H.Message_Small_Tag();
        msg.cmd = (short) cmd;
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, msg.param, 0, b.length);
        // param_len counts the ASCII bytes, so the text must fit in param.
        msg.param_len = b.length;
        return msg;
    }

    private static String text(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.US_ASCII);
    }

    /* runs the action on another thread after the delay */
    static void later(long delay, Runnable action) {
        // Runs on its own thread so the blocking call under test can go on meanwhile; an interrupt
        // during the delay drops the action.
        new Thread(() -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            action.run();
        }).start();
    }

    /* a call that may block, bounded so that a hang fails the test */
    private static long within(Callable<Long> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // A call still running after 10 s throws TimeoutException, and shutdownNow then
            // interrupts it.
            return executor.submit(call).get(10, TimeUnit.SECONDS);
        } finally {
            executor.shutdownNow();
        }
    }

    /* a small message and a full one go out and their answers come back */
    private void exchangeMessages() {
        assertEquals(1, net.Send_Msg(small(0x0102, "small")));
        // 1 means the DVR's echo is ready within 3000 ms.
        assertEquals(1, net.Is_Ready_To_Recv(3000));
        NetStream_H.Message_Small_Tag smallAnswer = new NetStream_H.Message_Small_Tag();
        assertEquals(1, net.Recv_Msg(smallAnswer));
        assertEquals(0x0102, smallAnswer.cmd);
        assertEquals("small", text(smallAnswer.param, 0, smallAnswer.param_len));

        NetStream_H.Message_Tag msg = new NetStream_H.Message_Tag();
        msg.cmd = 0x0304;
        msg.param_len = 20000;
        // A 20000-byte payload of 7s checks that a large message comes back whole.
        Arrays.fill(msg.param, 0, msg.param_len, (byte) 7);
        assertEquals(1, net.Send_Msg(msg));
        assertEquals(1, net.Is_Ready_To_Recv(3000));
        NetStream_H.Message_Tag answer = new NetStream_H.Message_Tag();
        assertEquals(1, net.Recv_Msg(answer));
        assertEquals(0x0304, answer.cmd);
        assertEquals(20000, answer.param_len);
        assertArrayEquals(Arrays.copyOf(msg.param, 20000), Arrays.copyOf(answer.param, 20000));
    }

    /* data sent comes back through read_data, also when one read splits the buffer */
    private void echoData() {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertEquals(1, net.Send_Data(data, data.length));
        byte[] got = new byte[100];
        // read_data fills from the given offset and returns the byte count; reading 30 and then 70
        // checks that the second read continues where the first stopped.
        assertEquals(30, net.read_data(got, 0, 30));
        assertEquals(70, net.read_data(got, 30, 70));
        assertArrayEquals(data, got);
    }

    @Test
    public void controlConnectionExchangesMessages() throws Exception {
        startDvr(false);
        // Called with local port 0 and TLS off.
        assertEquals(1, net.ConnectCtrlPort(LOOPBACK, port, 0, false));
        assertTrue(net.Is_Connect_Ctrl());
        exchangeMessages();
        net.DisconnectCtrlPort();
        assertFalse(net.Is_Connect_Ctrl());
        // After disconnecting, both sending and receiving return -1.
        assertEquals(-1, net.Send_Msg(small(1, "x")));
        assertEquals(-1, net.Recv_Msg(new NetStream_H.Message_Small_Tag()));
    }

    @Test
    public void refusedPortEndsInFailureOnceRetriesStop() throws Exception {
        int closed = freePort();
        // StopRetry after 500 ms ends the retries against the refused port, and the whole call
        // must return -1 within 5 s.
        later(500, net::StopRetry);
        long start = System.currentTimeMillis();
        assertEquals(-1, net.ConnectCtrlPort(LOOPBACK, closed, 0, false));
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertFalse(net.Is_Connect_Ctrl());
    }

    @Test
    public void dataConnectionEchoesDataAndServerData() throws Exception {
        startDvr(false);
        // The data connection goes to port + 1.
        assertEquals(1, net.ConnectDataPort(LOOPBACK, port + 1, 0));
        assertTrue(net.Is_Connect_Data());
        echoData();

        // The 33 bytes read back are four fixed bytes, then the ints 5 and 7 in little-endian
        // order, then the 5-byte payload at offset 28; bytes 12 to 27 are not checked.
        assertEquals(1, net.Send_Server_Data("video".getBytes(StandardCharsets.US_ASCII), 5, 7));
        byte[] got = new byte[33];
        assertEquals(33, net.read_data(got, 0, 33));
        assertArrayEquals(new byte[] {(byte) 0xFF, 0x56, 0x56, (byte) 0xFF}, Arrays.copyOf(got, 4));
        assertArrayEquals(new byte[] {5, 0, 0, 0, 7, 0, 0, 0}, Arrays.copyOfRange(got, 4, 12));
        assertEquals("video", text(got, 28, 5));

        net.DisconnectDataPort();
        assertFalse(net.Is_Connect_Data());
        assertEquals(-1, net.Send_Data(got, 1));
    }

    @Test
    public void tlsConnectionsCarryMessagesAndData() throws Exception {
        startDvr(true);
        NetStream byAddress = new NetStream();
        // The TCP connect succeeds and returns 1; the failure only shows on the first send.
        assertEquals(1, byAddress.ConnectCtrlPort(LOOPBACK, port, 0, true));
        // the certificate does not name 127.0.0.1, so the handshake fails
        assertEquals(-1, byAddress.Send_Msg(small(1, "x")));
        byAddress.DisconnectCtrlPort();

        assertEquals(1, net.ConnectCtrlPort("localhost", port, 0, true));
        exchangeMessages();
        // a second readiness check keeps what the first one buffered
        assertEquals(1, net.Send_Msg(small(0x0105, "again")));
        // Both checks report 1 for the same answer, which Recv_Msg then reads; within fails the
        // test rather than letting a blocked check hang it.
        assertEquals(1, within(() -> net.Is_Ready_To_Recv(3000)));
        assertEquals(1, within(() -> net.Is_Ready_To_Recv(3000)));
        NetStream_H.Message_Small_Tag answer = new NetStream_H.Message_Small_Tag();
        assertEquals(1, net.Recv_Msg(answer));
        assertEquals("again", text(answer.param, 0, answer.param_len));
        // With nothing more sent, a 300 ms wait returns -2.
        assertEquals(-2, within(() -> net.Is_Ready_To_Recv(300)));

        net.DisconnectCtrlPort();
        // A closed TLS connection is replaced on the same NetStream.
        assertEquals(1, net.ConnectCtrlPort("localhost", port, 0, true));
        exchangeMessages();
        assertEquals(1, net.ConnectDataPort("localhost", port + 1, 0));
        echoData();
    }

    @Test
    public void serverRelayWrapsBothMessageSizes() throws Exception {
        startDvr(false);
        assertEquals(1, net.ConnectCtrlPort(LOOPBACK, port, 0, false));
        char[] child = "CHILD-01".toCharArray();

        NetStream_H.Message_Small_Tag inner = small(0x33, "ping");
        inner.bAck = true;
        assertEquals(1, net.Send_Server_Msg(inner, 0x12345678, child));
        NetStream_H.Message_Tag answer = new NetStream_H.Message_Tag();
        assertEquals(1, net.Recv_Msg(answer));
        // The answer is the wrapper: command 29, the id little-endian at offset 0, the child name
        // at 4, the inner header at 85 and its params at 92, so 92 + 4 = 96 bytes.
        assertEquals(29, answer.cmd);
        assertEquals(96, answer.param_len);
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, Arrays.copyOf(answer.param, 4));
        assertEquals("CHILD-01", text(answer.param, 4, 8));
        // Inner header: bAck as 1, command 0x33 as a little-endian short, then param_len 4 as a
        // little-endian int.
        assertArrayEquals(new byte[] {1, 0x33, 0, 4, 0, 0, 0}, Arrays.copyOfRange(answer.param, 85, 92));
        assertEquals("ping", text(answer.param, 92, 4));

        NetStream_H.Message_Tag big = new NetStream_H.Message_Tag();
        big.cmd = 0x44;
        big.param_len = 3000;
        assertEquals(1, net.Send_Server_Msg(big, 1, child));
        assertEquals(1, net.Recv_Msg(answer));
        assertEquals(29, answer.cmd);
        // 3000 param bytes give 92 + 3000 = 3092, and the header now holds bAck 0 and the length
        // 3000 as B8 0B 00 00.
        assertEquals(3092, answer.param_len);
        assertArrayEquals(new byte[] {0, 0x44, 0, (byte) 0xB8, 0x0B, 0, 0}, Arrays.copyOfRange(answer.param, 85, 92));
    }

    @Test
    public void p2pFallsBackToTheDvrConnectingBack() throws Exception {
        int dvrPort = freePort();
        int ctrlLocal = freePort();
        int dataLocal = freePort();
        // With mapping 2 the connect passes through several result codes, which the sampler
        // records each time the value changes.
        net.setNatMapping(2);
        List<Integer> seen = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();
        // Spins without sleeping so that short-lived result values are not missed.
        Thread sampler = new Thread(() -> {
            while (!done.get()) {
                int result = net.getConnectResult();
                if (seen.isEmpty() || seen.get(seen.size() - 1) != result) seen.add(result);
            }
        });
        sampler.start();
        assertEquals(-1, net.ConnectCtrlPort(LOOPBACK, dvrPort, ctrlLocal, false));
        done.set(true);
        sampler.join();
        // With no DVR on dvrPort the attempt fails: result 1 comes before 3, and after 3 only 5
        // follows.
        assertEquals(List.of(3, 5), seen.subList(seen.indexOf(3), seen.size()));
        assertTrue(seen.indexOf(1) < seen.indexOf(3));

        dvr = new DvrStandIn(dvrPort, false);
        assertEquals(1, net.ConnectCtrlPort(LOOPBACK, dvrPort, ctrlLocal, false));
        // The control connection sits on the requested local port.
        assertEquals(ctrlLocal, net.m_ctrlSocket.getLocalPort());
        exchangeMessages();
        assertEquals(1, net.ConnectDataPort(LOOPBACK, dvrPort + 1, dataLocal));
        assertEquals(dataLocal, net.m_dataSocket.getLocalPort());
        echoData();
        net.DisconnectDataPort();
        // the local port is bound again at once, though the connection closed on it lingers
        Socket again = net.OpenConnectSocket(NetStream_H.ConnectType.DATA, true, 1000);
        assertEquals(dataLocal, again.getLocalPort());
        again.close();

        NetStream reverse = new NetStream();
        int reverseLocal = freePort();
        reverse.setNatMapping(3);
        // A second NetStream with mapping 3 connects with result 0, on its own local port.
        assertEquals(1, reverse.ConnectCtrlPort(LOOPBACK, dvrPort, reverseLocal, false));
        assertEquals(0, reverse.getConnectResult());
        assertEquals(reverseLocal, reverse.m_ctrlSocket.getLocalPort());
        reverse.DisconnectCtrlPort();
    }

    @Test
    public void tutkSessionRunsBehindTheLicence() throws Exception {
        NetStream.initIOTC();
        // initIOTC leaves the flag false here, so the test sets it true by hand to enter the
        // session path.
        assertFalse(NetStream.m_bIsIOTC_init);

        startDvr(false);
        // the first session finds no device: its channel fails, and a new session finds the DVR
        System.setProperty("tutk.device.UID-TEST-1", LOOPBACK + ":" + freePort());
        later(700, () -> System.setProperty("tutk.device.UID-TEST-1", LOOPBACK + ":" + port));
        NetStream.m_bIsIOTC_init = true;
        net.setUseTuTk(true);
        net.setTuTkUID("UID-TEST-1");
        // Host null and port 0, because the UID selects the device.
        assertEquals(1, net.ConnectCtrlPort(null, 0, 0, false));
        assertEquals(1, net.ConnectDataPort(null, 0, 0));
        exchangeMessages();

        // A length of 3 sends only the first 3 of the 4 bytes.
        assertEquals(1, net.Send_Data(new byte[] {1, 2, 3, 4}, 3));
        // Polls for up to 100 × 20 ms (2 s) until 3 bytes are waiting on the data channel.
        for (int i = 0; i < 100 && net.TuTkCheckRDTReceiveStatus(net.m_TuTkDataChannel, false) < 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(3, net.TuTkCheckRDTReceiveStatus(net.m_TuTkDataChannel, false));
        byte[] three = new byte[3];
        assertEquals(3, net.read_data(three, 0, 3));
        assertArrayEquals(new byte[] {1, 2, 3}, three);
        echoData();

        // writes on broken channels fail
        RDTAPIs.RDT_Destroy(net.m_TuTkCtrlChannel);
        RDTAPIs.RDT_Destroy(net.m_TuTkDataChannel);
        assertEquals(-1, net.Send_Msg(small(1, "x")));
        // A full Message_Tag fails with -3, where the small one gave -1.
        assertEquals(-3, net.Send_Msg(new NetStream_H.Message_Tag()));
        assertEquals(-1, net.Send_Data(three, 3));

        net.TuTkStopSession();
        // With the session stopped the channel status is -1, and a new session then starts with a
        // non-negative result.
        assertEquals(-1, net.TuTkCheckRDTReceiveStatus(net.m_TuTkDataChannel, false));
        assertTrue(net.TuTkStartSession() >= 0);
        NetStream.unInitIOTC();
        assertFalse(NetStream.m_bIsIOTC_init);
    }
}
