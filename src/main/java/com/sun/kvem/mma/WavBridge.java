/*
 * Plays raw PCM audio that arrives over a local TCP socket, and can copy the same bytes into a
 * recording file; each player is identified by an integer instance key. realize creates a player
 * listening on a free port and returns that port, or 0 on failure. open then builds the audio line
 * and starts the player's thread, which accepts one connection and loops reading length-prefixed
 * chunks, playing them and replying with one status byte per chunk. The other static methods,
 * apart from getTempDir, look the player up in a shared table and forward to it, returning false,
 * 0 or null for unknown keys; close tears the player down and drops it from the table.
 */
package com.sun.kvem.mma;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.midp.MIDP;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

public class WavBridge {
    private static Debug debug = Debug.create(WavBridge.class);
    /**
     * Natural logarithm of 10; volumecontrol divides Math.log by it to get a base-10 logarithm.
     */
    private static float log10tobaseE = (float)Math.log(10);
    /**
     * 32000 bytes; sizes each player's buffer that read fills and returns.
     */
    private static int CHUNK_SIZE = (int)(32000 * 1.0f);
    /**
     * Maps Integer instance keys to WavPlayer objects; realize fills it and close empties it
     * through remove.
     */
    private static Hashtable playersHash = new Hashtable(2);

    /**
     * The player is stored only when its server socket got a port, so a returned 0 means nothing
     * was registered and later calls with that key do nothing.
     */
    public static int realize(int inst) {
	WavPlayer p = new WavPlayer(inst);
	if (p.port > 0) {
	    playersHash.put(new Integer(inst), p);
	}
	return p.port;
    }

    public static boolean open(int inst,int targetFormat,int sampleSizeInBits,int channels,int bufferSize) {
	boolean success = false;
	Object o = playersHash.get(new Integer(inst));
	if (o != null) {
	    success = ((WavPlayer)o).open(targetFormat,sampleSizeInBits, channels, bufferSize);
	}
	return success;
    }

    final private static void remove(int inst) {
	Object o = playersHash.get(new Integer(inst));
	if (o != null) {
	    playersHash.remove(new Integer(inst));
	    o = null;
	}
    }

    public static String getTempDir() {
	return System.getProperty("java.io.tmpdir");
    }

    public static int common(int inst,int what, int val) {
	Object o = playersHash.get(new Integer(inst));
	if(o != null) {
	    return ((WavPlayer)o).common(what,val);
	}
	return 0;
    }

    public static void delete(int inst) {
	Object o = playersHash.get(new Integer(inst));
	if (o != null) {
	    ((WavPlayer)o).delete();
	}
    }

    public static boolean close(int inst) {
	Object o = playersHash.get(new Integer(inst));
	if (o == null) {
	    return false;
	}
	return ((WavPlayer)o).close();
    }

    public static boolean closeRecording(int inst) {
	Object o = playersHash.get(new Integer(inst));
	if (o == null) {
	    return false;
	}
	return ((WavPlayer)o).closeRecording();
    }

    public static void drain(int inst) {
	Object o = playersHash.get(new Integer(inst));
	if (o != null) {
	    ((WavPlayer)o).drain();
	}
    }

    public static void flush(int inst) {
	Object o = playersHash.get(new Integer(inst));
	if (o != null) {
	    ((WavPlayer)o).flush();
	}
    }

    public static void pause(int inst) {
	Object o = playersHash.get(new Integer(inst));
	if (o != null) {
	    ((WavPlayer)o).pause();
	}
    }

    public static void resume(int inst) {
	Object o = playersHash.get(new Integer(inst));
	if (o != null) {
	    ((WavPlayer)o).resumePlayback();
	}
    }

    public static void record(int inst, int recordRequested) {
	Object o = playersHash.get(new Integer(inst));
	if (o != null) {
	    ((WavPlayer)o).record(recordRequested);
	}
    }

    /**
     * A negative volume queries the current level instead of setting it.
     */
    public static int volumecontrol(int inst, int newvolume) {
	Object o = playersHash.get(new Integer(inst));
	if (o == null) {
	    return 0;
	}
	return ((WavPlayer)o).volumecontrol(newvolume);
    }

