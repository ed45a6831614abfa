/*
 * Wraps a JMF Player for one media instance, fed either by a client connection accepted on
 * VideoBridge2's server socket or, in camera mode, by a local MPEG file, with video drawn through
 * an LCDUIRenderer. init must run before realize, because realize reads the DataSource, content
 * type and extension that init sets up. realize, prefetch and start each trigger an asynchronous
 * player transition and then block on their own lock until controllerUpdate wakes them or timeOut
 * expires. In streaming mode, controllerUpdate turns end-of-media, stop-at-time, close,
 * audio-device and duration events into int/long pairs on the socket's output stream. A
 * WidgetManager listener and setBounds decide whether the renderer is enabled and whether it fills
 * the screen or the face-canvas area.
 */
package com.sun.kvem.mma;

import com.sun.kvem.Device;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.midp.GraphicsBridge;
import com.sun.kvem.midp.MIDP;
import com.sun.kvem.midp.WidgetManager;
import com.sun.media.content.video.mpeg.MpxPlayer;

import java.awt.Rectangle;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;

import javax.media.AudioDeviceUnavailableEvent;
import javax.media.Clock;
import javax.media.Control;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Duration;
import javax.media.DurationUpdateEvent;
import javax.media.EndOfMediaEvent;
import javax.media.GainControl;
import javax.media.MediaError;
import javax.media.MediaLocator;
import javax.media.MediaTimeSetEvent;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RateChangeEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.StartEvent;
import javax.media.StopAtTimeEvent;
import javax.media.StopEvent;
import javax.media.StopTimeChangeEvent;
import javax.media.StopTimeSetError;
import javax.media.Time;
import javax.media.TransitionEvent;
import javax.media.control.FramePositioningControl;
import javax.media.control.TrackControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;

/**
 * Realize registers each instance as the listener of the player it wraps, so controllerUpdate
 * receives that player's events.
 */
final class VideoPlayer implements ControllerListener {

    /**
     * Directory where a relative camera.src.file path is resolved and where the default
     * viewFinder.mpg is read from.
     */
    private static final String toolkitLibDir = ToolkitDirs.LIB + "media" + File.separator;
    /**
     * Milliseconds that ensureRealized, ensurePrefetched and ensureStarted wait; when it expires,
     * the player's state alone decides the result.
     */
    public static final int timeOut = 30000;
    static WidgetManager widgetManager = WidgetManager.getInstance();
    
    // variables that are used to synchronize the start, realize and prefetch
    private Object	realizeLock = new Object();
    /**
     * Each is* flag is set just before its transition is requested, so that controllerUpdate only
     * notifies the locks that have a waiter.
     */
    private boolean	isRealizing = false;
    private Object	prefetchLock = new Object();
    private boolean	isPrefetching = false;
    private Object	startLock = new Object();
    private boolean	isStarting = false;
    /**
     * Set by controllerUpdate when end of media, stop-at-time, close or audio loss arrives while a
     * start is waiting; ensureStarted clears it.
     */
    private boolean	isStoppedInternally = false;
    
    private Player 	player;
    private DataSource source;
    private boolean 	visible = false;
    private String  	widget;
    private boolean 	isCurrent = true;
    private LCDUIRenderer renderer;
    /**
     * Last known duration in nanoseconds, -1 until getDuration reads a bounded value; getMediaTime
     * clamps positions to it.
     */
    private long 	durationNano = -1L;
    private SettableTime theMediaTime; // implementation of the MMAPI 'Time' interface
    private SettableTime theStopTime; // used to avoid creating lots of Time objects
    private SettableTime theFramePosTime;
    private GainControl gainControl;
    private FramePositioningControl framePositionControl;

    /**
     * Stays -1 until realize reads the renderer's source size.
     */
    private int videoWidth = -1;
    private int videoHeight;

    private String contentType;
    private long contentLength;
    private int bufferSize;
    /**
     * Set on end of media so that the next start() rewinds to zero before playing.
     */
    private boolean eom = false;
    private Socket clientSocket = null;
    private InputStream movieInStream;
    private DataOutputStream eventOutStream;
    /**
     * Key that close uses to remove this player from VideoBridge2.
     */
    private int instance;
    /**
     * Fixed-point rate where 100000 means 1.0x; for example, 50000 is sent to JMF as 0.5.
     */
    private int currentRate = 100000;

