/*
 * Fetches a set of update properties from a remote server and keeps one file in a configurable
 * directory that holds a user id as its first line and the time of the last check as its
 * modification time. create builds the single instance, and getUpdateProperty fetches lazily on
 * first use. It builds a URL from the server format string, the id and the encoded version, then
 * starts one Connector thread per proxy. Each Connector reports its loaded Properties to a shared
 * observer, which keeps the first non-empty result, sets finished and wakes the waiting caller;
 * after at most 30 seconds the remaining threads are interrupted.
 */
package com.sun.kvem.environment;

import com.sun.kvem.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 *
 * UpdateCentre provides ability to automatically receive
 * update properties (pop up messages etc.) from update server.
 */
public final class UpdateCentreImpl implements UpdateCentre {
  /**
   * Connect timeout in milliseconds, 10 seconds.
   */
  private static final Debug debug = Debug.create(UpdateCentreImpl.class);
  private static final String DEFAULT_TIMESTAMP_FILE_NAME = ".stmp";
  private static final int CONNECTION_TIMEOUT = 10000;
  /**
   * Upper bound in milliseconds that checkForUpdates waits for the first non-empty response;
   * CONNECTION_TIMEOUT separately limits each connector's connect phase.
   */
  private static final int UPDATE_TIMEOUT = 30000; // wait for response for 30 seconds

  /**
   * Shared instance returned by create; once it is set, later create calls return it and do not
   * use their arguments.
   */
  private static UpdateCentreImpl instance = null;
  private String server;
  private String uid;
  /**
   * Age in milliseconds that the stored timestamp must exceed before hasTimeElapsed reports true.
   */
  private long delay;
  private long timestamp;
  private String timestampDir;
  private String timestampFileName;
  private String agent;
  private String version;

  /**
   * Null until a connector returns a non-empty response; while it is null, each getUpdateProperty
   * call tries the fetch again.
   */
  private Properties properties;
  /**
   * Set by the observer when the first usable response arrives and never cleared, so results from
   * later connectors are dropped.
   */
  boolean finished;
  private String newVersion;

  private UpdateCentreImpl() {
  }

  private UpdateCentreImpl(final String server, final long delay,
                           final String version,
                           final String timestampDir,
                           final String timestampFileName) {
    setServer(server);
    setDelay(delay);
    setVersion(version);
    setTimestampDir(timestampDir);
    setTimestampFileName(timestampFileName);
    this.finished = false;

    timestamp = -1;
    uid = null;
    properties = null;

    // Sets the http.agent system property for the whole JVM, for example to "sjwtk/Linux" on
    // Linux.
    this.agent = "sjwtk/" + System.getProperty("os.name");
    System.setProperty("http.agent", this.agent);
  }

  public static UpdateCentreImpl create(final String server, final long delay,
                                        final String version,
                                        final String timestampDir,
                                        final String timestampFileName) {
    if (instance == null) {
      instance = new UpdateCentreImpl(server, delay, version, timestampDir, timestampFileName);
    }
    return instance;
  }

  /**
   * Caches the file's modification time; while the file is missing, readTimestamp returns -1, so
   * the file is checked again on every call until it appears.
   */
  public long getTimestamp() {
    if (timestamp == -1) {
      timestamp = readTimestamp();
    }
    return timestamp;
  }

  public boolean hasTimeElapsed() {

    long before = getTimestamp();
    long now = System.currentTimeMillis();

    // A missing timestamp counts as elapsed. Example: with delay 86400000 and before = now -
    // 90000000, 90000000 > 86400000 gives true; an age exactly equal to delay gives false.
    return (before == -1 || (now - before > delay));
  }

  /**
   * Creates or overwrites the timestamp file with the id as its only content, so the file's
   * modification time becomes the new check time. Returns that time, or -1 when uid is null or
   * writing fails; the timestamp field itself is not changed here.
   */
  public long updateTimestamp(String uid) {

    if (uid == null) {
      debug.println(2, "UID is null !");
      return -1;
    }

    long ts = -1;
    String dir = timestampDir;
    String fileName = dir + File.separator + timestampFileName;

    File file = new File(fileName);
    PrintWriter out = null;

    try {
      out = new PrintWriter(file);
      out.print(uid);
      out.flush();
      // Read after flush so the time reflects the written content; the writer is closed only
      // afterwards, in finally.
      ts = file.lastModified();
    } catch (IOException e) {
      debug.exception(3, e);
    } finally {
      if (out != null) {
        out.close();
      }
      debug.println(3, "Timestamp written to: {0}", file);
    }
    return ts;
  }

