/*
 * Finds other nodes on the local IPv4 subnet and turns them into TCPCL neighbors. start runs a
 * server socket thread and a ConnectivityScanner over the bind address's subnet. Each reachable
 * address gets a CheckNode thread that connects to the same port, reads the peer's advert frame
 * and then sends this node's own. Incoming connections run ClientHandler tasks that swap adverts
 * in the opposite order. A successful exchange reaches checkSuccessful, which records and reports
 * new neighbors and gives each a Timer that drops it through lostNeighbor once it stops answering.
 * initFromSettings must run before start, because it creates the server socket and the advert
 * bytes both sides send.
 */
package fi.sylevik.netlab.dtn.scampi.comms.discovery;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.comms.links.BundleLink;
import fi.sylevik.netlab.dtn.scampi.comms.links.TCPCLBundleLink;
import fi.sylevik.netlab.dtn.scampi.core.CompositeNetworkNeighbor;
import fi.sylevik.netlab.dtn.scampi.core.NetworkNeighbor;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.ConnectivityScanner;
import fi.sylevik.netlab.net.ServerSocketListener;
import fi.sylevik.netlab.net.ServerSocketThread;
import fi.sylevik.netlab.net.Sockets;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.Pair;
import fi.sylevik.netlab.util.TaskExecutor;
import fi.sylevik.netlab.util.func.Func;
import fi.sylevik.netlab.util.func.Promise;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the listener of its own server socket, so accepted connections arrive in
 * newSocket and socket failures arrive in error.
 */
public class ScanningDiscoverer extends InetDiscoverer implements ServerSocketListener {

  // Settings constants:
  public static final String NUM_SCANNERS_SETTING  = "nrofScanners";
  /**
   * The wait time and the scanner count are read only in initFromSettings and are passed unchanged
   * to ConnectivityScanner.
   */
  public static final String WAIT_TIME_SETTING     = "waitTime";
  /**
   * Read without a presence check and limited to 1–65535. The same value is both the local
   * listening port and the port every CheckNode connects to, so peers are only found if they
   * listen on this same port.
   */
  public static final String SETTING_LISTENING_PORT = "port";
  public static final String TARGET_PORT_SETTING = "targetPort";
  /**
   * Sets both the first delay and the period of each neighbor's reachability Timer.
   */
  public static final String RECHECK_PERIOD       = "recheckPeriod";
  /**
   * Types and params are comma-separated lists paired by index: for example types "tcpcl" and
   * params "4001" give one TCPCL neighbor on port 4001 once a peer sends that pair.
   */
  public static final String SETTING_BUNDLE_SERVICE_TYPES = "bundleServiceTypes";
  public static final String SETTING_BUNDLE_SERVICE_PARAMS = "bundleServiceParams";
  /**
   * In milliseconds. It is the connect timeout and the read timeout of CheckNode sockets, and also
   * the isReachable timeout of the periodic checks.
   */
  public static final int TCP_CONN_TIMEOUT = 5000;

  /**
   * Passed as the type of every neighbor built in getTCPCLNeighbor.
   */
  private static final String NEIGHBOR_TYPE = "ScannedNeighbor";

  // Defaults
  public static final int DEFAULT_NUM_SCANNERS = 8;
  public static final int DEFAULT_WAIT_TIME    = 500;
  /**
   * Equals what a recheckPeriod setting of 300 produces (300 × 1000 ms).
   */
  private static final int DEFAULT_RECHECK_PERIOD = 5 * 60 * 1000; // 5 minutes

  /**
   * The first 8 bytes of every advert frame. Both sides compare the received 8 bytes with it and
   * stop the exchange on mismatch.
   */
  public static final long MAGIC = 27142664779358208L;

  // Parameters
  private int waitTime = DEFAULT_WAIT_TIME;
  private int scannerCount = DEFAULT_NUM_SCANNERS;
  private int recheckPeriod = DEFAULT_RECHECK_PERIOD;
  /**
   * Created anew by each start that gets as far as scanning; it stays null if start aborts
   * earlier.
   */
  private ConnectivityScanner scanner = null;
  private ServerSocketThread server_socket = null;
  /**
   * Null until start runs the server socket, so a second start does not launch another thread.
   */
  private Thread socket_thread = null;
  private String advert = null;
  /**
   * The framed advert, built once in setupAdvert and written unchanged to every peer, both by
   * ClientHandler and by CheckNode.
   */
  private byte[] buffer = null;
  /**
   * Read and changed only inside the synchronized checkSuccessful and lostNeighbor, so this
   * object's monitor guards it.
   */
  private final List<NetworkNeighbor> neighbors = new LinkedList<NetworkNeighbor>();
  /**
   * Guarded by its own lock because CheckNode threads remove themselves from it while other
   * threads add to it.
   */
  private final List<CheckNode> ongoingChecks = new LinkedList<CheckNode>();
  /**
   * Holds one Timer per known neighbor; each Timer is cancelled when that neighbor is lost or the
   * discoverer stops.
   */
  private final Map<NetworkNeighbor, Timer> periodicReachabilityChecks = new HashMap<NetworkNeighbor, Timer>();
  private int port;

