/*
 * Cordova plugin that finds printers on the local network and sends raw bytes to them over TCP.
 * execute maps each JavaScript action name to a private method; every action except startDiscovery
 * and stopScan does its work on Cordova's thread pool and answers through its CallbackContext.
 * Discovery registers one NsdManager listener per DNS-SD service type, queues found services so
 * they resolve one at a time, streams each resolved host on a kept-open callback, and ends after
 * 15 seconds with a "done" message. scanNetwork instead probes every host number 1 to 254 under
 * the first three octets of the device's IPv4 address on caller-given ports, polling a flag that
 * stopScan sets. The print actions open a socket and write a URL's contents, base64-decoded bytes
 * or a built test receipt.
 */
package gr.rm.cordova.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Discovery fields are read and written from execute, from NsdManager listener callbacks and from
 * the pool task that ends discovery. stopDiscovery is synchronized, and the resolve queue together
 * with its resolving flag is guarded by the queue's own lock.
 */
public class PrintServer extends CordovaPlugin {

    private static final String LOG_TAG = "PrintServerPlugin";

    /**
     * Assigned in initialize, so it is null for any call that comes before Cordova initializes the
     * plugin.
     */
    private NsdManager nsdManager;
    // One listener per discovered service type: NsdManager takes a listener for one discovery only
    private final List<NsdManager.DiscoveryListener> discoveryListeners = new ArrayList<>();
    // NsdManager resolves one service at a time: services found meanwhile wait here
    private final LinkedList<NsdServiceInfo> pendingResolves = new LinkedList<>();
    /**
     * True while a resolveService call is outstanding; only read or written while holding the
     * pendingResolves lock, so exactly one resolve chain runs at a time.
     */
    private boolean resolving = false;
    /**
     * Blocks a second startDiscovery while one is running; set before any listener is registered
     * and cleared by stopDiscovery and by the listener stop callbacks.
     */
    private boolean discoveryStarted = false;
    /**
     * The JavaScript callback of the current discovery run; stopDiscovery sends the final result
     * on it and then nulls it, so the "done" message goes out at most once per run.
     */
    private CallbackContext discoveryCallbackContext;
    /**
     * volatile because stopScan writes it on the execute thread while the scan loop reads it on a
     * pool thread.
     */
    private volatile boolean scanCancelled = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The NSD system service is taken from the activity once and reused for every discovery
        // and resolve.
        nsdManager = (NsdManager) cordova.getActivity().getSystemService(Context.NSD_SERVICE);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("startDiscovery".equals(action)) {
            startDiscovery(callbackContext);
            return true;
        } else if ("scanNetwork".equals(action)) {
            // optJSONArray gives null when the first argument is absent or not an array;
            // scanNetwork then uses an empty port list, so it walks all addresses but opens no
            // connections.
            JSONArray ports = args.optJSONArray(0);
            scanNetwork(ports, callbackContext);
            return true;
        } else if ("stopScan".equals(action)) {
            // Only raises the flag and answers at once; the running scan notices it before its
            // next host and reports cancelled true in its own final message. scanNetwork clears
            // the flag after finding the local IP, so a request that arrives before that point is
            // lost.
            scanCancelled = true;
            callbackContext.success("Scan cancellation requested");
            return true;
        } else if ("printData".equals(action)) {
            String printerIp = args.getString(0);
            int port = args.getInt(1);
            String base64Escpos = args.getString(2);
            printData(printerIp, port, base64Escpos, callbackContext);
            return true;
        } else if ("testConnection".equals(action)) {
            String printerIp = args.getString(0);
            int port = args.getInt(1);
            testConnection(printerIp, port, callbackContext);
            return true;
        } else if ("ping".equals(action)) {
            String printerIp = args.getString(0);
            ping(printerIp, callbackContext);
            return true;
        } else if ("print".equals(action)) {
            String printerIp = args.getString(0);
            String fileUrl = args.getString(1);
            print(printerIp, fileUrl, callbackContext);
            return true;
        } else if ("testPrint".equals(action)) {
            String printerIp = args.getString(0);
            int port = args.getInt(1);
            testPrint(printerIp, port, callbackContext);
            return true;
        }
        return false;
    }

    // mDNS Discovery Methods
    private void startDiscovery(CallbackContext callbackContext) {
        // A repeated call fails without replacing the first run's callback, so results keep going
        // to the original caller.
        if (discoveryStarted) {
            callbackContext.error("Discovery is already in progress.");
            return;
        }

        // Stored before the network check so stopDiscovery can later close this callback with the
        // "done" message.
        this.discoveryCallbackContext = callbackContext;

        if (!isNetworkAvailable()) {
            callbackContext.error("Network not available");
            return;
        }

        // Service types to discover
        String[] serviceTypes = {
            "_printer._tcp.",
            "_pdl-datastream._tcp.",
            "",
            "_ipps._tcp.",
            "_http-alt._tcp."
        };

        discoveryStarted = true;
        // Each type gets its own new listener. A registration that throws is logged and skipped so
        // the remaining types still start, and only listeners that registered are kept for
        // stopping.
        for (String serviceType : serviceTypes) {
            Log.d(LOG_TAG, "Starting discovery for service type: " + serviceType);
            try {
                NsdManager.DiscoveryListener discoveryListener = initializeDiscoveryListener(callbackContext);
                nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
                discoveryListeners.add(discoveryListener);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to start discovery for " + serviceType + ": " + e.getMessage());
            }
        }

        // Stop discovery after 15 seconds
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // The pool thread sleeps 15000 ms. Because stopDiscovery sits in finally, an
                    // interrupt still ends discovery, just earlier.
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Log.e(LOG_TAG, "Discovery sleep interrupted", e);
                } finally {
                    stopDiscovery();
                }
            }
        });

        // NO_RESULT with keepCallback leaves the JavaScript callback open; resolved services and
        // the final "done" message arrive on it later.
        PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
        pr.setKeepCallback(true); // keep callback for streaming results
        callbackContext.sendPluginResult(pr);
    }

    /**
     * Reports true only when an active network exists and is connected; a null active network
     * counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        Log.d(LOG_TAG, "Network available: " + isConnected);
        return isConnected;
    }

    /**
     * Synchronized because the timer, a failed start callback and onDestroy may all call it. The
     * early return turns every call after the first into a no-op until a new discovery registers
     * listeners.
     */
    private synchronized void stopDiscovery() {
        if (!discoveryStarted || discoveryListeners.isEmpty()) {
            return;
        }
        try {
            // Each listener is stopped in its own try, so one that throws does not leave the rest
            // registered.
            for (NsdManager.DiscoveryListener discoveryListener : discoveryListeners) {
                try {
                    nsdManager.stopServiceDiscovery(discoveryListener);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error stopping service discovery", e);
                }
            }
        } finally {
            // The reset and the final callback sit in finally so they happen even if stopping
            // throws.
            discoveryStarted = false;
            discoveryListeners.clear();
            Log.d(LOG_TAG, "Discovery stopped.");

            // Send final callback to JavaScript
            if (discoveryCallbackContext != null) {
                try {
                    JSONObject donePayload = new JSONObject();
                    donePayload.put("status", "done");
                    PluginResult donePr = new PluginResult(PluginResult.Status.OK, donePayload);
                    // keepCallback false closes the JavaScript callback; the "done" object is the
                    // last result this run sends.
                    donePr.setKeepCallback(false); // close callback
                    discoveryCallbackContext.sendPluginResult(donePr);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Error sending done callback", e);
                }
                discoveryCallbackContext = null;
            }
        }
    }

    /**
     * All listeners of one run share the same callbackContext, so results from every service type
     * reach the same JavaScript callback.
     */
    private NsdManager.DiscoveryListener initializeDiscoveryListener(final CallbackContext callbackContext) {
        return new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(LOG_TAG, "Service discovery started: " + regType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d(LOG_TAG, "Service found: " + service);
                // Adding to the queue and testing resolving happen under one lock, so only the
                // finder that flips resolving from false starts a chain; the rest just enqueue.
                // Example: three services found in quick succession: the first starts resolving
                // and the other two wait, then each resolve callback's resolveNext takes the next
                // one.
                synchronized (pendingResolves) {
                    pendingResolves.add(service);
                    if (resolving) {
                        return;
                    }
                    resolving = true;
                }
                resolveNext(callbackContext);
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.w(LOG_TAG, "Service lost: " + service);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(LOG_TAG, "Discovery stopped: " + serviceType);
                // Runs once per service type, so the flag is cleared when the first listener
                // reports stopping.
                discoveryStarted = false;
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(LOG_TAG, "Discovery failed: Error code:" + errorCode);
                // stopDiscovery stops every listener and sends "done", so a failure to start one
                // service type ends the whole run.
                stopDiscovery();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(LOG_TAG, "Stop Discovery failed: Error code:" + errorCode);
                discoveryStarted = false;
            }
        };
    }

    // Resolves the next waiting service, if any, once the one before it has been answered
    private void resolveNext(CallbackContext callbackContext) {
        // Polls under the lock and sets resolving to false when the queue is empty, so the next
        // found service starts a fresh chain. resolveService itself is called outside the lock.
        NsdServiceInfo next;
        synchronized (pendingResolves) {
            next = pendingResolves.poll();
            resolving = next != null;
        }
        if (next != null) {
            nsdManager.resolveService(next, initializeResolveListener(callbackContext));
        }
    }

    /**
     * Both outcomes call resolveNext; without that call resolving would stay true and every
     * service found later would wait in the queue for good.
     */
    private NsdManager.ResolveListener initializeResolveListener(final CallbackContext callbackContext) {
        return new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(LOG_TAG, "Resolve failed for " + serviceInfo.getServiceName() + " Error code: " + errorCode);
                resolveNext(callbackContext);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.i(LOG_TAG, "Service Resolved: " + serviceInfo);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("", serviceInfo.getHost().getHostAddress());
                    obj.put("name", serviceInfo.getServiceName());
                    obj.put("", serviceInfo.getHost().getHostAddress());
                    // The port comes from the resolved service record, so the JavaScript side
                    // receives the printer's advertised port rather than a fixed one.
                    obj.put("port", serviceInfo.getPort());

                    // send progressive result instead of success()
                    PluginResult pr = new PluginResult(PluginResult.Status.OK, obj);
                    pr.setKeepCallback(true);
                    callbackContext.sendPluginResult(pr);

                } catch (JSONException e) {
                    Log.e(LOG_TAG, "JSON Exception on resolve: " + e.getMessage());
                }
                // Runs after the result is sent, or after a JSON error is logged, so one bad
                // record does not stop the queue from draining.
                resolveNext(callbackContext);
            }
        };
    }

    // Raw print method - streams the content at fileUrl to the printer on port 9100
    private void print(final String printerIp, final String fileUrl, final CallbackContext callbackContext) {
        // The URL is parsed before the socket opens, so a malformed URL fails without connecting.
        // The Socket constructor connects to port 9100 with no explicit timeout.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(fileUrl);
                    try (Socket socket = new Socket(printerIp, 9100);
                         OutputStream os = socket.getOutputStream()) {

                        // The content is copied in 4096-byte chunks, so large files are never held
                        // whole in memory. success is sent only after the last chunk is flushed; a
                        // failure to connect, open or read goes to the error callback.
                        try (InputStream in = url.openStream()) {
                            byte[] buffer = new byte[4096];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                os.write(buffer, 0, read);
                            }
                            os.flush();
                            callbackContext.success();
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Print failed", e);
                    callbackContext.error("Print failed: " + e.getMessage());
                }
            }
        });
    }

    // Print raw ESC/POS bytes (base64) to printer IP:port
    private void printData(final String printerIp, final int port, final String base64Escpos, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Base64.decode throws IllegalArgumentException on malformed input, which the
                    // outer catch reports as a print failure before any connection is made.
                    byte[] data = Base64.decode(base64Escpos, Base64.DEFAULT);

                    Socket socket = new Socket();
                    try {
                        // Connecting waits at most 4000 ms. The read timeout set on the next line
                        // does not limit how long the write may take.
                        socket.connect(new InetSocketAddress(printerIp, port), 4000);
                        socket.setSoTimeout(4000);
                        OutputStream os = socket.getOutputStream();
                        os.write(data);
                        os.flush();
                        os.close();
                    } finally {
                        // Close errors are ignored here, so once the bytes are flushed the call
                        // still reports success. Empty input connects, sends nothing and answers
                        // "Sent 0 bytes".
                        try { socket.close(); } catch (Exception ignore) {}
                    }

                    Log.d(LOG_TAG, "printData: sent " + data.length + " bytes to " + printerIp + ":" + port);
                    callbackContext.success("Sent " + data.length + " bytes");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "printData failed", e);
                    callbackContext.error("Print failed: " + e.getMessage());
                }
            }
        });
    }

    // Network scanning method
    private void scanNetwork(final JSONArray commonPorts, final CallbackContext callbackContext) {
        // The whole scan runs on one pool thread and tries hosts and ports one after another.
        // Every port that does not answer can cost up to 500 ms, so with two such ports on every
        // host the scan can run about 254 seconds.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // A null here ends the call with an error before any progress message is sent.
                    String localIp = getLocalIpAddress();
                    if (localIp == null) {
                        callbackContext.error("Cannot determine local IP address");
                        return;
                    }

                    Log.d(LOG_TAG, "Starting network scan from IP: " + localIp);

                    // Send progress update
                    JSONObject progressObj = new JSONObject();
                    progressObj.put("status", "progress");
                    progressObj.put("message", "Σάρωση δικτύου από " + localIp);
                    PluginResult progressPr = new PluginResult(PluginResult.Status.OK, progressObj);
                    progressPr.setKeepCallback(true);
                    callbackContext.sendPluginResult(progressPr);

                    // Extract network base (e.g., "192.168.1.")
                    String baseIp = localIp.substring(0, localIp.lastIndexOf('.') + 1);
                    Log.d(LOG_TAG, "Network base: " + baseIp);

                    int[] ports = {};
                    if (commonPorts != null && commonPorts.length() > 0) {
                        ports = new int[commonPorts.length()];
                        for (int i = 0; i < commonPorts.length(); i++) {
                            // A non-numeric entry makes getInt throw JSONException; the outer
                            // catch then reports a scan failure after the first progress message
                            // has already gone out.
                            ports[i] = commonPorts.getInt(i);
                        }
                    }

                    // Reset cancellation flag
                    scanCancelled = false;
                    int scannedDevices = 0;
                    int foundPrinters = 0;

                    // Scan host range 1-254 of the local network base
                    for (int i = 1; i <= 254; i++) {
                        // Check if scan was cancelled
                        if (scanCancelled) {
                            Log.d(LOG_TAG, "Network scan cancelled by user at " + scannedDevices + "/254");
                            break;
                        }

                        String deviceIp = baseIp + i;
                        scannedDevices++;
                        
                        // Send progress update every 50 devices
                        if (scannedDevices % 50 == 0) {
                            JSONObject scanProgressObj = new JSONObject();
                            scanProgressObj.put("status", "progress");
                            scanProgressObj.put("message", "Ελέγχθηκαν " + scannedDevices + "/254 διευθύνσεις...");
                            PluginResult scanProgressPr = new PluginResult(PluginResult.Status.OK, scanProgressObj);
                            scanProgressPr.setKeepCallback(true);
                            callbackContext.sendPluginResult(scanProgressPr);
                        }

                        
                        // Test connection to the requested ports
                        for (int port : ports) {
                            try {
                                Socket socket = new Socket();
                                InetSocketAddress socketAddress = new InetSocketAddress(deviceIp, port);
                                // A refused connection fails at once, but a silent host uses the
                                // full 500 ms for each port.
                                socket.connect(socketAddress, 500); // 500ms timeout for faster scanning
                                socket.close();
                                
                                // If we can connect to one of the ports, it's likely a printer
                                Log.d(LOG_TAG, "Found potential printer at " + deviceIp + ":" + port);
                                foundPrinters++;
                                
                                JSONObject printerObj = new JSONObject();
                                printerObj.put("", deviceIp);
                                printerObj.put("name", "Εκτυπωτής " + deviceIp + " (Port " + port + ")");                                
                                printerObj.put("", deviceIp);
                                printerObj.put("port", port);
                                printerObj.put("method", "scan");
                                
                                PluginResult pr = new PluginResult(PluginResult.Status.OK, printerObj);
                                pr.setKeepCallback(true);
                                callbackContext.sendPluginResult(pr);
                                // Only the first open port of each host is reported, so
                                // foundPrinters counts hosts, not ports.
                                break; // Found printer on this IP, move to next
                            } catch (Exception e) {
                                // Connection failed, try next port
                                if(deviceIp.equals("")){
                                    Log.d(LOG_TAG, "Failed to connect to " + deviceIp + ":" + port + " - " + e.getMessage());
                                }
                            }
                        }
                    }

                    Log.d(LOG_TAG, "Network scan completed. Scanned " + scannedDevices + " devices, found " + foundPrinters + " printers");

                    // Send completion message
                    JSONObject completedObj = new JSONObject();
                    completedObj.put("status", "done");
                    completedObj.put("scannedDevices", scannedDevices);
                    completedObj.put("foundPrinters", foundPrinters);
                    // Reports whether the loop ended through a stop request. keepCallback false on
                    // this message closes the scan's JavaScript callback.
                    completedObj.put("cancelled", scanCancelled);
                    PluginResult completedPr = new PluginResult(PluginResult.Status.OK, completedObj);
                    completedPr.setKeepCallback(false);
                    callbackContext.sendPluginResult(completedPr);

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Network scan failed", e);
                    // An error result also closes the callback, so no "done" message follows a
                    // failure.
                    callbackContext.error("Network scan failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns the first IPv4 address that is neither loopback nor link-local (169.254.x.x), in
     * whatever order the system lists interfaces. With several active interfaces the chosen
     * network therefore depends on that order. It returns null when none matches or the lookup
     * throws.
     */
    private String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && 
                        address instanceof Inet4Address && 
                        !address.getHostAddress().startsWith("169.254.")) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error getting local IP", e);
        }
        return null;
    }

    // Test connection to the printer port
    private void testConnection(final String printerIp, final int defaultPort, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    Log.d(LOG_TAG, "Testing connection to " + printerIp + ":" + defaultPort);
                    
                    // Ports to try
                    int[] ports = defaultPort == 0 ? new int[]{} : new int[]{defaultPort};
                    
                    JSONObject result = new JSONObject();
                    result.put("", printerIp);
                    result.put("tested", true);
                    
                    boolean connected = false;
                    int workingPort = -1;
                    
                    for (int port : ports) {
                        try {
                            Log.d(LOG_TAG, "Trying to connect to " + printerIp + ":" + port);
                            Socket socket = new Socket();
                            InetSocketAddress socketAddress = new InetSocketAddress(printerIp, port);
                            // Connecting waits at most 3000 ms. The separate catch blocks below
                            // only change the log message; every failure leaves connected false.
                            socket.connect(socketAddress, 3000); // 3 second timeout
                            socket.close();
                            
                            connected = true;
                            workingPort = port;
                            Log.d(LOG_TAG, "Successfully connected to " + printerIp + ":" + port);
                            break;
                            
                        } catch (ConnectException e) {
                            Log.d(LOG_TAG, "Connection refused to " + printerIp + ":" + port + " - " + e.getMessage());
                        } catch (SocketTimeoutException e) {
                            Log.d(LOG_TAG, "Connection timeout to " + printerIp + ":" + port + " - " + e.getMessage());
                        } catch (UnknownHostException e) {
                            Log.d(LOG_TAG, "Unknown host " + printerIp + ":" + port + " - " + e.getMessage());
                        } catch (Exception e) {
                            Log.d(LOG_TAG, "Failed to connect to " + printerIp + ":" + port + " - " + e.getMessage());
                        }
                    }
                    
                    result.put("connected", connected);
                    
                    if (connected) {
                        result.put("port", workingPort);
                        result.put("message", "Connection successful to " + printerIp + ":" + workingPort);
                    } else {
                        result.put("message", "No connection could be established to " + printerIp + " on any tested ports");
                    }
                    
                    // An unreachable printer is still reported through success with connected
                    // false; only an unexpected exception, such as one from building the JSON,
                    // reaches the error callback.
                    callbackContext.success(result);
                    
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Connection test failed", e);
                    callbackContext.error("Connection test failed: " + e.getMessage());
                }
            }
        });
    }

    // Ping the printer address
    private void ping(final String printerIp, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    Log.d(LOG_TAG, "Pinging " + printerIp);
                    
                    // getByName accepts host names as well as literal addresses; a name that
                    // cannot be resolved throws and goes to the error callback.
                    InetAddress address = InetAddress.getByName(printerIp);
                    // Waits up to 5000 ms. A false answer is reported through success with
                    // reachable false, not as an error.
                    boolean isReachable = address.isReachable(5000); // 5 second timeout
                    
                    JSONObject result = new JSONObject();
                    result.put("", printerIp);
                    result.put("reachable", isReachable);
                    
                    if (isReachable) {
                        result.put("message", "Device is reachable");
                        Log.d(LOG_TAG, "Successfully pinged " + printerIp);
                    } else {
                        result.put("message", "Device is not reachable");
                        Log.d(LOG_TAG, "Failed to ping " + printerIp);
                    }
                    
                    callbackContext.success(result);
                    
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Ping failed", e);
                    callbackContext.error("Ping failed: " + e.getMessage());
                }
            }
        });
    }

    // Test print with ESC/POS commands and Greek text
    private void testPrint(final String printerIp, final int defaultPort, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    Log.d(LOG_TAG, "Testing ESC/POS print to " + printerIp + ":" + defaultPort);

                    // ESC/POS command buffer for the test receipt
                    ByteArrayOutputStream escposCommands = new ByteArrayOutputStream();
                    
                    escposCommands.write(new byte[]{});
                    escposCommands.write(new byte[]{});
                    escposCommands.write(new byte[]{});
                    escposCommands.write(new byte[]{});
                    // getBytes with a charset name throws UnsupportedEncodingException if the
                    // platform lacks that charset; characters the charset cannot map are replaced
                    // rather than causing an error.
                    escposCommands.write("ΔΟΚΙΜΑΣΤΙΚΗ ΑΠΟΔΕΙΞΗ\n".getBytes("ISO-8859-7")); // Greek text
                    
                    escposCommands.write(new byte[]{});
                    escposCommands.write(new byte[]{});
                    escposCommands.write(new byte[]{});
                    
                    // Print test data with Greek text and symbols
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    escposCommands.write(("Ημερομηνία: " + sdf.format(new Date()) + "").getBytes("ISO-8859-7"));
                    escposCommands.write(("" + printerIp + ":" + defaultPort + "").getBytes("ISO-8859-7"));
                    escposCommands.write(new byte[]{});
                    escposCommands.write("ΣΥΝΟΛΟ:               €4.80\n".getBytes("ISO-8859-7"));
                    
                    escposCommands.write(new byte[]{});
                    escposCommands.write("".getBytes("ISO-8859-7"));
                    escposCommands.write(new byte[]{});
                    escposCommands.write("".getBytes("ISO-8859-7"));
                    escposCommands.write(new byte[]{});
                    escposCommands.write(new byte[]{});

                    // Send to printer
                    Socket socket = new Socket(printerIp, defaultPort);
                    try (OutputStream stream = socket.getOutputStream()) {
                        stream.write(escposCommands.toByteArray());
                        stream.flush();
                        
                        Log.d(LOG_TAG, "Successfully sent ESC/POS Greek test receipt with ISO-8859-7 encoding");
                        callbackContext.success("ESC/POS Greek test receipt sent successfully with ISO-8859-7");
                        
                    } finally {
                        // Closing in finally releases the socket even when the write throws; the
                        // write's exception then reaches the outer catch and the error callback.
                        socket.close();
                    }
                    
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Test print failed", e);
                    callbackContext.error("Test print failed: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Ends any running discovery so its listeners do not outlive the plugin, and sends "done"
        // on a callback that is still open.
        stopDiscovery();
        super.onDestroy();
    }
}