    /*
     * Specify the file name where the data should be recorded to
     */
    public static boolean setFileName(int inst,String filename) {
	Object o = playersHash.get(new Integer(inst));
	if (o == null) {
	    return false;
	}
	return ((WavPlayer)o).setFileName(filename);
    }

    /*
     * Seek to a position within the recording
     */
    public static boolean seek(int inst,int pos) {
	Object o = playersHash.get(new Integer(inst));
	if (o == null) {
	   return false;
	}
	return ((WavPlayer)o).seek(pos);
    }

    /**
     * Returns the player's shared buffer, not a copy; the requested bytes start at offset.
     */
    public static byte[] read(int inst,int offset,int length) {
	Object o = playersHash.get(new Integer(inst));
	if (o == null) {
	   return null;
	}
	return ((WavPlayer)o).read(offset,length);
    }

    /**
     * One audio session: it owns the server socket, the playback line, the optional recording file
     * and the thread that pumps socket data to the line.
     */
    final static class WavPlayer extends Thread {
	private AudioFormat audioFormat;
	private SourceDataLine line;
	private float                  minVolDB;
	private float                  maxVolDB;
	private float                  minVol;
	private float                  maxVol;
	/**
	 * Linear amplitude per volume step, so volumes 0 to 100 map evenly from minVol to maxVol.
	 */
	private float                  slope;
	private FloatControl gainControl;
	private File file;
	private RandomAccessFile raf;
	/**
	 * Filled by read and handed to callers directly; close sets it to null.
	 */
	private byte localBuffer[] = new byte[CHUNK_SIZE];
	private boolean opened = false;
	private boolean closed = false;
	private ServerSocket serverSocket = null;
	private Socket clientSocket = null;
	private DataInputStream in;
	private OutputStream out;
	private int port;
	private boolean recordError = false;
	/**
	 * 0 means no recording, any positive value records, and 2 also skips playback; write reads it
	 * once per chunk.
	 */
	private int recordRequested = 0;
	/**
	 * Largest chunk the socket loop accepts; run sizes its receive buffer from it.
	 */
	private int bufferSize;

	private int instance;


	WavPlayer(int inst) {
	    instance = inst;

	    // get a socket to listen on
	    try {
		// Port 0 asks the system for any free port, which realize returns so the client knows
		// where to connect.
		serverSocket = new ServerSocket(0);
		port = serverSocket.getLocalPort();
	    } catch(Exception e) {
		//could not listen on a socket
	    } finally {
		if (port <= 0) {
		    cleanup();
		}
	    }
	} 

	private boolean open(int targetFormat,int sampleSizeInBits,
			  int channels,int bufferSize) {
	    // A Thread can be started only once, so a second open returns early instead of reaching
	    // start again.
	    if (opened) {
		return true;
	    }
	    boolean success = true;
	    // The format built below uses targetFormat as the sample rate, is little-endian, and is
	    // signed only for 16-bit samples, so 8-bit data is treated as unsigned.
	    this.bufferSize = bufferSize;
	    // Create AudioFormat object and obtain a corresponding
	    // DataLine object
	    //
	    audioFormat = new AudioFormat(
			  (float)targetFormat,
			  sampleSizeInBits,
			  channels, 
			  (sampleSizeInBits == 16),
			  false);

	    // The following lines create a corresponding DataLine.Info
	    // object.  We will use this object later on to retrieve a
	    // correct SourceDataLine. 
	    //
	    DataLine.Info info = new DataLine.Info(SourceDataLine.class, 
				audioFormat);

	    // Obtain an appropriate SourceDataLine object.
	    //
	    try {
		line = (SourceDataLine)AudioSystem.getLine(info);

		line.open(audioFormat);	// start()/stop()'d by pause()/resume()

		// get gain control from the output line
		gainControl = (FloatControl)line.
				    getControl(FloatControl.Type.MASTER_GAIN);
		if(gainControl != null) {
			minVolDB = gainControl.getMinimum();
			maxVolDB = gainControl.getMaximum();
			// Converts the gain range from decibels to linear amplitude as 10^(dB/20); a range of
			// -80 to 0 dB, for example, gives minVol 0.0001, maxVol 1 and a slope of about 0.01.
			minVol = (float)Math.pow(10.0, minVolDB / 20.0f);
			maxVol = (float)Math.pow(10.0, maxVolDB / 20.0f);
			slope = (maxVol - minVol) / 100.0f;
		}
		startline();
	    } catch (Exception e){
		// Any failure, including a line without a master gain control (getControl throws), leaves
		// opened false and the thread unstarted.
		success = false;
		cleanup();
		System.err.println(e.getMessage());
	    }
	    if (success) {
		opened = true;
		// start accepting audio data on the socket
		start();
	    }
	    return success;
	}
	