  @Override
  public void initFromSettings(Settings settings, CommunicationInterface comInterface) throws SettingsException {
    // Runs first, before the steps below that read the bind address and SCAMPI ID through super.
    super.initFromSettings(settings, comInterface);

    if (settings.containsSetting(NUM_SCANNERS_SETTING))
      this.scannerCount = settings.getIntSetting(NUM_SCANNERS_SETTING, 1, Integer.MAX_VALUE);
    if (settings.containsSetting(WAIT_TIME_SETTING))
      this.waitTime = settings.getIntSetting(WAIT_TIME_SETTING, 1, Integer.MAX_VALUE);
    if (settings.containsSetting(RECHECK_PERIOD)) //interval in seconds (120-600) converted to milliseconds
      this.recheckPeriod = settings.getIntSetting(RECHECK_PERIOD, 120, 600) * 1000;

    // Only creates the server socket; start is what runs its thread.
    setupServerSocket(settings);
    try { setupAdvert(settings); }
    catch (UnsupportedEncodingException e) { throw new SettingsException("Unsupported encoding (" + e.getMessage() + ")."); }
  }

  @Override
  public void start(InetAddress addr) {
    Util.log_debug("Starting scanning discoverer", this);

    // The server thread starts whether or not the later subnet scan can run.
    if (this.socket_thread == null) {
      socket_thread = new Thread(this.server_socket, "Scanning Discoverer Server Socket");
      // As a daemon, the listening thread does not keep the JVM alive by itself.
      socket_thread.setDaemon(true);
      socket_thread.start();
      Util.log_verbose("Listening on " + server_socket.getBindAddress().getHostAddress() + " port " + server_socket.getBindPort() + ".", this);
    }
    else
      Util.log_debug("Attempted to start scanning discoverer server when it was already running.", this);

    // The passed address is overwritten, so the scan always covers the subnet of the configured
    // bind address.
    addr = super.getBindAddress();
    // With a non-IPv4 bind address the node still accepts connections but scans nothing.
    if (!(addr instanceof Inet4Address)) return;

    NetworkInterface ni = null;
    try { ni = NetworkInterface.getByInetAddress(addr); }
    catch (SocketException e) {
      Util.log_error("Failed to determine interface for '" +
          addr.getHostAddress() + "'. Aborting.", this);
      return;
    }

    // Keeps the sentinel -1 unless one of the interface's addresses equals the bind address.
    short prefix_len = -1;
    for (InterfaceAddress iaddr : ni.getInterfaceAddresses()) {
      if (iaddr.getAddress().equals(addr))
        prefix_len = iaddr.getNetworkPrefixLength();
    }
    // Both the sentinel and a zero prefix abort the scan.
    if (prefix_len <= 0) {
      Util.log_error("Couldn't determine prefix length for '" +
          addr.getHostAddress() + "'. Aborting.", this);
      return;
    }

    Inet4Address scanend;
    try { scanend = Util.getSubnetBroadcastAddress((Inet4Address)addr, prefix_len); }
    catch (UnknownHostException e) {
      Util.log_error("Failed to get end address (" + e.getMessage() + ")", this);
      return;
    }
    Inet4Address scanstart;
    try { scanstart = Util.getSubnetBaseAddress((Inet4Address)addr, prefix_len); }
    catch (UnknownHostException e) {
      Util.log_error("Failed to get start address (" + e.getMessage() + ")", this);
      return;
    }

    Util.log_debug("Scanning address space in the range: "+scanstart+" and "+scanend, this);
    // The scanner walks from the subnet base address to its broadcast address, using scannerCount
    // and waitTime.
    scanner = new ConnectivityScanner(scanstart, scanend, scannerCount, waitTime, ni);
    // Every address the scanner reports leads to reachableAddress, which starts a CheckNode unless
    // the address is this node's own.
    scanner.addOnFoundCallback(new Func.f1v<Inet4Address>() {
      @Override
      public void invoke(Inet4Address address) {
        Util.log_debug("addOnFoundCallback; address: " + address, this);
        reachableAddress(address);
      }
    });

    scanner.addOnFinishedCallback(new Func.fv() {
      @Override
      public void invoke() {
        doneScanning();
      }
    });

    scanner.start();
    Util.log_verbose("Started scanning.", this);
  }