    /**
     * Codes written by sendEvent as the int that precedes each long time value.
     */
    static final int STREAM_END_OF_MEDIA = -1;
    static final int STREAM_STOPPED_AT_TIME = -2;
    static final int STREAM_ERROR = -3;
    static final int STREAM_DURATION_UPDATED = -4;
    static final Time timeZero = new Time(0);
    /**
     * Returned wherever a time is unknown, and also the marker for an unknown durationNano.
     */
    static final int MMAPI_TIME_UNKNOWN = -1;

    /**
     * Shared javax.media.Manager class, set only in init's reflective branch and used by realize
     * to create a Processor.
     */
    private static Class manager;

    /**
     * Stays null for content/unknown; realize only builds a Processor when it is non-null.
     */
    private String extension = null;
    private boolean fullScreen = false;

    private static Rectangle displayBounds = VideoBridge2.displayBounds;
    private WidgetManager.Listener listener;
    /**
     * Forces the next setBounds to reapply the full-screen grab even if the full-screen state has
     * not changed.
     */
    private boolean menuUp = false;
    private boolean camera = false;
    private boolean enableShutter = false;
    private int bufferedLevel;

    /**
     * Camera mode: init reads from a file instead of a socket, and controllerUpdate sends no
     * events.
     */
    VideoPlayer(int instance) {
	this.instance = instance;
	camera = true;
	addWidgetManagerListener();
    }

    /**
     * Streaming mode: the type, length and buffer size describe the data that will arrive on the
     * accepted socket.
     */
    VideoPlayer(int instance, String contentType,
		long contentLength, int bufferSize) {
	this.instance = instance;
	this.contentType = contentType;
	this.contentLength = contentLength;
	this.bufferSize = bufferSize;
	addWidgetManagerListener();
    }

    /**
     * A widget name that starts with ':' counts as current when it appears anywhere in the new
     * widget name; any other name must match exactly. Nothing happens until realize has created
     * the renderer.
     */
    private void addWidgetManagerListener() {
	listener = new WidgetManager.Listener() {
		public void widgetChanged(String prevWidget, String curWidget,
					  String prevWindow, String curWindow) {

		    if (renderer != null && widget != null) {
			if (widget.startsWith(":")) {
			    isCurrent = curWidget.indexOf(widget) != -1;
			} else {
			    isCurrent = curWidget.equals(widget);
			}
			renderer.setEnabled(isCurrent, fullScreen);
		    }
		}
	    };
	
	WidgetManager.getInstance().addListener(listener);
    }

    /**
     * Prints msg followed by the state name; an unrecognised state is printed as its number.
     */
    private void printPlayerState(String msg) {
	String stateStr;
	if (player == null) {
	    stateStr = "(NULL)";
	} else {
	    int state = player.getState();
	    if (state == Player.Unrealized) {
		stateStr = "Unrealized";
	    } else if (state == Player.Realizing) {
		stateStr = "Realizing";
	    } else if (state == Player.Realized) {
		stateStr = "Realized";
	    } else if (state == Player.Prefetching) {
		stateStr = "Prefetching";
	    } else if (state == Player.Prefetched) {
		stateStr = "Prefetched";
	    } else if (state == Player.Started) {
		stateStr = "Started";
	    } else {
		stateStr = "(UNKNOWN=" + state + ")";
	    }
	}   

	System.out.println(msg + stateStr);
    }