	// Receives audio data from the socket in its own thread, plays it
	// on the line and sends back the result of each write.
	//
	public void run() {

	    try {
		// Blocks until one client connects; only that single connection is served.
		clientSocket = serverSocket.accept();
		in = new DataInputStream(clientSocket.getInputStream());
		out = clientSocket.getOutputStream();
		int numBytesRead;
		byte buffer[] = new byte[bufferSize];
		int bytesWritten = 0;
		while (!closed) {
		    // Each chunk is a 4-byte big-endian length followed by that many bytes; a negative
		    // length or one above bufferSize ends the loop.
		    numBytesRead = in.readInt();
		    if (numBytesRead < 0 || numBytesRead > buffer.length) {
			break;
		    }
		    in.readFully(buffer,0,numBytesRead);
		    bytesWritten = write(buffer,0,numBytesRead);
		    // OutputStream.write(int) sends only the low byte, so the status arrives as 0, as 0xFE
		    // after a recording failure, or as 0xFF after an error.
		    out.write(bytesWritten);
		}
		// Reached only when the loop exits normally; closing the sockets makes accept or readInt
		// throw, which ends the thread through the outer catch instead.
		try {
		    if (out != null) {
			out.close();
			out = null;
		    }
		} catch (Exception e) {}
	    } catch (IOException ieo) {
	    }
	}

	private void cleanup() {
	}

	private int common(int what,int what2) {
	    switch (what) {
		case 6:
		    // Selector 6 reports the line's frame position; every other selector, and a player
		    // without a line, yields 0.
		    return (line!=null)? line.getFramePosition():0;
		default:
		    return 0;
	    }
	}

	private void startline() {
	    if (line != null) {
		line.start();
	    }
	}

	/**
	 * Removes the recording file from disk and drops the File and RandomAccessFile references;
	 * closing the file is done by closeRecording.
	 */
	private void delete() {
	    if (file != null) {
		if (!file.delete()) {
		    System.err.println("Unable to delete file "+file.getName());
		}
	    }
	    
	    file = null;
	    raf = null;
	}
	    
	/**
	 * Closes the recording file but keeps it on disk; returns false only if that close throws.
	 */
	private boolean closeRecording() {
	    try {
		if (raf != null) raf.close();
		raf = null;
		file = null;
	    } catch (Exception e) {
		return false;
	    }
	    return true;
	}


	private boolean close() {
	    closeRecording();
	    boolean success = true;

	    if (line != null) {
		line.close();
		line = null;
	    }

	    try {
		if (in != null) {
		    in.close();
		    in = null;
		}
	    } catch (Exception e) {
		success = false;
	    }

	    // Setting closed alone does not stop run while it is blocked in accept or readInt; closing
	    // the sockets below unblocks it.
	    closed = true;
	    opened = false;

	    try {
		if (clientSocket != null) {
		    clientSocket.close();
		    clientSocket = null;
		}
	    } catch (Exception e) {
		success = false;
	    }

	    try {
		if (serverSocket != null) {
		    serverSocket.close();
		    serverSocket = null;
		}
	    } catch (Exception e) {
		success = false;
	    }
	    audioFormat = null;
	    gainControl = null;
	    localBuffer = null;
	    // From here the key is unknown, so later calls with it return false, 0 or null.
	    remove(instance);
	    // When MIDP.IS_SUNOS is set, close pauses one extra second before returning.
	    if(MIDP.IS_SUNOS) {
		try {
		    Thread.sleep(1000);
		} catch(InterruptedException iex) {
		    debug.exception(1, iex);
		    Debug.warning(iex.toString());
		}
	    }
	    return success;
	}

	private void drain() {
	    if(line != null) line.drain();
	}

	private void flush() {
	    if (line != null) {
		line.flush();
	    }
	}