  /**
   * Falls back to the first line of the timestamp file when no id has been set; a null result
   * leaves the field null, so the file is read again on the next call.
   */
  public String getUID() {
    if (uid == null) {
      String ruid = readUID();
      if (ruid == null) {
        return null;
      }
      uid = ruid;
    }
    return uid;
  }

  public void setUID(String uid) {
    this.uid = uid;
  }

  private long readTimestamp() {
    String dir = timestampDir;
    String fileName = dir + File.separator + timestampFileName;

    File file = new File(fileName);

    if (file.exists()) {
      return file.lastModified();
    } else {
      debug.println(3, "Timestamp file doesn't exist!");
    }

    return timestamp;
  }

  private void setData(Properties properties) {
    this.properties = properties;
  }
  /* (non-Javadoc)
   * @see com.sun.kvem.environment.UpdateCentre#getUpdateProperty(java.lang.String)
   */
  public synchronized String getUpdateProperty(final String key) {
    String result = null;

    // A failed or timed-out attempt leaves properties null, so the next call tries again.
    // checkForUpdates waits on this same monitor, and wait releases it so the observer can notify.
    if (properties == null) {
      try {
        Set proxys = Utils.guessProxies();
        // check if proxy is set in system properties
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");

        try {
          // The system proxy is added to the guessed set only when both values are non-empty, so
          // it is tried in parallel with the others; a non-numeric port is logged and only this
          // proxy is skipped.
          if (host != null && port != null) {
            if (host.length() > 0 && port.length() > 0) {
              int nport = Integer.parseInt(port);
              Proxy toolbarProxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, nport));

              if (toolbarProxy != null) {
                proxys.add(toolbarProxy);
              }
            }
          }
        } catch (NumberFormatException nfe) {
          debug.exception(3, nfe);
        }

        // Any exception here, such as a malformed URL, is logged and leaves properties null, so
        // the method returns null.
        checkForUpdates(proxys);
      } catch (Exception e) {
        // checkForUpdates failed exceptionally
        debug.println(3, "Check for updates failed !");
        debug.exception(3, e);
      }
    }

    if (properties == null) {
      result = null;
    } else {
      result = properties.getProperty(key);
    }

    return result;
  }

  /**
   * Reads the first line of the timestamp file, trimmed, into the uid field. A missing file or any
   * read failure returns null; an empty file leaves the field unchanged.
   */
  private String readUID() {
    try {
      String dir = timestampDir;
      String fileName = dir + File.separator + timestampFileName;

      File file = new File(fileName);

      if (!file.exists()) {
        return null;
      }

      long ts = file.lastModified();
      BufferedReader reader = null;

      try {
        reader = new BufferedReader(new FileReader(file));

        String buf = reader.readLine();

        if (buf != null) {
          uid = buf.trim();
        }
      } finally {
        reader.close();
      }
    } catch (Exception e) {
      debug.exception(3, e);

      return null;
    }

    return uid;
  }

  private void setServer(String server) {
    this.server = server;
  }

  private void setDelay(long delay) {
    this.delay = delay;
  }

  private void setVersion(String version) {
    this.version = version;
  }

  private void setTimestampDir(String timestampDir) {
    this.timestampDir = timestampDir;
  }

  private void setTimestampFileName(String timestampFileName) {
    this.timestampFileName = timestampFileName;
  }

  /**
   * Treats the server string as a String.format pattern: the first %s gets the id, or the text
   * "null" when none is known, and the second gets the URL-encoded version. Example:
   * "...?id=%s&v=%s" with id "abc" and version "2.5 beta" gives "...?id=abc&v=2.5+beta".
   */
  private String fixServerURL(final String serverURL) {
    String encodedVersion = null;
    try {
      encodedVersion = URLEncoder.encode(this.version, "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      // no UTF-8 encoding available, use the version unencoded
      encodedVersion = this.version;
    }
    return String.format(serverURL, getUID(), encodedVersion);
  }

  /**
   * Returns whether a usable response arrived within UPDATE_TIMEOUT. With an empty proxy set no
   * thread starts, and the call waits the full 30 seconds before returning false.
   */
  private boolean checkForUpdates(Set<Proxy> proxys)
      throws MalformedURLException {

    // fix server string if needed
    String myServer = fixServerURL(server);

    // create URL object
    URL url = new URL(myServer);

    Observer dataRouterObserver = new Observer() {
      public synchronized void update(Observable o, Object arg) {
        Connector connector = (Connector) o;

        // update is synchronized on the observer, so connectors report one at a time and only the
        // first non-empty result is stored.
        if (finished) {
          return;
        }

        debug.println(3, "Notified from connector {0}",
                        connector);

        Properties props = (Properties) arg;

        // Connectors always notify, even after an error or a non-200 reply, but then with empty
        // properties. Those are ignored so that a slower proxy can still supply the data.
        if ((props != null) &&!props.isEmpty()) {
          finished = true;
          setData(props);

          // notifyAll needs the outer instance's monitor, which the waiting thread released by
          // calling wait.
          synchronized (UpdateCentreImpl.this) { // wake up main thread
            UpdateCentreImpl.this.notifyAll();
          }
        }
      }
    };

    Iterator it = proxys.iterator();
    List threads = new Vector();

    // connect to update server through each provided proxy. we use multiple
    // simultaneously running threads, because one of the provided proxies may
    // not work - i.e. connecting through it may block until timeout is reached.
    // but through the other proxy connection to update server may be successful.
    while (it.hasNext()) {
      // Stops starting further connectors once an earlier one has already delivered data.
      if (finished) {
        break;
      }

      Proxy proxy = (Proxy) it.next();

      Thread updater = new Thread(new Connector(proxy, url, dataRouterObserver));

      threads.add(updater);
      updater.start();
    }

    // wait for finished flag until update_timeout is reached
    synchronized (this) {
      try {
        if (!finished) {
          debug.println(3,
                          "Waiting until at least one connector finishes successfuly.");
          // A single bounded wait; the observer's notifyAll ends it early.
          wait(UPDATE_TIMEOUT);

          if (finished) {
            debug.println(3,
                            "Done. Update server responded!");
          } else {
            debug.println(3, "Timeout has been reached !");
          }
        }
      } catch (InterruptedException ie) {
        debug.exception(3, ie);
      }
    }

    // interrupt connector threads that are still running
    Iterator connectors = threads.iterator();

    // Interrupts only the connectors that are still running; a SecurityException from interrupt is
    // logged and the loop continues.
    while (connectors.hasNext()) {
      Thread conn = (Thread) connectors.next();

      if (conn.isAlive()) {
        try {
          debug.println(3, "kill {0}", conn);
          conn.interrupt();
        } catch (SecurityException se) {
          debug.exception(3, se);
        }
      }
    }

    threads.clear();
    it = null;

    return finished;
  }

  /**
   * One fetch attempt through a single proxy; its outcome goes to the observer passed at
   * construction.
   */
  class Connector extends Observable implements Runnable {
    private Properties data;
    private Proxy proxy;
    private URL url;
    private HttpURLConnection con;

    Connector(final Proxy proxy, final URL url, final Observer observer) {
      addObserver(observer);
      this.data = new Properties();
      this.proxy = proxy;
      this.url = url;
    }

    public void run() {
      try {
        debug.println(3,
                        "Opening connection to: {0} via proxy: {1}", url, proxy);

        // The request is routed through the given proxy; the connect timeout bounds only
        // connection setup, not reading the response.
        con = (HttpURLConnection) url.openConnection(proxy);
        con.setConnectTimeout(CONNECTION_TIMEOUT); // set timeout to 10 sec.
        con.setUseCaches(false); // do not use caches when fetching

        int rc = con.getResponseCode();

        // Only HTTP 200 is loaded, and the body is parsed in java.util.Properties format as
        // key=value lines.
        if (200 == rc) {
          InputStream inputStream = con.getInputStream();

          if (inputStream != null) {
            data.load(inputStream);
          }
        } else {
          debug.println(3, "Update server response code: {0}", rc);
        }
      } catch (java.net.UnknownHostException uhe) {
        debug.println(3,
                        "Unknown host exception for url: {0} opened via proxy: {1}", url,
                        proxy);
      } catch (IOException ioe) {
        debug.println(3, "Error reading stream.");
        debug.exception(3, ioe);
      } catch (Exception e) {
        debug.exception(3, e);
      } finally {
        // setChanged is required, otherwise notifyObservers does nothing. Running it in finally
        // guarantees exactly one report per connector, whatever happened.
        setChanged();
        notifyObservers(data);
      }
    }
  }
}