    /**
     * Blocks in accept until the client connects, then builds the DataSource. Returns false on any
     * exception, and also when the reflective extension lookup fails for a non-MPEG type.
     */
    synchronized boolean init() {
	try {
	    if (!camera) {
		clientSocket = VideoBridge2.serverSocket.accept();
		try {
		    // A failure to set the 10-second read timeout is ignored, so the channel still opens
		    // without it.
		    clientSocket.setSoTimeout(10000);
		} catch (SocketException se) {
		}
		movieInStream = clientSocket.getInputStream();
	    } else {
		String name = Device.getProperty("camera.src.file");
		File file;
		if (name != null && !name.trim().equals("")) {
		    file = new File(name);
		    if (!file.isAbsolute()) {
			file = new File(toolkitLibDir + name);
		    } 
		} else {
		    file = new File(toolkitLibDir + "viewFinder.mpg");
		}
		movieInStream = new FileInputStream(file);
		contentType = "video/mpeg";
		contentLength = movieInStream.available();
		bufferSize = 64000;
	    }
	    
	    // MPEG is fixed to "mpeg"; other types, except content/unknown, get JMF MimeManager's
	    // default extension, found through reflection.
	    if (contentType.equals("video/mpeg")) {
		extension = "mpeg";
	    } else if (contentType.equals("content/unknown")) {  
		// unknown content is saved without an extension
		extension = null;
	    } else {
		try {
		    // the JMF classes are looked up through reflection
		    manager = Class.forName("javax.media.Manager");
		    Class mimeManager = Class.forName("com.sun.media.MimeManager");
		    Method getExtension = mimeManager.getMethod("getDefaultExtension", 
								new Class[]{String.class});
		    extension = (String)getExtension.invoke(null, new Object[]{contentType});
		} catch (Exception e) {
		    return false;
		}		
	    }	        
	    
	    source = new DataSource(movieInStream, contentType,
				    contentLength, bufferSize, extension);
	    
	    // Only the socket mode has an event channel; in camera mode, controllerUpdate returns
	    // before any sendEvent.
	    if (!camera) {
		eventOutStream =
		    new DataOutputStream(clientSocket.getOutputStream());
	    }
	    return true;
	} catch (Exception e) {
	    System.err.println("VideoBridge2 failed to open communication channel: " + e.getMessage());
	}

	return false;
    }

    /**
     * Returns true at once if a player already exists. MPEG plays through MpxPlayer with the
     * renderer; other types with an extension become a JMF Processor opened on the DataSource's
     * file. For content/unknown neither branch creates a player, so the listener call below
     * throws, and the catch returns false.
     */
    synchronized boolean realize() {
	if (player != null) {
	    return true;
	}

	try {
	    // The players open the DataSource's file, so data must be present before either is built.
	    source.waitUntilDataAvailable();
	    renderer = new LCDUIRenderer();

	    if (contentType.equals("video/mpeg")) {
		player = new MpxPlayer(source.getFileName(), renderer);
		player.setSource(source);
	    } 
	    else if (extension != null) {
		try {
		    // the JMF classes are looked up through reflection
		    
		    // force Manager class to be loaded 
		    Method getVersion = manager.getMethod("getVersion", 
							  null);
		    // Invoking getVersion makes sure the Manager class is loaded before createProcessor is
		    // called.
		    getVersion.invoke(null, null);
		    
		    Class clzProcessor = 
			Class.forName("javax.media.Processor");
		    
		    Method conf = clzProcessor.getMethod("configure", null);
		    Method gtc = clzProcessor.getMethod("getTrackControls", 
							null);
		    Method scd = clzProcessor.getMethod("setContentDescriptor",
							new Class[]{
							    ContentDescriptor.class});
		    
		    MediaLocator medLoc = new MediaLocator("file:" + source.getFileName());
		    
		    Method getProcessor = 
			manager.getMethod("createProcessor", 
					  new Class[] 
					  {MediaLocator.class});

		    Object pp = getProcessor.invoke(null, new Object[]{medLoc});

		    // configure() is asynchronous; the fixed three-second sleep is the only wait before
		    // the track controls are read.
		    conf.invoke(pp, null);
		    
		    // Now sleep to allow processor to goto configured state
		    Thread.currentThread().sleep(3000);
		    
		    Object trackObj = gtc.invoke(pp, null);
		    if (trackObj != null) {
			TrackControl[] tracks = (TrackControl[])trackObj;
			int len = tracks.length;
			for (int i = 0; i < len; i++) {
			    // Only video tracks are routed to the LCDUI renderer; other tracks are left as
			    // they are.
			    if (tracks[i].getFormat() instanceof VideoFormat) {
				tracks[i].setRenderer(renderer);				
			    }
			}
		    }
		    
		    // A null content descriptor makes the JMF Processor render its output like a Player
		    // instead of producing a data stream.
		    scd.invoke(pp, new Object[] {null});
		    player = (Player)pp;
		} catch (Exception e) {
		    return false;
		}
	    }
	    
	    // The listener must be registered before ensureRealized, or no RealizeCompleteEvent would
	    // wake its wait.
	    player.addControllerListener(this);
	    if (!ensureRealized()) {
		// Clearing player lets a later realize() retry instead of returning true on a failed
		// player.
		player = null;
		return false;
	    }
	    
	    renderer.setBounds(VideoBridge2.faceBounds);
	    renderer.setPlayer(player);
	  
	    // The source size is only known after realization.
	    videoWidth = renderer.getSourceWidth();
	    videoHeight = renderer.getSourceHeight();
	    
	    theMediaTime = new SettableTime(0);
	    gainControl = player.getGainControl();
	    
	    // Frame positioning is optional; without it, seek and the mapping methods return their
	    // fallback values.
	    Control objFPC = player.getControl("javax.media.control.FramePositioningControl");
	    if (objFPC instanceof FramePositioningControl) {
		framePositionControl = (FramePositioningControl)objFPC;
	    }
	 
	    player.setMediaTime(timeZero);
	    return true;
	} catch (Exception e) {
	    player = null;
	    return false;
	}
    }