	private void pause() {
	    if (line != null) {
		// Stopping the line lets a blocked line.write return early, and write returns 0 once a
		// call writes nothing on the inactive line; the method then waits up to 100 ms on this
		// object's monitor.
		line.stop();
		synchronized(this) {
		    try {wait(100);} catch(InterruptedException ie) {}
		}
	    }
	}

	private void resumePlayback() {
	    startline();
	}

	private int volumecontrol(int vol) {
	    if(gainControl != null) {
		if(vol < 0) {
			// The current gain in dB becomes linear amplitude and is mapped back onto the 0 to 100
			// scale, truncated toward zero.
			double linear = Math.pow(10f, gainControl.getValue()/20f);
		  	linear = (linear - minVol) / slope;
		  	return (int)linear;
		}
		else {
		  // Maps vol linearly to amplitude and converts it to dB as 20*ln(x)/ln(10); with the -80
		  // to 0 dB example, vol 100 gives 0 dB, vol 50 gives about -6 dB and vol 0 gives -80 dB.
		  float linear = (float)(20f * Math.log(minVol + (slope * (float)vol))/log10tobaseE);
		  gainControl.setValue(linear);
		  return vol;
		}
	    }
	    // Without a gain control, both query and set return 0.
	    return 0;
	}

	private boolean setFileName(String filename) {
	    try {
		file = new File(filename);
		// Opens the file for reading and writing and truncates it, so recording starts on an empty
		// file.
		raf = new RandomAccessFile(file,"rw");
		raf.setLength(0);
	    } catch(Exception e) {
		debug.exception(1, e);
		Debug.warning(e.toString());
		return false;
	    }
	    return true;
	}

	/*
	 * Seek to a position within the recording
	 */
	private boolean seek(int pos) {
	    try {
		// Moves the pointer used by later recorded writes and by read.
		raf.seek(pos);
	    } catch(IOException ie) {
		debug.exception(1, ie);
		Debug.warning(ie.toString());
		return false;
	    }
	    return true;
	}

	private byte[] read(int offset,int length) {
	    int numread = 0;
	    if (raf != null) {
		try {
		    do {
			// Reads into localBuffer from offset and continues after short reads, so offset plus
			// length must fit within CHUNK_SIZE; offset 0 and length 100 with reads of 60 then 40
			// returns the buffer with bytes 0 to 99 filled, while end of file first returns null.
			numread = raf.read(localBuffer,offset,length);
			if (numread == length) {
			    return localBuffer;
			} else if (numread == -1) {
			    return null;
			}
			offset += numread;
			length -= numread;
		    } while (true);
		} catch (IOException ie) {
		    debug.exception(1, ie);
		    Debug.warning(ie.toString());
		}
	    }
	    return null;
	}

	private void record(int request) {
	    recordRequested = request;
	}

	private int write(byte buffer[], int offset, int length) {
	    int writeBytes = 0;

	    // Read once, so a record call made during this write applies from the next chunk.
	    int recording = recordRequested;
	    try {
		int bytesToWrite = length;
		// After one recording failure, recordError stops recording for the rest of this player's
		// life.
		boolean needRecord = !recordError && (recording > 0);
		while (bytesToWrite > 0) {
		    int bytesWritten = 0;
		    if (recording != 2) {
		      bytesWritten = line.write(buffer,offset,bytesToWrite);
		    } else {
		      // mode 2: skip playback, only pass the data on to the recording
		      bytesWritten = bytesToWrite;	
		    }
		    if (bytesWritten > 0) {
			if (needRecord && (raf != null)) {
			    try {
				raf.write(buffer,offset,bytesWritten);
			    } catch (IOException ie) {
				// log IOException & stop recording
				System.err.println("WavBridge: IOException recording. call close");
				// Makes the status -2 unless a later exception replaces it with -1.
				writeBytes -= 2;
				recordError = true;
				closeRecording();
			    }
			}
			bytesToWrite -= bytesWritten;
			offset += bytesWritten;
		    } else if (!line.isActive()) {
			return 0;
		    }
		}
	    } catch (Exception e) {
		debug.exception(1, e);
		Debug.warning(e.toString());
		// Any other exception, such as writing after close set line to null, makes the status -1.
		writeBytes = -1;
	    }
	    return writeBytes;
	}
    }
}
