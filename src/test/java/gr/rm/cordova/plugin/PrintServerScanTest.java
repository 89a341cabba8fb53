/*
 * Checks the PrintServer network scan against a real socket listening on port 9100 at 10.77.0.1.
 * The test runs only when the machine's IPv4 addresses are exactly the namespace's pair, and
 * assumeTrue skips it otherwise. The scan reports progress, then each printer it finds, then a
 * done message with counts, and stopScan cancels it partway.
 */
package gr.rm.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import gr.rm.smartcashier.AppTestBase;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

/** Runs only in the network namespace build/netns/bin/java makes (pom.xml, execution netns-test). */
public class PrintServerScanTest extends AppTestBase {
    @Test
    public void scanFindsThePrinterOnTheLocalNetworkAndStopScanEndsIt() throws Exception {
        // Collects non-loopback IPv4 addresses, sorted so the comparison with the expected list
        // does not depend on interface order.
        List<String> mine = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) mine.add(a.getHostAddress());
            }
        }
        Collections.sort(mine);
        // never the machine's own network: the default execution leaves this test out
        assumeTrue("outside the test's namespace", mine.equals(List.of("10.77.0.1", "169.254.7.1")));
        // The listening socket gives the scanner a host on port 9100 that accepts a connection.
        try (ServerSocket printer = new ServerSocket(9100, 50, InetAddress.getByName("10.77.0.1"))) {
            Rec scan = exec("PrintServer", "scanNetwork", "[[9100]]");
            // Result 1 is progress for the namespace address; result 2 is the printer found there,
            // named with the address followed by a space.
            JSONObject progress = new JSONObject(scan.await(1).getMessage());
            assertEquals("progress", progress.getString("status"));
            assertTrue(progress.getString("message").endsWith("10.77.0.1"));
            JSONObject found = new JSONObject(scan.await(2).getMessage());
            assertEquals("scan", found.getString("method"));
            assertEquals(9100, found.getInt("port"));
            assertTrue(found.getString("name").contains("10.77.0.1 "));
            // the next hosts do not answer (500 ms each), so the scan is still running
            assertEquals("Scan cancellation requested", exec("PrintServer", "stopScan", "[]").await().getStrMessage());
            // Result 3 reports done: cancelled, one printer found, and fewer than ten hosts
            // scanned because the stop came early.
            JSONObject done = new JSONObject(scan.await(3).getMessage());
            assertEquals("done", done.getString("status"));
            assertTrue(done.getBoolean("cancelled"));
            assertEquals(1, done.getInt("foundPrinters"));
            assertTrue(done.getInt("scannedDevices") < 10);
        }
    }
}