    /**
     * The player's realize() is called while this thread holds realizeLock, and controllerUpdate
     * must take that lock to notify, so the wake-up cannot arrive before wait() starts. A timeout
     * and a failed realization both end in false.
     */
    private boolean ensureRealized() {
	synchronized (realizeLock) {
	    isRealizing = true;
	    player.realize();
	    try {
		realizeLock.wait(timeOut);
	    } catch (InterruptedException ie) {}
	} 
	isRealizing = false;
	
	// if we could not realize within the timeout period, or
	//   if realization failed
	if (player.getState() != Player.Realized) {
	    return false;
	}

	return true;
    }

    /**
     * Requires a realized player; a player that is already Prefetched or Started counts as
     * success.
     */
    synchronized boolean prefetch() {
	if (player == null) {
	    return false;  
	}

	if (player.getState() == Player.Prefetched 
	    || player.getState() == Player.Started) {
	    return true;
	}
	
	try {
	    return ensurePrefetched();
	} catch (Exception e) {
	    return false;  
	}
    }

    private boolean ensurePrefetched() {
	synchronized (prefetchLock) {
	    isPrefetching = true;
	    player.prefetch();
	    try {
		prefetchLock.wait(timeOut);
	    } catch (InterruptedException ie) {}
	} 
	isPrefetching = false;
	
	if (player.getState() != Player.Prefetched) {
	    return false;
	}

	return true;
    }



    /**
     * After end of media, rewinds to zero so that start replays from the beginning rather than
     * stopping at once.
     */
    synchronized boolean start() {
	if (player == null) {
	    return false;
	}

	try {
	    if (eom) { // reset the player at eom
		eom = false;
		player.setMediaTime(timeZero);
	    }

	    
	    if (ensureStarted()) {
		return true;
	    } else {
		return false;
	    }
	    
	} catch (MediaError e) {
	    return false;
	}
    }

    /**
     * Prefetched also counts as success, because a player that stops during the wait returns to
     * that state.
     */
    private boolean ensureStarted() {
	synchronized (startLock) {
	    isStarting = true;
	    isStoppedInternally = false;
	    player.start();
	    try {
		startLock.wait(timeOut);
	    } catch (InterruptedException ie) {}
	} 

	isStarting = false;
	if (player.getState() == Player.Started) {
	    return true;
	} else if (player.getState() == Player.Prefetched) {
	    return true;
	} else {
	    return false;
	}
    }

    boolean stop() {
	if (player == null) {
	    return false;
	}

	try {
	    player.stop();
	    return true;
	} catch (MediaError e) {
	    return false;
	}
    }

    /**
     * Stops and rewinds before releasing resources; the player object is kept, so prefetch can
     * reuse it.
     */
    boolean deallocate() {
	if (player == null) {
	    return false;
	}

	try {
	    player.stop();
	    player.setMediaTime(timeZero);
	    player.deallocate();
	    return true;
	} catch (MediaError e) {
	    return false;
	}
    }

