package com.sun.jme.toolkit.netmon.channel;

import com.sun.jme.toolkit.netmon.NetmonAttachListener;
import com.sun.jme.toolkit.netmon.NetmonListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * NetMessages received through channels are posted in queue, and later dispatched to the protocol listeners. This
 * class is also responsible for giving information about presence of attached net monitors.
 *
 */
public class NetmonChannelProxy implements ChannelProxyApi, ChannelWriter {

    private static final Logger LOGGER = Logger.getLogger(NetmonChannelProxy.class);
    /**
     * Protocol listeners are a copy-on-write list read by the post thread; attach listeners are a plain
     * list changed by callers without locking.
     */
    private List<NetmonListener> pListeners = new CopyOnWriteArrayList<NetmonListener>();
    private List<NetmonAttachListener> aListeners = new ArrayList<NetmonAttachListener>();
    private AtomicInteger deviceIdHolder = new AtomicInteger(-1);
    private ChannelFactory channelFactory;
    final BlockingQueue<NetmonChannel> queue = new LinkedBlockingQueue<NetmonChannel>();
    final Post post = new Post();

    /**
     * Sets DeviceId, which latter will be assigned to messages. Device here - instance of emulator.
     *
     * @param deviceIdHolder DeviceId, which latter will be assigned to messages. Device here - instance of emulator.
     */
    public void setDeviceIdHolder(AtomicInteger deviceIdHolder) {
        this.deviceIdHolder = deviceIdHolder;
    }

    /**
     * Creates NetmonChannelProxy object and launches post thread.
     *
     * @param deviceIdHolder DeviceId, which latter will be assigned to messages. Device here - instance of emulator.
     */
    public NetmonChannelProxy(AtomicInteger deviceIdHolder) {
        LOGGER.debug("Starting post thread");
        // The post thread starts before the factory and device id are set, but it only consumes
        // the queue, which is filled later.
        new Thread(post, "Netmon channel proxy").start();
        channelFactory = new ChannelFactory(ChannelFactory.DEFAULT_BUFFER_SIZE, 
                ChannelFactory.DEFAULT_FLUSH_PERIOD, this);
        this.deviceIdHolder = deviceIdHolder;
    }

    /**
     * Stops Post thread.
     */
    public void stop() {
        try {
            LOGGER.debug("Stopping post thread.");
            post.stop();
            // Protocol listeners are cleared after the stop marker is queued, so entries still
            // ahead of the marker may find no listener.
            pListeners.clear();
            channelFactory.stop();
        } catch (Exception e) {
            LOGGER.error("Unexpected exception when stopping NetmonChannelProxy", e);
        }
    }

    /**
     * add new ProtocolListener.
     */
    public void addProtocolListener(NetmonListener l) {
        pListeners.add(l);
        LOGGER.debug("Added ProtocolListener: " + l);
        // Attach listeners are notified on every protocol listener addition, not only the first.
        for (NetmonAttachListener a : aListeners) {
            a.attached();
        }
    }

    /**
     *
     * remove ProtocolListener.
     */
    public void removeProtocolListener(NetmonListener l) {
        pListeners.remove(l);
        LOGGER.debug("Removed ProtocolListener: " + l);
    }

    /**
     * Tags the channel with the current device id and puts it into the post queue.
     *
     * @param channel NetmonChannel to be posted in post queue.
     */
    public synchronized void write(NetmonChannel channel) {
        try {
            // The current device id is stamped at enqueue time, so a later id change does not
            // affect queued channels.
            channel.setInstanceId(deviceIdHolder.get());
            // The queue is unbounded, so put does not block; an interrupt drops the channel
            // silently.
            queue.put(channel);
            LOGGER.trace("Into queue: "+channel+"\nQueue length: "+queue.size());
        } catch (InterruptedException e) {
        }
    }

    /**
     * Method informs whatever some NetmonListeners already attached.
     *
     * @return True if some of NetmonListeners already attached.
     */
    public boolean hasAttachedNetMonitors() {
        return !pListeners.isEmpty();
    }

    /**
     * add new NetmonAttachListener.
     */
    public void addNetMonitorAttachListener(NetmonAttachListener listener) {
        aListeners.add(listener);
    }

    /**
     * Remove NetmonAttachListener.
     */
    public void removeNetMonitorAttachListener(NetmonAttachListener listener) {
        aListeners.remove(listener);
    }

    /**
     * Run method of this thread launches in {@link NetmonChannelProxy} constructor. On every iteration this methods takes
     * Netmon Channel object from {@code queue} and dispatches that object to listeners.
     */
    class Post implements Runnable {

        /**
         * Adds special 'empty' netmon channel to the queue, which causes exiting from
         * {@code run} method.
         */
        void stop() {
            try {
                // The marker joins the back of the queue, so channels queued earlier are still
                // dispatched before the thread exits.
                queue.put(new EmptyNetmonChannel());
            } catch (InterruptedException e) {
            }
        }

        public void run() {
            while (true) {
                try {
                    NetmonChannel channel = queue.take();
                    if (channel.isEmpty()) {
                        LOGGER.debug("Post thread stopped.");
                        break;
                    }
                    // With no listeners attached, the channel is taken and discarded.
                    if (!pListeners.isEmpty()) {
                        for (NetmonListener pListener : pListeners) {
                            LOGGER.trace("Post:"+channel+" to: "+pListener);
                            pListener.post(channel);
                        }
                    }
                } catch (InterruptedException e) {
                    LOGGER.error(e);
                }
            }
        }
    }
}