  @Override
  public void stop() {
    if (scanner != null) scanner.stop();
    // Check threads remove themselves from the list as they end, so it is walked under its lock.
    synchronized (ongoingChecks) {
      for (CheckNode check : ongoingChecks)
        check.stop();
      ongoingChecks.clear();
    }
    // Cancelling each Timer ends its CheckReachabilityTask, so no neighbor is reported lost after
    // stop.
    for (NetworkNeighbor n: periodicReachabilityChecks.keySet()){
      Timer t = periodicReachabilityChecks.get(n);
      if (t != null) {
        t.purge();
        t.cancel();
      }
    }
    periodicReachabilityChecks.clear();
    
    // invokeOnStopped is called from the shutdown callback, so listeners hear about the stop only
    // after the server socket has closed.
    server_socket.stop(new ServerSocketListener.ShutdownCallback() {
      @Override
      public void didShutdown(ServerSocketThread thread) {
        invokeOnStopped();
      }
    });
  }

  private void setupServerSocket(Settings config) throws SettingsException {
    InetAddress bindAddr = super.getBindAddress();

    port = config.getIntSetting(SETTING_LISTENING_PORT, 1, 65535);
    ServerSocketThread sst = new ServerSocketThread(port, bindAddr);
    sst.addListener(this);
    this.server_socket = sst;
  }

  private void setupAdvert(Settings config) throws SettingsException, UnsupportedEncodingException {
    // Example: "tcpcl,tcpcl" with "4001,4002" gives two pairs, while "tcpcl" with "4001,4002"
    // fails the length check below.
    String typesStr = config.getSetting(SETTING_BUNDLE_SERVICE_TYPES);
    if (typesStr == null) throw new SettingsException("No bundle services to advertise. Please add '" + config.getNamespace() + ".bundleServiceTypes' to your configuration.");
    String[] types = typesStr.split(",");

    String paramsStr = config.getSetting(SETTING_BUNDLE_SERVICE_PARAMS);
    if (paramsStr == null) throw new SettingsException("No parameters given. Please add '" + config.getNamespace() + ".bundleServiceParams' to your configuration.");
    String[] params = paramsStr.split(",");

    if (types.length != params.length) throw new SettingsException("Number of bundle service types must match the number of parameters. Please make sure '" + config.getNamespace() + ".bundleServiceTypes' and '" + config.getNamespace() + ".bundleServiceParams' match in your configuration.");

    String scampiID = super.getScampiID().toString();

    PassiveAnnouncerAdvert ad = new PassiveAnnouncerAdvert();
    ad.scampi_id = scampiID;
    ad.cl_types = types;
    ad.cl_params = params;

    Random rng = new Random();
    // A fresh random session id is drawn on every initFromSettings.
    ad.session_id = rng.nextLong();

    Gson gson = new Gson();
    this.advert = gson.toJson(ad);

    byte[] advertBytes = advert.getBytes("UTF-8");

    // serialize
    this.buffer = new byte[advertBytes.length + 8 + 4];
    // Frame layout: the 8-byte MAGIC, a 4-byte length, then the UTF-8 JSON. A 100-byte JSON gives
    // a 112-byte buffer with the length at offsets 8–11 and the JSON at 12–111.
    int i = 0;
    Util.write8Bytes(this.buffer, i, MAGIC); i += 8;
    Util.write4Bytes(this.buffer, i, advertBytes.length); i += 4;
    System.arraycopy(advertBytes, 0, this.buffer, i, advertBytes.length);
  }

  /**
   * Serves one accepted connection on the background executor: it sends this node's advert, then
   * reads the peer's advert and passes it to checkSuccessful.
   */
  private class ClientHandler implements TaskExecutor.Task {
    private Socket socket = null;
    private byte[] data = null;

    public ClientHandler(Socket s, byte[] data) {
      socket = s;
      this.data = data;
    }

    @Override
    public void stop() {
      try { socket.close(); }
      catch (IOException e) {
        Util.log_debug("Failed to close passive announcer client (" + e.getMessage() + ").", this);
      }
    }

