package cydarex.jrun;

import cydarex.jrun.util.RB;
import cydarex.jrun.util.StringUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Base class for socket server services that receive requests on a port.
 * This base class provides a set of attributes and methods sufficient to
 * develop a generic service within the ThreadPool.
 *
 */
public abstract class NetworkService extends ServletService implements RunnableFactory {
    
  private ThreadPool pool;

  protected ServerSocket ss;
  protected String endpointInterface;
  protected int port;

  private Object guard = new Object();
  /**
   * Together with guard, this lets only one thread at a time block in ss.accept().
   */
  private boolean inAccept = false;

  protected MetricsManager metrics;

  /**
   * metric name suffix
   * for bytes received on this service
   */
  public static final String BYTES_IN = ".bytesIn";
   
  /**
   * metric name suffix
   * for bytes sent by the service
   */
  public static final String BYTES_OUT = ".bytesOut";
   
  /**
   * metric name suffix
   * for requests handled by this service
   */
  public static final String HANDLED_RQ = ".handledRq";
   
  /**
   * metric name suffix
   * for milliseconds spent handling requests
   */
  public static final String HANDLED_MS = ".handledMs";
   
  protected int metricsIndexIn;		// index for incoming metric updates (count)
  protected int metricsIndexOut;	// index for outgoing metric updates (count)
  protected int metricsServicedIndex;	// index for serviced requests
  protected int metricsElapsedIndex;	// index for serviced milliseconds

  boolean destroying = false;

  protected int backlog;
  protected String bindAddr;
  private int timeout;

  /**
   * Waits for a connection to arrive on the server socket.
   *
   * @return the accepted socket connection.
   */
  protected Socket accept() throws IOException, InterruptedException {
    synchronized (guard) {
      // if another thread is in accept, wait until its accept returns

      long start = System.currentTimeMillis();
      // Loops so that a wakeup while another thread still holds the slot waits again.
      while (true) {
        if (!inAccept) {
          inAccept = true;
          break;
        }
      
        // timeout is in milliseconds and bind() rejects values of zero or less, so this wait is
        // always bounded.
        guard.wait(timeout);
        long elapsed = System.currentTimeMillis() - start;

        // Elapsed time counts from the first entry, not from each wait. With a timeout of 30000, a
        // thread still locked out after 30 s gives up with InterruptedException.
        if (inAccept && elapsed >= timeout) {
          throw new InterruptedException(RB.getString(this, "TcpServiceEndpoint.EndpointTimedout", new Integer(timeout)));
        }
      }
    }
    
    // a socket failure while destroying is reported as an interrupt

    Socket s = null;
    try {
      s = ss.accept();
    }
    catch (SocketException se) {
      // destroy() sets destroying and then closes ss. That makes a blocked accept fail, and the
      // failure is turned into the shutdown interrupt.
      if (!destroying) {
        throw se;
      }
      else {
        throw new InterruptedException();
      }
    }
    finally {
      // The slot is released on every path, including exceptions. One waiting thread is woken.
      synchronized (guard) {
        inAccept = false;
        guard.notify();
      }
    }
    // The same timeout also bounds each blocking read on the connection.
    s.setSoTimeout(timeout);
    
    // Check to see if the connection comes from a host allowed

    if (endpointInterface != null) {
      // When the interface is null or "*", any peer is accepted. Otherwise the pattern is tried on
      // the numeric address first, then on the host name, which can mean a reverse lookup.
      if (!endpointInterface.equals("*")) {
        String hostAddr = s.getInetAddress().getHostAddress();
        if (!StringUtils.matchString(endpointInterface, hostAddr)  &&
            !StringUtils.matchString(endpointInterface, s.getInetAddress().getHostName()))  {
          // A rejected peer's socket is closed before the exception is raised.
          s.close();
          throw new IOException(RB.getString(this, "TcpServiceEndpoint.InvalidConnect", endpointInterface, s.getInetAddress().getHostAddress()));
        }
      }
    }
    return s;
  }
  
  /**
   * Binds the service network port on endpoint.main.bindaddress
   * and reads the endpoint timeout.
   */
  protected void bind() throws IOException {
    // if bindAddr is *, there is no InetAddress
    
    InetAddress inetaddr = null;
    try {
      // For "*", inetaddr stays null and the socket listens on all local addresses.
      if (!"*".equals(bindAddr)) {
        inetaddr = InetAddress.getByName(bindAddr);
      }
    }
    catch (UnknownHostException e) {
      // An unresolvable address is only logged. The bind then goes ahead with a null address,
      // meaning all addresses.
      getLogger().logWarning(RB.getString(this, "TcpServiceEndpoint.ErrorBinding", bindAddr), e);
    }

    try {
      ss = new ServerSocket(port, backlog, inetaddr);
    }
    catch (BindException e) {
      // Replaced by a message naming the port. The original exception is not attached.
      throw new BindException(RB.getString(this, "TcpServiceEndpoint.PortInUse", new Integer(port)));
    }

    // The parameter is in seconds, so 30 gives 30000 ms. If it is missing, -1 gives -1000 and the
    // check below rejects it.
    timeout = 1000 * getIntegerParameter("endpoint.main.timeout", -1);

    if (timeout <= 0) {
      String parameter = getInitParameter("endpoint.main.timeout");
      throw new java.lang.IllegalArgumentException(RB.getString(this, "TcpServiceEndpoint.InvalidTimeout", parameter));
    }
  }

  /**
   * Should return an instance of a Runnable to be associated
   * with a thread to handle a socket connection, or null if
   * the service should no longer run requests.
   *
   * @return Runnable instance of Runnable containing the socket
   *	originally returned by <i>Socket s = accept()</i>
   * @exception InterruptedException on service shutdown
   */
  public abstract Runnable createRunnable() throws InterruptedException;

