/*
 * Polls the proxy's status about once a second on a daemon thread and, when a CONNECTING or
 * DISCONNECTING state lasts longer than the timeout, calls connect on the proxy and notifies
 * observers. Other states, a status change or an unreachable proxy restart the timer. Polling
 * continues while active is true.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.SdkLogger;

import java.util.Observable;

public class HangingProxyMonitor extends Observable implements Runnable {

  private InstanceControl proxy;
  private int timeoutMillis;
  private int lastValue = -1;
  private boolean active = false;
  private Thread monitorThread = null;

  public static void main(String[] args) throws Exception {
    InstanceControl s = InstanceControl.fromConfig();
    HangingProxyMonitor monitor = new HangingProxyMonitor(s, 5000);
    monitor.start();
    while(true) {
      Thread.sleep(200);
    }
  }

  public HangingProxyMonitor(InstanceControl proxy, int timeoutMillis) {
    this.proxy = proxy;
    this.timeoutMillis = timeoutMillis;
  }

  /* {@inheritDoc} */
  public final void run() {
    // lastValue starts at -1 and is never changed in this class, so this early return happens only
    // when the monitor was built with a timeout of -1.
    if (timeoutMillis == lastValue) {
      return;
    }

    long currentStateSince = System.currentTimeMillis();
    String currentState = "";
    String prevState = "";
    boolean stateIsTransient = false;

    while (active) {
      stateIsTransient = "CONNECTING".equals(currentState) || "DISCONNECTING".equals(currentState);

      // The timer restarts on each pass unless the state is unchanged and transient, so only a
      // transient state seen on consecutive polls can time out.
      if (!prevState.equals(currentState) || !stateIsTransient) {
        currentStateSince = System.currentTimeMillis();
      }
      prevState = currentState;

      try {
        // On the first pass prevState is still empty, so it is seeded with a fresh status.
        if ("".equals(prevState)) {
          prevState = proxy.getStatus();
        }
        currentState = proxy.getStatus();
      } catch (Exception proxyNotAvailable) {
        // An unreachable proxy is treated as if the state had changed.
        currentStateSince = System.currentTimeMillis();
        // An unreachable proxy adds a 2 second back-off on top of the 1 second poll delay below.
        try {
          Thread.sleep(2000);
        } catch (Exception ex) {
        }
      }

      try {
        Thread.sleep(1000);
      } catch (Exception ex) {
      }

      long stateSince = System.currentTimeMillis() - currentStateSince;
      // Example: timeout 5000, CONNECTING seen on every poll about 1000 ms apart; after roughly
      // six polls the elapsed time exceeds 5000 and shutdownProxy runs, whereas a stable
      // non-transient state only ever reaches about 1000 ms here.
      if (stateSince > timeoutMillis) {
        currentStateSince = System.currentTimeMillis(); // Avoids repeatedly trying to shutdown.
        shutdownProxy();
      }
    }
    SdkLogger.getInstance().log("Hanging proxy monitor deactivated.", 2);
  }

  public final void shutdownProxy() {
    try {
      SdkLogger.getInstance().log("Detected hanging proxy, trying to shut down.", 3);
      // Observers are notified in the finally block whether this call succeeds or throws.
      proxy.connect();
    } catch (Exception e) {
      SdkLogger.getInstance().log("Could not shutdown proxy: " + e, 3);
    } finally {
      setChanged();
      notifyObservers();
    }
  }

  public final void start() {
    // A new thread may be started once the previous monitor thread has ended.
    if (monitorThread != null && monitorThread.isAlive()) {
      throw new IllegalStateException("Shutdown on hanging proxy is already activated; deactivate first.");
    }

    active = true;
    monitorThread = new Thread(this);
    // As a daemon the monitor does not keep the JVM alive, which is why main loops forever.
    monitorThread.setDaemon(true);
    monitorThread.start();
  }
}