    @Override
    public void execute() {
      try {
        // Writes before reading because the connecting CheckNode reads first; if both sides read
        // first, both would wait.
        OutputStream sout = socket.getOutputStream();
        sout.write(data);
        sout.flush();

        InputStream sockIn = socket.getInputStream();
        long magic = Util.read8Bytes(sockIn);
        if (magic != MAGIC) {
          Util.log_debug("Not a SCAMPI node, magic doesn't match. Expected " + MAGIC + ", found " + magic + ".", this);
          return;
        }

        // Only a positive length is required here; the JSON is then parsed from the rest of the
        // stream rather than from exactly length bytes.
        int length = Util.read4Bytes(sockIn);
        if (length <= 0) {
          Util.log_verbose("Got advert with length " + length + ".", this);
          return;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(sockIn, "UTF-8"));
        Gson gson = new Gson();
        PassiveAnnouncerAdvert ad = gson.fromJson(reader, PassiveAnnouncerAdvert.class);
        // Uses the socket's remote address as the peer's host for the neighbors built from its
        // advert.
        checkSuccessful(socket.getInetAddress(), ad);
      }
      catch (IOException e) { Util.log_verbose("Error: " + e.getMessage(), this); }
      finally {
        // The socket is closed on every path, including a magic mismatch and an IOException.
        try { if (socket != null) socket.close(); }
        catch (IOException e) { Util.log_debug("Failed to close socket.", this); }
      }
    }
  }

  /**
   * Client side of the exchange, run as a thread per scanned address: connect, read the peer's
   * frame, then answer with this node's own frame.
   */
  private class CheckNode extends Thread {
    private InetAddress targetAddr = null;
    private int targetPort = 0;

    public CheckNode(InetAddress address, int port) {
      targetAddr = address;
      targetPort = port;
    }

    public InetAddress getTargetAddress() { return targetAddr; }

    @Override
    public void run() {
      Util.log_debug("Starting to check '" + targetAddr.getHostAddress() + " port "+targetPort+".", this);
      SocketAddress addr = new InetSocketAddress(targetAddr, targetPort);

      // Binds the outgoing socket to the discoverer's bind address on a free ephemeral port, so
      // the connection leaves from that address.
      InetAddress bindAddr = ScanningDiscoverer.super.getBindAddress();
      int bindPort = Util.findUnusedEphemeralPort(bindAddress);
      if (bindPort <= 0) {
        Util.log_debug("Failed to find a bind port for address '" +
            bindAddr.getHostAddress() + "'. Aborting.", this);
        checkFailed(this);
        return;
      }

      SocketAddress bindTo = new InetSocketAddress(bindAddr, bindPort);

      Socket s = new Socket();
      try {
        // Limits each blocking read to TCP_CONN_TIMEOUT; the connect call below has the same
        // limit.
        s.setSoTimeout(TCP_CONN_TIMEOUT);
        s.bind(bindTo);
        s.connect(addr, TCP_CONN_TIMEOUT);
      } catch (IOException e) {
        Util.log_debug("Connection attempt failed (" + e.getMessage() + ").", this);
        try { s.close(); } catch (IOException e1) { }
        checkFailed(this);
        return;
      }

      try {
        InputStream sockIn = s.getInputStream();
        long magic = Util.read8Bytes(sockIn);
        if (magic != MAGIC) {
          Util.log_debug("Not a SCAMPI node, magic doesn't match. Expected " + MAGIC + ", found " + magic + ".", this);
          checkFailed(this);
          return;
        }

        int length = Util.read4Bytes(sockIn);
        if (length <= 0) {
          Util.log_verbose("Got advert with length " + length + ".", this);
          checkFailed(this);
          return;
        }

        // The advert may arrive in several TCP segments, so read until it is complete.
        DataInputStream reader = new DataInputStream(sockIn);
        // The buffers are capped at 8192 bytes. For a length of 10000, the loop reads at most 8192
        // bytes and then at most the remaining 1808.
        ByteArrayOutputStream bufOut = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[Math.min(length, 8192)];

        int b = 0;
        int temp = 0;
        // Stops once length bytes have arrived or read returns -1 at end of stream; a read of 0
        // only repeats the loop.
        while (b < length && temp >= 0){
          temp = reader.read(chunk, 0, Math.min(chunk.length, length - b));
          if (temp > 0) {
            bufOut.write(chunk, 0, temp);
            b += temp;
          }
        }

        // An end of stream before the full length makes b smaller than length, which counts as a
        // failed check.
        if (b != length){
          Util.log_verbose("Failed to read advert.", this);
          checkFailed(this);
          return;
        }

        String adv = new String(bufOut.toByteArray(),"UTF-8");

        Gson gson = new Gson();
        PassiveAnnouncerAdvert ad = gson.fromJson(adv, PassiveAnnouncerAdvert.class);

        Util.log_debug("Advert received successfully. Sending my own advert", this);

        //sending out our own advert for the peer.
        OutputStream sout = s.getOutputStream();
        // This node's advert is sent only after the peer's advert has been read and parsed, which
        // matches ClientHandler's write-then-read order.
        sout.write(buffer);
        sout.flush();
        // Closing a socket's output stream closes the socket, so the peer reaches end of stream
        // right after this node's frame.
        sout.close();

        checkSuccessful(this.targetAddr, ad);

      }
      catch (JsonSyntaxException e) {
        Util.log_debug("Failed to parse JSON (" + e.getMessage() + ").", this);
        checkFailed(this);
      }
      catch (JsonIOException e) {
        Util.log_debug("Failed to read JSON (" + e.getMessage() + ").", this);
        checkFailed(this);
      }
      catch (IOException e) {
        Util.log_debug("Failed to get input stream (" + e.getMessage() + ").", this);
        checkFailed(this);
      }
      finally {
        // On this path the thread takes itself out of ongoingChecks, whether the check succeeded
        // or failed.
        synchronized (ongoingChecks) { ongoingChecks.remove(this); }
        try { s.close(); } catch (IOException e) { }
      }
    }
  }

