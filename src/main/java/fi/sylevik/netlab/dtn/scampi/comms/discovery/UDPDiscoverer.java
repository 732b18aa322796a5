package fi.sylevik.netlab.dtn.scampi.comms.discovery;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.comms.links.BundleLink;
import fi.sylevik.netlab.dtn.scampi.comms.links.TCPCLBundleLink;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.DatagramSocketListener;
import fi.sylevik.netlab.net.DatagramSocketThread;
import fi.sylevik.netlab.net.MulticastSocketReaderThread;
import fi.sylevik.netlab.net.Sockets;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.BloomFilter;
import fi.sylevik.netlab.util.Pair;
import fi.sylevik.netlab.util.func.Func;
import fi.sylevik.netlab.util.func.Promise;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements an UDP-based neighbor discovery protocol.
 * <p>
 * Probes are sent periodically to a multicast group (by default
 * "224.0.10.10" for IPv4 and "ff02::8:10" for IPv6). The probing interval
 * starts from an initial value and is multiplied after each probe, up to a
 * configurable maximum. Each probe carries a Bloom filter of the scampiIDs
 * already known to the sender.
 * <p>
 * A node receiving a probe that does not list it schedules an advertisement
 * of its own after a random dither, respecting a minimum interval between
 * successive advertisements.
 * <p>
 * Adverts from peers outside the bind address's subnet are ignored.
 * Neighbors are marked stale once per deletion period and removed on the
 * following period unless they have been heard from in between.
 */
public class UDPDiscoverer extends InetDiscoverer implements DatagramSocketListener {

  /* Settings descriptors */
  public static final String SETTING_ADDRESS = "address";
  public static final String SETTING_BUNDLE_SERVICE_TYPES = "bundleServiceTypes";
  public static final String SETTING_BUNDLE_SERVICE_PORTS = "bundleServicePorts";
  public static final String SETTING_INITIAL_PROBE = "initialProbe";
  public static final String SETTING_PROBE_MULTIPLE = "probeMultiple";
  public static final String SETTING_MAX_PROBE = "maxProbe";
  public static final String SETTING_MIN_AD_INTERVAL = "minInterval";
  public static final String SETTING_AD_DITHER = "intervalDither";
  public static final String SETTING_DELETE_PERIOD = "period";

  public static final String PORT_SETTING = "port";
  public static final String RECV_BUFFER_SIZE_SETTING = "bufferSize";

  public static final String DEFAULT_ADDRESS_IPV4 = "224.0.10.10";
  public static final String DEFAULT_ADDRESS_IPV6 = "ff02::8:10";
  public static final int DEFAULT_PORT = 6552;
  public static final int DEFAULT_BUFFER_SIZE = 10240;

  public static final long DEFAULT_INITIAL_PROBE = 1000; // 1 second
  public static final double DEFAULT_PROBE_PERIOD_MULTIPLE = 2.0;
  public static final long DEFAULT_PROBE_MAX_PERIOD = 300000; // 5 minutes
  public static final long DEFAULT_MIN_AD_INTERVAL = 10000; // 10 seconds
  public static final int DEFAULT_AD_DITHER = 5000; // 5 second max dither

  public static final long DEFAULT_DELETE_PERIOD = 300000; // 5 minutes

  private int port = DEFAULT_PORT;
  private int buffSize = DEFAULT_BUFFER_SIZE;
  private long initial_probe_period = DEFAULT_INITIAL_PROBE;
  private double probe_period_multiple = DEFAULT_PROBE_PERIOD_MULTIPLE;
  private long max_probe_period = DEFAULT_PROBE_MAX_PERIOD;
  private volatile boolean ad_scheduled = false;
  private long ad_next_allowed = 0;
  private long ad_min_interval = DEFAULT_MIN_AD_INTERVAL;
  private int ad_interval_dither = DEFAULT_AD_DITHER;

  private MulticastSocketReaderThread readerThread;
  private InetAddress listenAddr;
  private DatagramSocket sending_socket;
  private UDPAdvert my_advert;
  private final Object neighborLock = new Object();

  /* neighbors shared between the sending and reception threads */
  private final Map<UDPDiscoveryNeighbor, NeighborEntry> discoveredNeighbors =
      new LinkedHashMap<UDPDiscoveryNeighbor, NeighborEntry>();

  private static class NeighborEntry {
    public UDPDiscoveryNeighbor neighbor;
    public volatile boolean stale;