    /**
     * Keeps tearing down after any failure and returns false if there was no player or if any step
     * failed. Ends by unregistering from VideoBridge2 and from the widget table.
     */
    boolean close() {  
	boolean ret = true;
	if (listener != null) {
	    WidgetManager.getInstance().removeListener(listener);
	}
	
	if (player != null) {
	    try {
		player.stop();
		// Removing the listener first means that no events try to write to the streams closed
		// below.
		player.removeControllerListener(this);
		player.deallocate();
		player.close();
		
	    } catch (MediaError e) {
		ret = false;
	    }
	    player = null;
	} else {
	    ret = false;
	}

	if (renderer != null) {
	    renderer.close();
	    renderer = null;
	}
	if (source != null) {
	    source.close();
	    source = null;
	}

	theMediaTime = null;
	theStopTime = null;
	theFramePosTime = null;
 	gainControl = null;
	framePositionControl =null;

	// Redraws the face's flash indicator in mode 0 as the player goes away.
	setFlashMode(0);

	try {
	    if (movieInStream != null) {
		movieInStream.close();
		movieInStream = null;
	    }
	} catch (IOException ioe) {
	    ret = false;
	    System.err.println("VideoBridge2 failed to close communication channel: " + ioe.getMessage());
	}

	try {
	    if (eventOutStream != null) {
		eventOutStream.close();
		eventOutStream = null;
	    }
	} catch (IOException ioe) {
	    ret = false;
	    System.err.println("VideoBridge2 failed to close communication channel: " + ioe.getMessage());
	}

	try {
	    if (clientSocket != null) {
		clientSocket.close();
		clientSocket = null;
	    }
	} catch (IOException ioe) {
	    ret = false;
	    System.err.println("VideoBridge2 failed to close communication channel: " + ioe.getMessage());
	}

	VideoBridge2.remove(instance);
	if (widget != null) {
	    VideoBridge2.widgetHash.remove(widget);
	}

	return ret;
    }

    /**
     * Converts microseconds to nanoseconds in the reused theMediaTime (1500 µs becomes 1,500,000
     * ns). It returns the position the player actually reports, which can differ from the one
     * requested.
     */
    synchronized long setMediaTime(long micro) {
	if (player == null) {
	    return MMAPI_TIME_UNKNOWN;
	}
	
	try {
	    theMediaTime.set(micro * 1000);
	    player.setMediaTime(theMediaTime);
	} catch (MediaError e) {
	    return MMAPI_TIME_UNKNOWN;
	}

	return getMediaTime();
    }

    /**
     * Converts nanoseconds to microseconds. If the position passes the cached duration, it
     * re-reads the duration and then clamps: with a 10 s duration and a reported 10.2 s, the
     * result is 10,000,000.
     */
    long getMediaTime() {
	if (player == null) {
	    return MMAPI_TIME_UNKNOWN;
	}

	Time mediaTime = player.getMediaTime();


	if (mediaTime != Time.TIME_UNKNOWN) {
	    long mediaTimeNano = mediaTime.getNanoseconds();
	    long savedDuration = durationNano;
	    if ((mediaTimeNano > durationNano) && (durationNano != MMAPI_TIME_UNKNOWN)) {
		getDuration();
		if (savedDuration != durationNano) {
		}
	    }
	    
	    // never report a media time past the known duration
	    if ((mediaTimeNano > durationNano) && (durationNano != MMAPI_TIME_UNKNOWN)) {
		mediaTimeNano = durationNano;
	    }

	    return mediaTimeNano/1000;
	}
	
	return MMAPI_TIME_UNKNOWN;
    }

    /**
     * Updates durationNano only for a bounded, known duration; otherwise returns -1 and keeps the
     * earlier cached value.
     */
    long getDuration() {
	if (player == null) {
	    return MMAPI_TIME_UNKNOWN;
	}

	Time duration = player.getDuration();
	if ((duration == Duration.DURATION_UNBOUNDED) || 
	    (duration == Duration.DURATION_UNKNOWN)) { 
	    return MMAPI_TIME_UNKNOWN;
	}

	durationNano = duration.getNanoseconds(); // nanosecs

	return (durationNano/1000);
    }
    
    /**
     * Writes a 4-byte big-endian int and then an 8-byte long; locking the stream keeps each
     * 12-byte pair together when events come from several threads.
     */
    private void sendEvent(int type, long time) throws IOException {
	synchronized (eventOutStream) {
	    eventOutStream.writeInt(type);
	    eventOutStream.writeLong(time);
	}
    }