  private void reachableAddress(Inet4Address address) {
    Util.log_verbose("Found reachable address: " + address.getHostAddress() + ".", this);
    // Skipping this node's own address stops it from discovering itself through its own server
    // socket.
    if (!address.equals(super.getBindAddress())) {
      Util.log_debug("Starting check thread for address: " + address.getHostAddress() + ".", this);
      
      // Connects to the same port this node listens on.
      CheckNode node = new CheckNode(address, port);
      synchronized (ongoingChecks) { ongoingChecks.add(node); }
      node.start();
    }else {
      Util.log_debug(address.getHostAddress() + " it's my own address. Not checking it", this);
    }
  }

  /**
   * Synchronized together with checkSuccessful, so adding and removing neighbors never overlap. A
   * neighbor that is not in the list is ignored, so a repeated loss report has no effect.
   */
  private synchronized void lostNeighbor(NetworkNeighbor neighbor) {
    if (neighbors.contains(neighbor)) {
      super.invokeOnLost(neighbor);
      neighbors.remove(neighbor);
      
      if (periodicReachabilityChecks.containsKey(neighbor)){
        Timer t = periodicReachabilityChecks.get(neighbor);
        if (t != null){
          // purge then cancel stops the Timer's thread, so this neighbor's CheckReachabilityTask
          // does not run again.
          t.purge();
          t.cancel();
        }
        periodicReachabilityChecks.remove(neighbor);
      }      
    }
  }

  private void checkFailed(CheckNode check) {
    Util.log_debug("Check failed for address: " + check.getTargetAddress().toString(), this);
  }

  /**
   * Reports each neighbor from the advert only if it is not already in neighbors, so a peer found
   * again by a later scan or connection is not reported twice.
   */
  private synchronized void checkSuccessful(InetAddress targetAddr, PassiveAnnouncerAdvert advert) {
    Util.log_debug("Check success, found: " + advert.scampi_id, this);
    List<NetworkNeighbor> nb = new LinkedList<NetworkNeighbor>(getNeighbors(targetAddr, advert));
    for (NetworkNeighbor n : nb) {
      if (!neighbors.contains(n)) {
        neighbors.add(n);
        
        CheckReachabilityTask task = new CheckReachabilityTask(n);
        Timer reachabilityTimer = new Timer();
        // The first reachability check comes one full period after discovery. With a recheckPeriod
        // of 300000 ms it runs at 5 minutes and then every 5 minutes.
        reachabilityTimer.scheduleAtFixedRate(task, recheckPeriod, recheckPeriod);
        periodicReachabilityChecks.put(n, reachabilityTimer);
        
        super.invokeOnFound(n);
      }
    }
  }
  
  /**
   * Pings one neighbor on each Timer tick and reports it lost when the ping fails.
   */
  private class CheckReachabilityTask extends TimerTask {
    private NetworkNeighbor neighbor = null;
    
    public CheckReachabilityTask(NetworkNeighbor n){
      neighbor = n;
    }
    