    public NeighborEntry(UDPDiscoveryNeighbor neighbor) {
      this.neighbor = neighbor;
      this.stale = false;
    }
  }

  private Timer sending_timer = new Timer("UDPDiscoverer Sender", true);
  private Timer delete_timer = new Timer("UDPDiscoverer Deletion", true);
  private DeleteTask delete_task = null;

  private long delete_period = DEFAULT_DELETE_PERIOD;

  private Random RNG = new Random();

  /* ================================ LIFE-CYCLE ================================ */

  @Override
  public void initFromSettings(Settings settings, CommunicationInterface comInterface)
  throws SettingsException {
    super.initFromSettings(settings, comInterface);

    // Parse the settings
    if (settings.containsSetting(SETTING_INITIAL_PROBE)) {
      initial_probe_period = settings.getLongSetting(SETTING_INITIAL_PROBE, 1, Long.MAX_VALUE);
    }
    if (settings.containsSetting(SETTING_PROBE_MULTIPLE)) {
      probe_period_multiple = settings.getDoubleSetting(SETTING_PROBE_MULTIPLE, 0.01, Double.MAX_VALUE);
    }
    if (settings.containsSetting(SETTING_MAX_PROBE)) {
      max_probe_period = settings.getLongSetting(SETTING_MAX_PROBE, 1, Long.MAX_VALUE);
    }
    if (settings.containsSetting(SETTING_MIN_AD_INTERVAL)) {
      ad_min_interval = settings.getLongSetting(SETTING_MIN_AD_INTERVAL, 1, Long.MAX_VALUE);
    }
    if (settings.containsSetting(SETTING_AD_DITHER)) {
      ad_interval_dither = settings.getIntSetting(SETTING_AD_DITHER, 1, Integer.MAX_VALUE);
    }
    if (settings.containsSetting(SETTING_DELETE_PERIOD)) {
      delete_period = settings.getLongSetting(SETTING_DELETE_PERIOD, 1, Long.MAX_VALUE);
    }
    if (settings.containsSetting(PORT_SETTING)) {
      port = settings.getIntSetting(PORT_SETTING, 1, 65535);
    }
    if (settings.containsSetting(RECV_BUFFER_SIZE_SETTING)) {
      buffSize = settings.getIntSetting(RECV_BUFFER_SIZE_SETTING, 1, 65507);
    }
    String addressStr;
    if (settings.containsSetting(SETTING_ADDRESS)) {
      addressStr = settings.getSetting(SETTING_ADDRESS);
    } else {
      // Pick the default group matching the bind address family
      InetAddress bind = super.getBindAddress();
      if (bind instanceof Inet6Address) {
        addressStr = DEFAULT_ADDRESS_IPV6;
      } else if (bind instanceof Inet4Address) {
        addressStr = DEFAULT_ADDRESS_IPV4;
      } else {
        throw new SettingsException("Unknown bind address type: " + bind.getHostAddress() + ".");
      }
    }
    // Attempt to resolve the address itself
    InetAddress addr;
    try {
      addr = InetAddress.getByName(addressStr);
    } catch (Exception e) {
      throw new SettingsException("Invalid address '" + addressStr + "' for discoverer '" +
          settings.getNamespace() + "'.");
    }
    listenAddr = addr;
    // Set up the probe
    my_advert = setupAdvert(settings);
    // Check that we can create the sending socket
    try {
      sending_socket = setupSendingSocket(listenAddr);
    } catch (IOException e) {
      throw new SettingsException(e.getMessage());
    }
  }

  @Override
  public void start(InetAddress bindAddress) {
    // check if the neighbor discovery thread has been created
    if (readerThread == null) {
      readerThread = new MulticastSocketReaderThread();
      readerThread.addListener(this);
      try {
        readerThread.initWith(listenAddr,
            port,
            NetworkInterface.getByInetAddress(super.getBindAddress()));
      } catch (Exception e) {
        Util.log_error("Failed to start discoverer (" + e.getMessage() + ").", this);
        return;
      }
      readerThread.addShutdownCallback(new DatagramSocketThread.ShutdownCallback() {
        @Override
        public void didShutdown(DatagramSocketThread thread) {
          clearAllNeighbors();
          invokeOnStopped();
        }
      });
      Thread t = new Thread(readerThread, "UDPDiscoverer");
      t.start();
    }
    // A stopped discoverer closed its sending socket; a new start opens another
    if (sending_socket.isClosed()) {
      try {
        sending_socket = setupSendingSocket(listenAddr);
      } catch (Exception e) {
        Util.log_error("Failed to start discoverer (" + e.getMessage() + ").", this);
        return;
      }
    }
    // Start probing
    ProberTask task = new ProberTask();
    if (sending_timer == null) {
      sending_timer = new Timer("UDPDiscoverer", true);
    }
    sending_timer.schedule(task, task.period);

    // start a background timer for checking discovered neighbors
    // note that we mark the entries as stale now to keep
    // discoveredNeighbors threadsafe
    if (delete_task == null) {
      if (delete_timer == null) {
        delete_timer = new Timer("UDPDiscoverer Deletion", true);
      }
      delete_task = new DeleteTask();
      delete_timer.scheduleAtFixedRate(delete_task, delete_period, delete_period);
    }
  }