    /**
     * Any of the five event types wakes every pending wait, even one it does not complete; each
     * ensure method then checks the player state itself.
     */
    public void controllerUpdate(ControllerEvent evt) {
	if (evt instanceof ControllerClosedEvent || 
	    evt instanceof RealizeCompleteEvent ||
	    evt instanceof PrefetchCompleteEvent ||
	    evt instanceof StartEvent ||
	    evt instanceof StopEvent) {

	    if (isRealizing) {
		synchronized (realizeLock) {
		    realizeLock.notifyAll();
		}	
	    }
	    if (isPrefetching) {
		synchronized (prefetchLock) {
		    prefetchLock.notifyAll();
		}	
	    }
	    if (isStarting) {
		synchronized (startLock) {
		    startLock.notifyAll();
		}	
	    }
	}

	if (camera) {
	    if (evt instanceof EndOfMediaEvent) {
		// loop the media capture on reaching the end 
		// of the ramdom stream
		eom = true;
		// The restart runs on its own thread, because calling start() here would block the event
		// callback in ensureStarted's wait.
		new Thread() {
		    public void run() {
			VideoPlayer.this.start();
		    }
		}.start();
	    }
	    
	    return;
	}

	try {
	    long duration=0;
	    long eventTime=0;

	    if (evt instanceof EndOfMediaEvent) {
		eom = true;
		duration = getDuration();
		eventTime = ((EndOfMediaEvent)evt).getMediaTime().getNanoseconds()/1000;
		long playerTime = getMediaTime();

		// Sends the player's clamped media time, not the time carried by the event.
		sendEvent(STREAM_END_OF_MEDIA, playerTime);

		// The three mismatch checks only log; they do not change what was sent.
		if (eventTime != playerTime) {
		    System.err.println("JMF MpxPlayer mismatch in EOM event data("
			+ eventTime + ") & actual media time(" +
			playerTime + ") ...");
		} 
		if (eventTime != duration) {
		    System.err.println("JMF MpxPlayer mismatch in EOM event data("
  					   + eventTime + ") & actual duration(" +
  					   duration + ") ...");
		}   
		if (playerTime != duration) {
		    System.err.println("JMF MpxPlayer mismatch in actual media time("
  					   + playerTime + ") & actual duration(" +
  					   duration + ") ...");
		}


		if (isStarting) {
		    isStoppedInternally = true;
		}
	    }
	    else if (evt instanceof StopAtTimeEvent) {
		eventTime = ((StopAtTimeEvent)evt).getMediaTime().getNanoseconds()/1000;
		sendEvent(STREAM_STOPPED_AT_TIME, getMediaTime());

		if (isStarting) {
		    isStoppedInternally = true;
		}
	    } 
	    else if (evt instanceof ControllerClosedEvent) {
		sendEvent(STREAM_ERROR, 0);

		if (isStarting) {
		    isStoppedInternally = true;
		}
	    } 
	    else if (evt instanceof AudioDeviceUnavailableEvent) {
		sendEvent(STREAM_ERROR, 0);

		if (isStarting) {
		    isStoppedInternally = true;
		}
	    }
	    else if (evt instanceof TransitionEvent) {
		eventTime = 0;
	    } 
	    else if (evt instanceof StopTimeChangeEvent) {
		eventTime = ((StopTimeChangeEvent)evt).getStopTime().getNanoseconds()/1000;
	    } 
	    else if (evt instanceof RateChangeEvent) {
		eventTime = 0;
	    } 
	    else if (evt instanceof MediaTimeSetEvent) {
		eventTime = ((MediaTimeSetEvent)evt).getMediaTime().getNanoseconds()/1000; 
	    } 
	    else if (evt instanceof DurationUpdateEvent) {
		Time mediaTime = ((DurationUpdateEvent)evt).getDuration();
		eventTime = mediaTime.getNanoseconds()/1000;

		// Sends the value getDuration reads from the player, not the event's own duration.
		sendEvent(STREAM_DURATION_UPDATED, getDuration());
	    } else if (evt instanceof ControllerEvent) {
		eventTime = 0;
	    }

	} catch (Exception e) {
 	    System.err.println("Failed to process JMF MpxPlayer notification event: " + e.getMessage());
	}
    }