    public void run(){
      String address = neighbor.getAddressString();
      
      if (address.contains(":")){
        String[] tmp = address.split(":");
        if (tmp.length >= 1)
          address = tmp[0];
      }
      
      Util.log_verbose("Making periodic reachability check for: " + address, this);
      try {
        // If isReachable gets no answer within TCP_CONN_TIMEOUT ms, the neighbor is dropped.
        if (!InetAddress.getByName(address).isReachable(TCP_CONN_TIMEOUT)){
          Util.log_debug("Address " + address + " is no longer reachable. Removing neighbor", this);
          lostNeighbor(neighbor);
        }
      } catch (UnknownHostException ue){
        // An unknown host is only logged and the neighbor stays. This catch comes before the
        // IOException catch, which drops the neighbor, because UnknownHostException is a subclass
        // of IOException.
        Util.log_error("Unable to do reachability check for: " + address + " (" + ue.getMessage() + ").", this);
      } catch (IOException ie){
        Util.log_debug("IO exception when doing periodic reachability check for " + address + ". " + ie.getMessage(), this);
        lostNeighbor(neighbor);
      }
    }
  }

  /**
   * Reads cl_types and cl_params at the same index. Only "tcpcl" entries produce a neighbor, so an
   * advert with no tcpcl type yields an empty list.
   */
  private List<NetworkNeighbor> getNeighbors(InetAddress targetAddr, PassiveAnnouncerAdvert ad) {
    List<NetworkNeighbor> ret = new LinkedList<NetworkNeighbor>();
    for (int i = 0; i < ad.cl_types.length; ++i) {
      String cl = ad.cl_types[i];
      String params = ad.cl_params[i];
      //Currently only tcpcl supported.
      if (cl.equals("tcpcl")) {
        // For tcpcl, the paired parameter is the peer's listening port, written as decimal text.
        int port = Integer.parseInt(params);
        String ID = ad.scampi_id;
        NetworkNeighbor n = getTCPCLNeighbor(super.getComInterface(), targetAddr.getHostAddress(), port);
        n.resolveScampiID(ID);
        ret.add(n);
      }
    }

    return ret;
  }

  private NetworkNeighbor getTCPCLNeighbor(CommunicationInterface communicationInterface, String peerAddress, int peerPort) {
    // The "host:port" string set here is what CheckReachabilityTask later splits to get the host
    // to ping.
    return new CompositeNetworkNeighbor(peerAddress+":"+peerPort,
        NEIGHBOR_TYPE, "tcpcl",
        super.getComInterface(),
        getTCPCLBundleLinkBuilder(communicationInterface, peerAddress, peerPort, super.getBindAddress()),
        new Func.f<Boolean>() {
          // The supplied function returns true on every call.
          @Override public Boolean invoke() { return true; }
        });
  }

  /**
   * Returns a factory rather than a link. Each invoke builds a new TCPCLBundleLink, and its
   * streams are opened only when that link calls the inner function.
   */
  private Func.f<BundleLink> getTCPCLBundleLinkBuilder(final CommunicationInterface comInterface,
      final String peerAddress,
      final int peerPort,
      final InetAddress bindAddress) {
    return new Func.f<BundleLink>() {
      @Override
      public BundleLink invoke() {
        TCPCLBundleLink link =
            new TCPCLBundleLink(comInterface,
                new Func.f<Promise<Pair<InputStream, OutputStream>>>() {
              @Override
              public Promise<Pair<InputStream, OutputStream>> invoke() {
                // Opens the connection from the bind address to the peer's host and port on the
                // background executor, and returns a Promise of the stream pair.
                return Sockets.openStreams(peerAddress, peerPort, bindAddress, bgExecutor);
              }
            },
                "TCPCL @ " + peerAddress + ":" + peerPort);
        initOther(link);
        return link;
      }
    };
  }

  private void doneScanning() {
    Util.log_verbose("Done scanning.", this);
  }

  // ServerSocketListener implementation =======================================

  @Override
  public void newSocket(Socket s) {
    // Every accepted connection becomes a background task, and all of them share the same advert
    // buffer.
    ClientHandler task = new ClientHandler(s, this.buffer);
    this.bgExecutor.invoke(task, true);

  }

  @Override
  public void error(String error, boolean fatal) {
    Util.log_debug("ServerSocket failed (" + error + ").", this);
    // Non-fatal socket errors are only logged; a fatal one is passed on to listeners through
    // invokeOnError.
    if (fatal)
      super.invokeOnError(new Exception(error));
  }

}