  @Override
  public void stop() {
    stopTimers();
    sending_socket.close();
    if (readerThread != null) {
      readerThread.stop();
      // A later start() makes a new reader
      readerThread = null;
    }
  }

  /* ================================ PROCESSING ================================ */

  private void handleData(byte[] buffer, int offset, int len) {
    handleData(buffer, offset, len, null);
  }

  private void handleData(byte[] buffer, int offset, int len, InetAddress source) {
    // Ignore packets with invalid bounds
    if (len <= 0) {
      return;
    } else if (offset < 0) {
      return;
    } else if (offset + len > buffer.length) {
      return;
    }
    // Construct strings
    String payload;
    try {
      payload = new String(buffer, offset, len, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Util.log_verbose("Unsupported encoding (" + e.getMessage() + ").", this);
      return;
    }

    // Construct the advert object from the payload
    Gson gson = new Gson();
    UDPAdvert ad;
    try {
      ad = gson.fromJson(payload, UDPAdvert.class);
    } catch (JsonSyntaxException e) {
      Util.log_verbose("Received malformed JSON: " + payload + ".", this);
      return;
    } catch (Exception e) {
      Util.log_verbose("Received malformed JSON: " + payload + ".", this);
      return;
    }
    // Valid JSON may still lack the fields that are used below
    if (ad == null || ad.scampi_id == null || ad.cl_types == null || ad.cl_ports == null) {
      Util.log_verbose("Received an incomplete advert: " + payload + ".", this);
      return;
    }

    // Check if this probe is for our reality
    InetAddress dest;
    try {
      dest = InetAddress.getByName(ad.destination_ip);
    } catch (UnknownHostException e) {
      Util.log_verbose("Failed to resolve " + ad.destination_ip + ".", this);
      return;
    }
    if (!dest.equals(listenAddr) || ad.scampi_id.equals(super.getScampiID().toString())) {
      // Not addressed to our group, or our own advert
      return;
    }

    // Validate that the sender of the advert is in our own
    // subnet.
    try {
      InetAddress bind_addr = super.getBindAddress();
      InetAddress remote_addr = InetAddress.getByName(ad.ip);
      if (source == null || !remote_addr.equals(source)) {
        Util.log_debug("Rejecting packet. Advertised address does not match the packet source. " +
            "(advertised: " + remote_addr.getHostAddress() + ", source: " +
            (source == null ? "unknown" : source.getHostAddress()) + ").", this);
        return;
      }
      if (!Util.isInSameSubnet(bind_addr, remote_addr)) {
        Util.log_debug("Rejecting packet. Remote peer is not in the same subnet. " +
            "(peer: " + remote_addr.getHostAddress() + ", bind: " + bind_addr.getHostAddress() + ").", this);
        return;
      }
    } catch (Exception e) {
      // Any failure here drops the packet
      Util.log_error("Subnet check failed. (" + e.getMessage() + ")");
      return;
    }

    // Here we have the valid advertisement
    Collection<UDPDiscoveryNeighbor> neighbors = getNeighbors(ad);
    // Update the neighbor table under the lock
    synchronized (neighborLock) {
      for (UDPDiscoveryNeighbor n : neighbors) {
        if (discoveredNeighbors.containsKey(n)) {
          NeighborEntry entry = discoveredNeighbors.get(n);
          if (ad.disc_id == entry.neighbor.sessionID) {
            // Mark this neighbor as non-stale, as it has recently
            // been re-seen.
            entry.stale = false;
          } else {
            super.invokeOnLost(entry.neighbor);
            entry.neighbor = n;
            entry.stale = false;
            super.invokeOnFound(entry.neighbor);
          }
        } else {
          Util.log_verbose("New neighbor '" + ad.scampi_id + "', ip: '" + ad.ip +
              "'. Bind address: " + super.getBindAddress().getHostAddress() + ".", this);
          NeighborEntry entry = new NeighborEntry(n);
          discoveredNeighbors.put(entry.neighbor, entry);
          super.invokeOnFound(n);
        }
      }
    }
    // Process the probe if this is one
    if (ad.probe) {
      try {
        handleProbe(ad);
      } catch (IOException e) {
        Util.log_error("Probe handling failed (" + e.getMessage() + ").");
      }
    }
  }

  /* ================================ AD HANDLING ================================ */

  private void handleProbe(UDPAdvert probe) throws IOException {
    // Safety check
    if (!probe.probe) {
      return;
    }
    BloomFilter knownFilter = probe.getKnown();
    // The probe is for our reality, but we should not advertise
    // ourselves if we are known already. Check that.
    if (knownFilter.contains(super.getScampiID().toString().getBytes("UTF-8"))) {
      return;
    }
    // We are not known by this probe, but if we are scheduled
    // to advertise ourselves, then dont react further.
    if (this.ad_scheduled) {
      return;
    }
    // Schedule a new advertisement. As there is a minimum interval
    // between successive advertisements, react to that.
    ad_scheduled = true;
    long now = super.currentTimeMillis();
    long min_interval = ad_next_allowed - now;
    if (min_interval < 0) {
      min_interval = 0;
    }
    long interval = min_interval + RNG.nextInt(ad_interval_dither);
    AdvertiserTask task = new AdvertiserTask();
    if (sending_timer != null) {
      sending_timer.schedule(task, interval);
    }
    Util.log_debug("Scheduled advert in " + (interval) + "milliseconds.", this);
  }

  /* ================================ CONFIG PARSING ================================ */

  private UDPAdvert setupAdvert(Settings settings) throws SettingsException {
    UDPAdvert ad = new UDPAdvert();
    ad.scampi_id = super.getScampiID().toString();
    ad.ip = super.getBindAddress().getHostAddress();
    ad.destination_ip = listenAddr.getHostAddress();

    // Process the address: remove the interface part
    int idx = ad.ip.indexOf("%");
    if (idx > 0) {
      ad.ip = ad.ip.substring(0, idx);
    }
    // Extract bundle service type/port config
    String cl_types = settings.getSetting(SETTING_BUNDLE_SERVICE_TYPES);
    if (cl_types == null) {
      throw new SettingsException("No CL types to advertise for announcer '" +
          settings.getNamespace() + "'. Please add '" +
          settings.getNamespace() + "." + SETTING_BUNDLE_SERVICE_TYPES
          + "' to your configuration.");
    }
    String[] types = cl_types.split(",");

    String cl_ports = settings.getSetting(SETTING_BUNDLE_SERVICE_PORTS);
    if (cl_ports == null) {
      throw new SettingsException("No CL ports to advertise for announcer '" +
          settings.getNamespace() + "'. Please add '" +
          settings.getNamespace() + "." + SETTING_BUNDLE_SERVICE_PORTS
          + "' to your configuration.");
    }
    String[] ports = cl_ports.split(",");

    if (types.length != ports.length) {
      throw new SettingsException(
          "Number of elements for '" + SETTING_BUNDLE_SERVICE_TYPES + "' and '"
              + SETTING_BUNDLE_SERVICE_PORTS + "' must match. Found "
              + types.length + " vs " + ports.length + ".");
    }

    // loop through the arrays
    ad.cl_ports = new int[types.length];
    ad.cl_types = new String[types.length];
    for (int i = 0; i < types.length; i++) {
      String type = types[i].trim();
      String port = ports[i].trim();
      int cl_port;
      try {
        cl_port = Integer.parseInt(port);
      } catch (NumberFormatException e) {
        throw new SettingsException(
            "Invalid " + SETTING_BUNDLE_SERVICE_PORTS + " element value for '" +
                settings.getNamespace() + "'. Expected an integer, found '"
                + port + "'");
      }
      if (cl_port <= 0 || cl_port > 65535) {
        throw new SettingsException(
            "Invalid " + SETTING_BUNDLE_SERVICE_PORTS + " element value for '" +
                settings.getNamespace() + "'. Expected 1..65535, found '"
                + cl_port + "'");
      }
      // Finally set the values to the advert
      ad.cl_types[i] = type;
      ad.cl_ports[i] = cl_port;
    }
    // Generate a discovery session ID to be sure that the
    // neighbors are known to have rebooted.
    Random rng = new Random();
    ad.disc_id = rng.nextLong();
    // Mark that this advert is not a probe
    ad.probe = false;
    return ad;
  }

  private DatagramSocket setupSendingSocket(InetAddress listenAddr)
      throws SettingsException, IOException {
    // Validate bind address
    InetAddress bind_addr = super.getBindAddress();
    if (listenAddr instanceof Inet6Address && !(bind_addr instanceof Inet6Address)) {
      throw new SettingsException("Bind address is not same type as destination address.");
    } else if (listenAddr instanceof Inet4Address && !(bind_addr instanceof Inet4Address)) {
      throw new SettingsException("Bind address is not same type as destination address.");
    }

    // Open a temporary socket to obtain a free local port
    DatagramSocket sock = new DatagramSocket();
    // Ask for the bound port
    int local_port = sock.getLocalPort();
    // Kill this socket
    sock.close();
    // Now we know the random port. Get the socket
    DatagramSocket result;
    if (listenAddr.isMulticastAddress()) {
      result = new MulticastSocket(new InetSocketAddress(bind_addr, local_port));
    } else {
      result = new DatagramSocket(local_port, bind_addr);
    }
    return result;
  }

  /* ================================ NEIGHBOR GETTER ================================ */

  private List<UDPDiscoveryNeighbor> getNeighbors(UDPAdvert ad) {
    List<UDPDiscoveryNeighbor> ret = new LinkedList<UDPDiscoveryNeighbor>();
    // loop through all advertisements
    for (int i = 0; i < ad.cl_types.length; i++) {
      if (ad.cl_types[i].equals("tcpcl")) {
        // extract advertisement paramters, this is valid
        // only for a TCPCL
        int port = ad.cl_ports[i];
        String ID = ad.scampi_id;
        // create a new potential neighbor
        UDPDiscoveryNeighbor n = this.getTCPCLNeighbor(super.getComInterface(), ad.ip, port, ID, ad.disc_id);
        n.resolveScampiID(ID);
        super.initOther(n);
        ret.add(n);
      }
    }
    return ret;
  }

  private UDPDiscoveryNeighbor getTCPCLNeighbor(CommunicationInterface communicationInterface, String peerAddress,
      int peerPort, final String peerID, long sessionID) {
    return new UDPDiscoveryNeighbor(peerID, peerAddress + ":" + peerPort,
        "TCPCL",
        sessionID,
        super.getComInterface(),
        // BundleLink builder
        getTCPCLBundleLinkBuilder(communicationInterface, peerAddress, peerPort, super.getBindAddress()),
        // Leader definition
        new Func.f<Boolean>() {
          @Override
          public Boolean invoke() {
            return peerID.compareTo(getScampiID().toString()) > 0;
          }
        });
  }

  private Func.f<BundleLink> getTCPCLBundleLinkBuilder(final CommunicationInterface comInterface,
      final String peerAddress, final int peerPort, final InetAddress bindAddress) {
    return new Func.f<BundleLink>() {
      @Override
      public BundleLink invoke() {
        TCPCLBundleLink link = new TCPCLBundleLink(comInterface,
            new Func.f<Promise<Pair<InputStream, OutputStream>>>() {
              @Override
              public Promise<Pair<InputStream, OutputStream>> invoke() {
                return Sockets.openStreams(peerAddress, peerPort,
                    bindAddress, bgExecutor);
              }
            },
            "TCPCL @ " + peerAddress + ":" + peerPort);
        initOther(link);
        return link;
      }
    };
  }

  /* ================================ TIMER HANDLERS ================================ */

  private void stopTimers() {
    // Kill timers
    if (delete_task != null) {
      delete_task.cancel();
      delete_task = null;
    }
    if (sending_timer != null) {
      sending_timer.purge();
      sending_timer.cancel();
      sending_timer = null;
    }
    if (delete_timer != null) {
      delete_timer.purge();
      delete_timer.cancel();
      delete_timer = null;
    }
  }

  private void clearAllNeighbors() {
    synchronized (neighborLock) {
      // Invalidate all the neighbors
      for (Map.Entry<UDPDiscoveryNeighbor, NeighborEntry> entry : discoveredNeighbors.entrySet()) {
        super.invokeOnLost(entry.getValue().neighbor);
      }
      discoveredNeighbors.clear();
    }
  }

  private class AdvertiserTask extends TimerTask {
    @Override
    public void run() {
      byte[] payload;
      try {
        payload = my_advert.getAsBytes();
      } catch (UnsupportedEncodingException e) {
        Util.log_error("Failed to generate advertisement. (" + e.getMessage() + ")", this);
        cleanState();
        return;
      }
      DatagramPacket p = new DatagramPacket(payload, payload.length,
          listenAddr, port);
      try {
        sending_socket.send(p);
      } catch (IOException e) {
        Util.log_error("Announcer failed to send a packet (" + e.getMessage() + ").", this);
        cleanState();
        return;
      }
      cleanState();
    }

    private void cleanState() {
      ad_next_allowed = currentTimeMillis() + ad_min_interval;
      ad_scheduled = false;
    }
  }

  private class ProberTask extends TimerTask {
    private long period = initial_probe_period;

    @Override
    public void run() {
      UDPAdvert probe = getProbe();
      if (probe == null) {
        return;
      }
      byte[] payload;
      try {
        payload = probe.getAsBytes();
      } catch (UnsupportedEncodingException e) {
        Util.log_error("Failed to generate probe. (" + e.getMessage() + ")", this);
        return;
      }
      DatagramPacket p = new DatagramPacket(payload, payload.length,
          listenAddr, port);
      try {
        sending_socket.send(p);
      } catch (IOException e) {
        Util.log_error("Announcer failed to send a packet (" + e.getMessage() + "). " +
            UDPDiscoverer.this.toString() + ", bound to: " + bindAddress.getHostAddress() + ".", this);
      }
      // Schedule the next probe with a longer period, also after a failed send
      ProberTask task = new ProberTask();
      task.period = Math.round(period * probe_period_multiple);
      if (task.period > max_probe_period) {
        task.period = max_probe_period;
      }
      if (sending_timer != null) {
        sending_timer.schedule(task, task.period);
      }

    }

    private UDPAdvert getProbe() {
      UDPAdvert probe = my_advert.getCopy();
      probe.probe = true;
      // Generate a Bloom filter with known neighbors
      BloomFilter known = new BloomFilter(UDPAdvert.KNOWN_FILTER_BITS, UDPAdvert.KNOWN_FILTER_HASHES);

      synchronized (neighborLock) {
        for (Map.Entry<UDPDiscoveryNeighbor, NeighborEntry> entry : discoveredNeighbors.entrySet()) {
          NeighborEntry e = entry.getValue();
          try {
            known.add(e.neighbor.scampiID.getBytes("UTF-8"));
          } catch (UnsupportedEncodingException ex) {
            Util.log_error("Failed to generate probe. (" + ex.getMessage() + ")");
            return null;
          }
        }
      }
      // Map the content of the 'known' field of the probe
      try {
        probe.setKnown(known);
      } catch (UnsupportedEncodingException e) {
        Util.log_error("Failed to generate probe. (" + e.getMessage() + ")");
        return null;
      }
      return probe;
    }
  }

  private class DeleteTask extends TimerTask {
    public boolean active = true;

    @Override
    public void run() {
      if (!active) {
        return;
      }
      synchronized (neighborLock) {
        LinkedList<UDPDiscoveryNeighbor> removeList = new LinkedList<UDPDiscoveryNeighbor>();
        // Find out the deprecated neighbors.
        for (Map.Entry<UDPDiscoveryNeighbor, NeighborEntry> entry : discoveredNeighbors.entrySet()) {
          NeighborEntry e = entry.getValue();
          if (e.stale) {
            removeList.add(entry.getKey());
          } else {
            e.stale = true;
          }
        }
        // Remove the stale neighbors after the traversal to not
        // crash the for-loop used for detection.
        for (UDPDiscoveryNeighbor n : removeList) {
          // The entry holds the neighbor as last found, which may be newer than the key
          invokeOnLost(discoveredNeighbors.remove(n).neighbor);
        }
      }
    }
  }

  @Override
  public String toString() {
    return super.getName() + " - UDPDiscoverer: " +
        listenAddr.getHostAddress() + ", port: " +
        port + ", max interval: " + max_probe_period +
        " ms, delete interval: " + delete_period + " ms";
  }

  /* ================================ COMMUNICATION CALLBACKS ================================ */

  @Override
  public void gotPacket(DatagramSocketThread thread, DatagramPacket packet) {
    handleData(packet.getData(), packet.getOffset(), packet.getLength(), packet.getAddress());
  }

  @Override
  public void error(DatagramSocketThread thread, String message) {
    Util.log_error("Multicast socket reader failed: " + message + ".", this);
    stopTimers();
    thread.stop();
  }

}
