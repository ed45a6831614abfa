package com.sun.kvem.jsr082.impl.bluetooth;

import com.sun.kvem.bluetooth.BluetoothStateException;
import com.sun.kvem.bluetooth.LocalDevice;
import com.sun.kvem.jsr082.bluetooth.BluetoothConnection;
import com.sun.kvem.jsr082.bluetooth.RemoteDeviceImpl;

import java.io.IOException;
import java.util.Hashtable;

/**
 * This class accumulates a state of security parameters for every open connection
 * with a bluetooth device. States of the security parameters effect all
 * connections, therefore, only one instance of the class per device shall be created.
 */
class SecurityState {
  private static final boolean DEBUG = false;

    /**
     * Binary semaphore for processing security requests.<p>
     * The sequential handling of the requests should be ensured
     * for preserving consistent state of the security parameters.
     */
  private int lock;
  /** Non-zero when more requests are waiting for exchange */
  private int waitingRequests;
  /** Remote device for exchanging security information */
  private RemoteDeviceImpl remoteDevice;


  /**
   * Count of encrypted streams with the device.
   * <p>If <code>(encryptedConn != 0)</code> an outgoing request for
   * encryption should be approved. Otherwise, the request should be send
   * to the remote device.
   */
  private int encryptedConn;
  /**
   * Count of opened connections with the device
   */
  private int numConn;
  /**
   * Authorization state
   */
  private boolean isAuthenticated;
    /**
     * Flag if the bluetoothConnection shall be encrypted
     */
  private boolean isEncrypted;
  /**
   * Flag if the local device forced to be a master of the connection in
   * which is the remote device participating
   */
  private boolean forceMaster;

  /**
   * Flag if the local device's requests take precedence over the remote
   * device's ones when both are active at the same time
   */
  private boolean master;

  /**
   * Table of created <code>SecurityState</code> objects.
   */
  private static Hashtable table = new Hashtable();

    /**
     * A state of <code>lock</code> when no requests are active
     */
  private static final int STATE_IDLE = 0;
  /**
   * A state of <code>lock</code> when an active request receives no error yet
   */
  private static final int STATE_REQUEST = 1;
  /**
   * A state of <code>lock</code> when an active request receives an error
   */
  private static final int STATE_REQUEST_FAILED = 2;

    /**
     * Controller providing the pin code and encryption settings
     */
  private BluetoothController cntrl;

  /**
   * Constructor to be used via <i>getSecurityState()</i>
   */
  SecurityState(RemoteDeviceImpl remDev) {
    String s;
    try {
      s = LocalDevice.getLocalDevice().getBluetoothAddress();
    } catch (BluetoothStateException e) {
      s = "";
    }
    // Comparing the same two addresses gives the two ends opposite results, so at most one of them
    // takes precedence on conflicts.
    master = (s.compareTo(remDev.getBluetoothAddress()) > 0);
    remoteDevice = remDev;
    cntrl = BluetoothController.getInstance();
  }

  /**
   * Synchronized so concurrent callers for the same device get one shared instance, as the class
   * comment requires.
   */
  public synchronized static SecurityState getSecurityState(RemoteDeviceImpl remDev) {
    SecurityState s = (SecurityState) table.get(remDev);
    if (s == null) {
      s = new SecurityState(remDev);
      table.put(remDev, s);
    }
    return s;
  }

  public void addConnection(BluetoothConnection conn) {
    numConn++;
  }

  public void removeConnection(BluetoothConnection conn) {
    numConn--;
  }

  /**
   * Block the execution thread when any request is currently processed.
   */
  private synchronized void startRequest() {
    msg("startRequest()");
    waitingRequests++;
    // Interrupts are swallowed and the condition rechecked. waitingRequests lets
    // waitSecurityExchange see callers queued here.
    while (lock != STATE_IDLE) {
      try {
        wait();
      } catch (InterruptedException e) {
      }
    }
    lock = STATE_REQUEST;
    waitingRequests--;
    msg("startRequest(): started");
  }

