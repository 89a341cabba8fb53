package gr.rm.cordova.plugin;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import gr.rm.smartcashier.AppTestBase;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

public class PrintServerTest extends AppTestBase {

    /** A network printer on a loopback address: takes one connection and keeps its bytes. */
    static CompletableFuture<byte[]> printer(ServerSocket ss) {
        return CompletableFuture.supplyAsync(() -> {
            try (ServerSocket s = ss; Socket c = s.accept()) {
                return c.getInputStream().readAllBytes();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static ServerSocket listen(String ip, int port) throws Exception {
        return new ServerSocket(port, 5, InetAddress.getByName(ip));
    }

    static int closedPort() throws Exception {
        try (ServerSocket s = listen("127.0.0.1", 0)) {
            return s.getLocalPort();
        }
    }

    static JSONObject json(Rec r, int n) throws Exception {
        return new JSONObject(r.await(n).getMessage());
    }

    @Test
    public void printDataSendsTheBytesAndReportsAClosedPort() throws Exception {
        ServerSocket ss = listen("127.0.0.1", 0);
        CompletableFuture<byte[]> got = printer(ss);
        byte[] escpos = {0x1b, 0x40, 'O', 'K', 0x0a, 0x1d, 0x56, 0x00};
        String b64 = Base64.getEncoder().encodeToString(escpos);
        Rec r = exec("PrintServer", "printData", "['127.0.0.1'," + ss.getLocalPort() + ",'" + b64 + "']");
        assertEquals("Sent 8 bytes", r.await().getStrMessage());
        assertArrayEquals(escpos, got.get(5, SECONDS));

        Rec closed = exec("PrintServer", "printData", "['127.0.0.1'," + closedPort() + ",'" + b64 + "']");
        assertFalse(closed.ok());
        assertTrue(closed.msg(), closed.await().getStrMessage().startsWith("Print failed: "));
    }

    @Test
    public void printStreamsTheFileToPort9100() throws Exception {
        File f = File.createTempFile("job", ".prn");
        byte[] job = "\u001b@receipt line\n\u001dV\u0000".getBytes("ISO-8859-1");
        Files.write(f.toPath(), job);
        ServerSocket ss = listen("127.0.91.7", 9100);
        CompletableFuture<byte[]> got = printer(ss);
        assertTrue(exec("PrintServer", "print", "['127.0.91.7','" + f.toURI().toURL() + "']").ok());
        assertArrayEquals(job, got.get(5, SECONDS));
    }

    @Test
    public void testPrintSendsTheGreekReceiptInIso88597() throws Exception {
        ServerSocket ss = listen("127.0.0.1", 0);
        CompletableFuture<byte[]> got = printer(ss);
        int port = ss.getLocalPort();
        assertTrue(exec("PrintServer", "testPrint", "['127.0.0.1'," + port + "]").ok());
        String text = new String(got.get(5, SECONDS), "ISO-8859-7");
        assertTrue(text, text.matches("ΔΟΚΙΜΑΣΤΙΚΗ ΑΠΟΔΕΙΞΗ\nΗμερομηνία: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"
                + "127\\.0\\.0\\.1:" + port + "ΣΥΝΟΛΟ: +€4\\.80\n"));
    }

    @Test
    public void testConnectionAndPing() throws Exception {
        try (ServerSocket ss = listen("127.0.0.1", 0)) {
            JSONObject ok = json(exec("PrintServer", "testConnection", "['127.0.0.1'," + ss.getLocalPort() + "]"), 1);
            assertTrue(ok.getBoolean("connected"));
            assertEquals(ss.getLocalPort(), ok.getInt("port"));
        }
        String none = "No connection could be established to 127.0.0.1 on any tested ports";
        for (int port : new int[] {closedPort(), 0}) {
            JSONObject r = json(exec("PrintServer", "testConnection", "['127.0.0.1'," + port + "]"), 1);
            assertFalse(r.getBoolean("connected"));
            assertFalse(r.has("port"));
            assertEquals(none, r.getString("message"));
        }
        assertTrue(json(exec("PrintServer", "ping", "['127.0.0.1']"), 1).getBoolean("reachable"));
    }

    @Test
    public void startDiscoveryStreamsResolvedServicesUntilDone() throws Exception {
        Rec r = exec("PrintServer", "startDiscovery", "[]");
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), r.await().getStatus());
        assertEquals("Discovery is already in progress.", exec("PrintServer", "startDiscovery", "[]").await().getStrMessage());

        // the platform's NSD service finds a printer and resolves it
        NsdManager nsd = activity.getSystemService(NsdManager.class);
        for (String type : new String[] {"_printer._tcp.", "_pdl-datastream._tcp.", "_ipps._tcp.", "_http-alt._tcp."}) {
            assertEquals(type, 1, shadowOf(nsd).getDiscoveryListeners(type).size());
        }
        NsdServiceInfo svc = new NsdServiceInfo();
        svc.setServiceName("Kitchen");
        svc.setServiceType("_printer._tcp.");
        shadowOf(nsd).getDiscoveryListeners("_printer._tcp.").get(0).onServiceFound(svc);
        svc.setHost(InetAddress.getByName("127.0.0.1"));
        svc.setPort(9100);
        shadowOf(nsd).getResolveListeners(svc).get(0).onServiceResolved(svc);
        JSONObject found = json(r, 2);
        assertEquals("Kitchen", found.getString("name"));
        assertEquals(9100, found.getInt("port"));
        assertTrue(r.results.get(1).getKeepCallback());

        appView.handleDestroy(); // the activity ends before the 15 s are up
        assertEquals("done", json(r, 3).getString("status"));
        assertFalse(r.results.get(2).getKeepCallback());
        assertNull(shadowOf(nsd).getDiscoveryListeners("_ipps._tcp."));      // every type's discovery stopped

        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("Network not available", exec("PrintServer", "startDiscovery", "[]").await().getStrMessage());
    }
}