    /**
     * Does nothing until realize has found a gain control.
     */
    void setMute(boolean mute) {
	if (gainControl != null) {
	    gainControl.setMute(mute);
	}
    }

    boolean isMuted() {
	if (gainControl != null) {
	    return gainControl.getMute();
	}
	return false;
    }

    /**
     * Maps a 0–100 level to a JMF gain of 0.0–1.0 and returns the level the control accepted,
     * scaled back and truncated (0.499 becomes 49). Returns 0 when there is no gain control.
     */
    int setLevel(int level) {
	if (gainControl != null) {
	    bufferedLevel = (int)(gainControl.setLevel((float)level/100) * 100);
	} else {
	    bufferedLevel = 0;
	}
	return bufferedLevel;
    }

    int getLevel() {
	if (gainControl != null) {
	    bufferedLevel = (int)(gainControl.getLevel() * 100);
	} else {
	    bufferedLevel = 0;
	}
	return bufferedLevel;
    }

    /**
     * Returns the cached value from the last setRate; the player is not asked.
     */
    int getRate() {
	return currentRate;
    }

    /**
     * Without a player, the cached rate is returned unchanged.
     */
    synchronized int setRate(int rate) {
	if (player != null) {
	    float rateF = (float)rate / 100000;
		try {
		    int granularity;
		    // Normal speed is only recorded when the player already runs at normal speed.
		    if (rate == 100000 && currentRate == 100000) {
			currentRate = rate;
		    } else {
			currentRate = (int)(player.setRate(rateF) * 100000);
		    }
		} catch (MediaError me) {
		    // fall back to the rate the player reports
		    currentRate = (int) (player.getRate() * 100000);
		}
	}
	
	return currentRate;
    }
    