  /**
   * If a master role was forced for the local device, successful remote request
   * should lead to failure and vice versa. Therefore, the method handles such claims.
   *
   * @return a successful state of the request
   */
  private synchronized boolean resetRequest() {
    msg("resetRequest()");
    // When this side takes precedence, a remote request arriving mid-exchange waits once for the
    // local request and is then refused. Otherwise the local request is marked failed and the
    // remote one goes ahead.
    if (master) {
      if (lock == STATE_IDLE) {
        msg("resetRequest(): true");
        return true;
      } else {
        try {
          // wait() releases the monitor so the local request can reach endRequest. It is not
          // looped, so any notify ends the wait.
          wait();
        } catch (InterruptedException e) {
        }
        msg("resetRequest(): false");
        return false;
      }
    } else {
      if (lock == STATE_REQUEST) {
        lock = STATE_REQUEST_FAILED;
        notifyAll();
      }
      msg("resetRequest(): true");
      return true;
    }
  }

  private synchronized boolean endRequest() {
    msg("endRequest()");
    // A failed request was preempted by a remote one, and callers treat false as "start over".
    // Waiters were already notified in resetRequest.
    if (lock == STATE_REQUEST_FAILED) {
      lock = STATE_IDLE;
      msg("endRequest(): false");
      return false;
    } else {
      lock = STATE_IDLE;
      notifyAll();
      msg("endRequest(): true");
      return true;
    }
  }


  /**
   * Blocks execution thread until the active security exchange is done
   */
  synchronized void waitSecurityExchange() {
    // Returns when no exchange is active, or as soon as another request is queued.
    while (!(lock == STATE_IDLE || waitingRequests != 0)) {
      try {
        wait();
      } catch (InterruptedException e) {
      }
    }
    msg("waitSecurityExchange(): done");
  }


  public boolean isEncrypted() {
    return isEncrypted;
  }

  public boolean isAuthenticated() {
    return isAuthenticated;
  }

    /**
     * Authenticates the security state.
     *
     * @return <code>true</code> if the state become authenticated;
     *         <code>false</code> otherwise
     * @throws IOException No opened connections for the device
     */
  public boolean authenticate() throws IOException {
    boolean auth;
    for (; ; ) {
      // This is checked again on every retry.
      if (numConn == 0) {
        throw new IOException("no active connections to the device");
      }
      synchronized (this) {
        startRequest();
        if (isAuthenticated) {
          endRequest();
          return true;
        }
      }
      try {
        auth = SecurityListener.sendCommand(remoteDevice,
                SecurityListener.AUTHENTICATE,
                true);
      } catch (BluetoothStateException e) {
        // A BluetoothStateException is treated as transient, so the lock is released and the
        // request retried. Other IOExceptions release the lock and propagate.
        endRequest();
        continue;
      } catch (IOException e) {
        endRequest();
        throw e;
      }

      synchronized (this) {
        // False means a remote request preempted this one, so the result is discarded and the
        // exchange repeated.
        if (!endRequest()) {
          continue;
        }
        isAuthenticated = auth;
        return isAuthenticated;
      }
    }
  }