  /**
   * Free up the resources allocated to the Runnable.
   *
   * @param r the Runnable instance to destroy
   * @param problemCode if 0 then normal, or one of the factory fault codes
   */
  public abstract void destroyRunnable(Runnable r, int problemCode);

  /**
   * Called when the service is being destroyed.
   * This method should be overridden by all services.
   */
  public void destroy() {
    // Must be set before ss is closed so that accept() reports the close as an interrupt.
    destroying = true;
    pool.shutdown();

    try {
      ss.close();
    }
    catch (IOException ioe) {
    }

    super.destroy();
  }
  /**
   * Return the metric index for metrics bytes in.
   *
   * @return int metric index
   */
  public int getInputMetricIndex() {
    return metricsIndexIn;
  }
  /**
   * Get the metrics manager for this service.
   *
   * @return metrics manager
   */
  public MetricsManager getMetricsManager() {
    return metrics;
  }
  /**
   * Return the metric index for metrics bytes out.
   *
   * @return int metric index
   */
  public int getOutputMetricIndex() {
    return metricsIndexOut;
  }

  /**
   * Return the metric index for total serviced requests.
   *
   * @return int metric index
   */
  public int getServicedMetricIndex() {
    return metricsServicedIndex;
  }

  /**
   * Get the timeout in milliseconds.
   *
   * @return int timeout in milliseconds
   */
  protected int getTimeout() {
    return timeout;
  }
  /**
   * Call this from your init(). It checks the license, sets up the
   * metrics, binds the endpoint and configures the thread pool.
   *
   * @exception Exception an exceptional error in init, takes server offline
   */
  public void init() throws Exception {
    // check the license for this service
    
    License license = (License)findService("jrun.License");
    // The license is checked before any metrics, socket or pool is created.
    if (license == null) {
      throw new Exception(RB.getString(this, "NetworkService.NoLicense"));
    }

    // look up the metrics manager, falling back to a no-op manager

    MetricsManager mgr = (MetricsManager)findService("MetricsManager");
    // Metric names are the service name plus a suffix, for example "web.bytesIn". All four are
    // created with reset set to true.
    if (mgr != null) {
      String service = getServiceName();

      // create metrics

      int index0 = mgr.createMetric(service + BYTES_IN, true);
      int index1 = mgr.createMetric(service + BYTES_OUT, true);
      int index2 = mgr.createMetric(service + HANDLED_RQ, true);
      int index3 = mgr.createMetric(service + HANDLED_MS, true);

      // cache info about the metrics

      metrics = mgr;
      metricsIndexIn = index0;
      metricsIndexOut = index1;
      metricsServicedIndex = index2;
      metricsElapsedIndex = index3;
    }
    else {
      // The indices keep their default 0, which the no-op manager ignores.
      metrics = new NoopMetricsManager();
    }

    // get bindAddr
    
    bindAddr = getStringParameter("endpoint.main.bindaddress", "*");
    // -1 marks a missing port, which stops init before any bind.
    port = getIntegerParameter("endpoint.main.port", -1);
    if (port == -1) {
      throw new BindException(RB.getString(this, "TcpServiceEndpoint.PortMissing"));
    }
    backlog = getIntegerParameter("endpoint.main.backlog", 1000);
    endpointInterface = getStringParameter("endpoint.main.interface", "127.0.0.1");
    bind();

    // let the server know the operation is ready
      
    getLogger().logInfo(RB.getString(this, "TcpServiceEndpoint.Ready", getServiceName(), bindAddr + ":" + port));
    
    // Setup Thread pool limits
    
    pool = new ThreadPool(getServiceName(), this, getLogger(),
        getMetricsManager());
    pool.setMaxThreads(getIntegerParameter("endpoint.main.max.threads", 10));
    pool.setMinThreads(getIntegerParameter("endpoint.main.min.threads", 1));
      
    // start off with the default number of active threads, but never
    // run more threads than the maximum concurrency provided in the
    // license file.
    
    int maxThreads = license.getMaxConcurrency();
    int activeThreads = 
          getIntegerParameter("endpoint.main.active.threads", 5);
    // A license concurrency of 0 means no cap. Otherwise the smaller value wins, so a license of 3
    // with 5 configured gives 3.
    if (maxThreads == 0) {
      pool.setActiveThreads(activeThreads);
    }
    else {
      pool.setActiveThreads(maxThreads < activeThreads ?
          maxThreads : activeThreads);
    }    
  }
  /**
   * Should return either the same instance passed or
   * another instance to be associated with a thread
   * to handle a socket connection, or null if
   * the service should no longer run requests.
   *
   * @return Runnable instance of Runnable containing the socket
   *	originally returned by <i>Socket s = accept()</i>
   * @exception InterruptedException on service shutdown
   */
  public abstract Runnable swapRunnable(Runnable r) throws InterruptedException;

  /**
   * Update the metrics to consider an end of a completed request.
   */
  public void updateRequestMetrics() {
    // metrics is still null before init.
    if (metrics != null) {
      // Time since the start that WorkerThread reports. It is cut to int when added below.
      long ms = System.currentTimeMillis() - WorkerThread.currentTimeMillis();

      // Locks the manager so that the count and the elapsed time change together.
      synchronized (metrics) {
        // increment handled requests
        // update elapsed time (millis)

        metrics.updateMetric(metricsServicedIndex, 1);
        metrics.updateMetric(metricsElapsedIndex, (int)ms);
      }
    }
  }
}