    /**
     * Returns true without doing anything when there is no player; either stop-time error gives
     * false.
     */
    synchronized boolean setStopTime(long microTime) {
	Time stopTime;
	if (player != null) {
	    try {
		stopTime = calculateStopTime(microTime);
		player.setStopTime(stopTime);
	    } catch (StopTimeSetError e) {
		return false;
	    } catch (MediaError me) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Long.MAX_VALUE clears the stop time through Clock.RESET. On Linux and Solaris, 250,000 µs
     * becomes 1,000,000 µs and then 1,000,000,000 ns in the reused theStopTime.
     */
    private Time calculateStopTime(long microTime) {
	if (microTime == Long.MAX_VALUE)  {
	    return Clock.RESET;
	} else {
	    if ((MIDP.IS_LINUX || MIDP.IS_SUNOS) && (microTime < 1000000)) {
		// stop times below 1 sec. are raised to 1 sec. on Linux and Solaris
		microTime = 1000000;
	    }
	    if (theStopTime != null) {
		theStopTime.set(microTime * 1000);
	    } else {
		theStopTime = new SettableTime(microTime * 1000);
	    }

	    return theStopTime;
	}
    }

    /**
     * Besides hiding the video, menuUp makes the next setBounds reapply the screen grab.
     */
    void showMenu() {
	menuUp = true;
	if (renderer != null) {
	    renderer.setEnabled(false, fullScreen);
	}
    }

    void showInComingCall() {
	if (renderer != null) {
	    renderer.setEnabled(false, fullScreen);
	}
    }
       
    /**
     * Stores the widget name for the widget listener and for close. The renderer is enabled only
     * when VideoScreenBridge's current widget matches that name exactly.
     */
    void initDisplayMode(int mode, String widget) {
	this.widget = widget;
	// renderer is null until the player has been realized
	if (renderer == null) {
	    return;
	}

	if (VideoScreenBridge.matchesCurrentWidget(this.widget)) {
	    renderer.setEnabled(true, fullScreen);
	} 
    }

    int getSourceWidth() {
	return videoWidth;
    }

    int getSourceHeight() {
        return videoHeight;
    }

    /**
     * Counts as full screen only when the output rectangle is at the origin with the display width
     * and the screen height. Leaving full screen clears the face-canvas area before the grab is
     * released. Always returns 1.
     */
    int setBounds(int x, int y, int w, int h,
		  int outX, int outY, int outW, int outH) {
	boolean newFullScreen = (outW == displayBounds.width) &&
	    (outH == GraphicsBridge.screenHeight) && (outX == 0) && (outY == 0);
	if ((newFullScreen != fullScreen) || menuUp) {
	    menuUp = false;

	    if (!newFullScreen && fullScreen) {
		// toggle between full screen and facecanvas display
		synchronized( GraphicsBridge.screen ) {
		    GraphicsBridge.getClippedGraphics(0, null).
			clearRect(0, 0,
				  VideoBridge2.faceBounds.width, 
				  VideoBridge2.faceBounds.height);
		}
	    }

	    GraphicsBridge.grabFullScreen(newFullScreen);
	}
	fullScreen = newFullScreen;
	if (renderer != null) {
	    renderer.setBounds(x, y, w, h, outX, outY, outW, outH);
	}
        return 1;
    }

    /**
     * Hiding sets menuUp, so the next setBounds reapplies the screen grab.
     */
    void setVisible(boolean visible) {
	this.visible = visible;
	if (!visible) {
	    this.menuUp = true;
	} 

	if (renderer != null) {
	    renderer.setVisible(visible, fullScreen);
	} 
    }

    /**
     * Redraws the shutter indicator and refreshes only that small region of the face.
     */
    public void setEnableShutter(boolean isEnabled) {
	enableShutter = isEnabled;
	synchronized( GraphicsBridge.screen ) {
	    GraphicsBridge.drawShutterEnabledIcon(enableShutter);
	    GraphicsBridge.screen.updateFace(196, 0, 14, 10);
	}
    }

    public void setFlashMode(int flashMode) {
	synchronized( GraphicsBridge.screen ) {
	    GraphicsBridge.drawFlashIcon(flashMode);
	    GraphicsBridge.screen.updateFace(180, 0, 16, 10);
	}
    }

    /**
     * Returns null before realization. For a camera with the shutter enabled, the feedback icon is
     * shown during capture and cleared 300 ms later on a separate thread, so the caller gets the
     * pixels at once.
     */
    int[] getRGBSnapshot() {
	if (renderer != null) {
	    if (camera && enableShutter) {
		synchronized( GraphicsBridge.screen ) {
		    GraphicsBridge.drawShutterFeedbackIcon(true);
		}
	    }
	    int[] data = renderer.getRGB();
	    if (camera && enableShutter) {
		new Thread() {
		    public void run() {
			try {
			    // enabled shutter should flash for 300ms
			    sleep(300);
			} catch (InterruptedException ie) {}
			synchronized( GraphicsBridge.screen ) {
			    GraphicsBridge.drawShutterFeedbackIcon(false);
			}
		    }
		}.start();

	    }
	    return data;
	} else {
	    return null;
	}
    }

    /**
     * Returns -1 without frame positioning, while skip returns 0.
     */
    int seek(int frameNumber) {
	return (framePositionControl != null) ? framePositionControl.seek(frameNumber) : -1;
    }
    
    int skip(int nbFrames) {
 	return (framePositionControl != null) ? framePositionControl.skip(nbFrames) : 0;
    }

    /**
     * Returns -1 when there is no control or when the control cannot map the frame; otherwise
     * converts nanoseconds to microseconds.
     */
    long mapFrameToTime(int frameNumber) {
 	if (framePositionControl != null) {
	    Time mappedTime = framePositionControl.mapFrameToTime(frameNumber);
	    if (mappedTime == null || mappedTime == FramePositioningControl.TIME_UNKNOWN) {
		return -1;
	    } else {
		return mappedTime.getNanoseconds()/1000;  // convert ns to us
	    }
	} else {
	    return -1; // undefined
	}
    } 
    
    /**
     * Reuses theFramePosTime for the microsecond-to-nanosecond conversion, and maps FRAME_UNKNOWN
     * to -1.
     */
    int mapTimeToFrame(long micro) {
 	if (framePositionControl != null) {
	    if (theFramePosTime != null) {
		theFramePosTime.set(micro * 1000);// micro -> ns
	    } else {
		theFramePosTime = new SettableTime(micro * 1000);// micro -> ns
	    }
	    int frame = framePositionControl.mapTimeToFrame(theFramePosTime);
	    if (frame == FramePositioningControl.FRAME_UNKNOWN) {
		return -1;
	    } else {
		return frame;
	    }
	} else {
	    return -1;
	}
    } 
}