    /**
     * Encrypts the security state.
     *
     * @param conn    bluetoothConnection being modified
     * @param encrypt <code>true</code> for setting of encrypted state;
     *                <code>false</code> for encryption cancelling
     * @return <code>true</code> if the state is changed; <code>false</code> otherwise
     * @throws IOException if the request to the remote device fails
     */
  public boolean encrypt(BluetoothConnection conn, boolean encrypt)
          throws IOException {
    boolean encryp;
    int encryptedConnParam;

    // With encryption forced off, disabling always succeeds and enabling always fails, with no
    // exchange.
    if (cntrl.forceNoEncrypt) {
      return !encrypt;
    } else if (encrypt && !authenticate()) {
        /* necessary step prior to encryption */
      return false;
    }

    for (; ; ) {
      synchronized (this) {
        startRequest();
        if (conn.isEncrypted() == encrypt) {
          endRequest();
          return true;
        }
          /* ignore all the changes connected with exceptions */
        conn.setEncrypted(encrypt);
        if (encrypt) {
          encryptedConnParam = this.encryptedConn + 1;
        } else {
          encryptedConnParam = this.encryptedConn - 1;
        }
        // The link stays encrypted while any connection is encrypted. For example, with 2
        // encrypted connections, encrypting a third gives 3 and needs no exchange. Decrypting the
        // last one gives 0 and must ask the remote device.
        encryp = !(encryptedConnParam == 0);
        if (encryp == isEncrypted) {
          if (!endRequest()) {
            conn.setEncrypted(!encrypt);
            continue;
          } else {
            this.encryptedConn = encryptedConnParam;
            return true;
          }
        }

      }
      // The command is sent outside the monitor while lock stays at STATE_REQUEST, so remote
      // requests can enter resetRequest and preempt this one.
      try {
        encryp = SecurityListener.sendCommand(remoteDevice,
                SecurityListener.ENCRYPT,
                encrypt);
      } catch (BluetoothStateException e) {
        conn.setEncrypted(!encrypt);
        endRequest();
        continue;
      } catch (IOException e) {
        conn.setEncrypted(!encrypt);
        endRequest();
        throw e;
      }
      if (encryp == encrypt) {
        synchronized (this) {
          if (!endRequest()) {
            conn.setEncrypted(!encrypt);
            continue;
          } else {
            this.encryptedConn = encryptedConnParam;
            isEncrypted = encryp;
          }
        }
        return true;
      } else {
        synchronized (this) {
          if (!endRequest()) {
            conn.setEncrypted(!encrypt);
            continue;
          }
          // A refused encrypt leaves the connection unencrypted and the count unchanged. A refused
          // decrypt still drops the connection from the count, while the link stays encrypted.
          if (encrypt) {
            conn.setEncrypted(false);
          } else {
            this.encryptedConn = encryptedConnParam;
          }
        }
        return false;
      }
    }
  }

  public boolean requestMaster() throws IOException {
    boolean forceMast;
    for (; ; ) {
      synchronized (this) {
        startRequest();
        // Once the role is forced, it is reported without another exchange.
        if (forceMaster) {
          endRequest();
          return true;
        }
      }
      try {
        forceMast = SecurityListener.sendCommand(remoteDevice,
                SecurityListener.FORCE_MASTER,
                true);
      } catch (BluetoothStateException e) {
        endRequest();
        continue;
      } catch (IOException e) {
        endRequest();
        throw e;
      }
      synchronized (this) {
        if (!endRequest()) {
          continue;
        }
        forceMaster = forceMast;
      }
      return forceMast;
    }
  }

  /*
   * Methods only invoked by local or remote SecurityListener
   */

    /**
     * Process an <i>encrypt</i> request from some remote device.<p>
     * Note, this method does not imply updating states of corresponding
     * opened connections. Previous order of updating is preserved
     *
     * @param param Boolean value of the parameter
     * @return The target state of this device after the request had processed
     * @throws BluetoothStateException A request from the remote device cannot be processed now
     */
  synchronized boolean remoteRequestForEncrypt(boolean param)
          throws BluetoothStateException {
    if (resetRequest()) {
      // Unless encryption is forced off, the link stays encrypted while any local connection needs
      // it, whatever the remote asks.
      isEncrypted = !cntrl.forceNoEncrypt &&
              (param || cntrl.forceEncrypt || encryptedConn != 0);
      return isEncrypted;
    } else {
      throw new BluetoothStateException("request ignored");
    }
  }

  synchronized boolean remoteRequestForAuthenticate(byte[] pin)
          throws BluetoothStateException {
    if (resetRequest()) {
      if (isAuthenticated) {
        return true;
      }
      byte[] myPin = cntrl.getDevicePinCode();
      // A pin of a different length is rejected before any byte comparison, and only an exact
      // byte-for-byte match authenticates.
      if (myPin.length != pin.length) {
        return false;
      }
      for (int i = 0; i < myPin.length; i++) {
        if (myPin[i] != pin[i]) {
          return false;
        }
      }
      isAuthenticated = true;
      return true;
    } else {
      throw new BluetoothStateException("request ignored");
    }
  }

  synchronized boolean remoteRequestForMaster() throws BluetoothStateException {
    if (resetRequest()) {
      // The remote may take the master role only if this side has not already forced it.
      return !forceMaster;
    } else {
      throw new BluetoothStateException("request ignored");
    }
  }

  /*
   * Logging section
   */
  private static final void msg(String message) {
  }

}
