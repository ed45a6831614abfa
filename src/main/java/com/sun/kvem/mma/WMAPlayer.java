package com.sun.kvem.mma;

import com.sun.mmedia.MediaException;
import com.sun.mmedia.Player;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Time;
import javax.media.bean.playerbean.MediaPlayer;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 * Player built on the JMF MediaPlayer bean. It uses the same units as QTPlayer: microseconds, a
 * rate scaled by 100000 and a volume from 0 to 100.
 */
public class WMAPlayer implements Player, ActionListener, ControllerListener {
	MediaPlayer player = null;
	/*
     * The current rate in fixed point notation: (int)(actual rate * 100,000f).
     */
	long plRate = 100000L;
	long plVolume = 60;
	FileLock lock;
	boolean isStopped;

	public WMAPlayer() {
		isStopped = true;
	}

	/**
	 * Standalone test window with a file chooser, opened by main.
	 */
	WMAPlayer(boolean main) {
		JFrame f = new JFrame("My Player");

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setVisible(true);

		fileChooser.setSelectedFile(new File("C:\\WMSDK\\WMPSDK10\\samples\\media\\laure.wma"));
		fileChooser.addActionListener(this);
		f.getContentPane().add(fileChooser, BorderLayout.CENTER);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setSize(new Dimension(400, 400));
		f.setVisible(true);
	}

	public static void main(String[] args) {

		new WMAPlayer(true);
	}

	public void actionPerformed(ActionEvent e) {

		// Cancelling the chooser ends the whole process.
		if (e.getActionCommand().equalsIgnoreCase("CancelSelection")) {
			System.exit(0);
		}

		// init runs off the event thread because creating a realized player blocks.
		new Thread() {
			public void run() {
				try {
					// Get the chosen file
					JFileChooser chooser = (JFileChooser) e.getSource();
					String chosenFile = chooser.getSelectedFile().toURL().toString();
					WMAPlayer.this.init(chosenFile, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}
	boolean realized = false;

	/** Create a MediaPlayer for a possibly temporary file stored in memory.
	 */
	public void init(byte[] data, String extension) throws MediaException {
		try {

			// The temporary file is named from the current time and deleted when the JVM exits.
			final File wmaTempFile = File.createTempFile(new Long(System.currentTimeMillis()).toString(), ".wma");
			wmaTempFile.createNewFile();
			wmaTempFile.deleteOnExit();
			final RandomAccessFile raf = new RandomAccessFile(wmaTempFile, "rw");
			final FileChannel fc = raf.getChannel(); //channel is written so can't be readonly
			try {
				// The lock is best effort, and a failure to take it is ignored. close releases it
				// if it was taken.
				lock = fc.tryLock();
			} catch (Exception e) {
			}
			final ByteBuffer b = ByteBuffer.wrap(data);
			fc.write(b);
			// The file is closed after the write, so the player reads it complete.
			raf.close();
			URI u = wmaTempFile.toURI();
			init(u.toString(), extension);
		} catch (Exception e) {
			e.printStackTrace();
			throw new MediaException(e);
		}
	}

	/**
	 Arguments
	 url URL for the media file.
	 extension extension of the media file
	 Called to initialize and configure the player for loading the
	 resource from the given URL source.
	 This method must be called before players can be started
	 or used for other purposes.
	 */
	public void init(String url, String extension) throws MediaException {
		try {
			player = new MediaPlayer();
			player.addControllerListener(this);
			player.setPlaybackLoop(false);
			// createRealizedPlayer blocks until the player is realized.
			player.setPlayer(Manager.createRealizedPlayer(new MediaLocator(url)));

		} catch (Exception e) {
			e.printStackTrace();
			throw new MediaException(e);
		}

	}

	/**
	 * starts the player
	 * Calling start causes this player to transition to the Started state.
	 * If it is previously stopped via the stop method, or set to start at
	 * another time, calling this method will start the player
	 * immediately.
	 */
	public void start() throws MediaException {
		try {
			if (isStopped && plRate == 0) {
				setRate(100000L);
			}
			player.start();
			isStopped = false;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MediaException(e);
		}
	}

	/**
	 * Freezes the playback of the player until resume is called.
	 */
	public void stop() throws MediaException {
		try {
			if (!isStopped) {
				// Stopping sets the rate to 0 and keeps the current position.
				setRate(0);
				isStopped = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new MediaException(e);
		}
	}

	/**                                                                        
	 * update this Listener                                                    
	 **/
	public synchronized void controllerUpdate(ControllerEvent evt) {
		if (evt instanceof EndOfMediaEvent) {
			// At end of media the time is parked at the duration instead of looping.
			player.setMediaTime(player.getDuration());
			return;
		}
	}

	/**
	 * close停止回放，释放资源
	 */
	public void close() throws MediaException {
		try {
			player.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new MediaException(e);
		}
		try {
			if (lock != null) {
				lock.release();
			}
		} catch (Exception e) {
		}
	}

	/**setMediaTime
	 * microSeconds
	 * Sets the media time of the media playback to the given value in microseconds.
	 */
	public void setMediaTime(long microSeconds) throws MediaException {
		try {
			// Converts microseconds to the nanoseconds that Time takes: multiply by 1000.
			player.setMediaTime(new Time(microSeconds * 1000));
		} catch (Exception e) {
			e.printStackTrace();
			throw new MediaException(e);
		}
	}

	/**getMediaTime{} 获取媒体时间微秒数
	 * .
	 * @return  time microSeconds
	 */
	public long getMediaTime() throws MediaException {
		long microSeconds = player.getMediaTime().getNanoseconds() / 1000;
		try {
			return microSeconds;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MediaException(e);
		}
	}

	/**get {@code duration} of this media in microSeconds.
	 *@return duration in microSeconds
	 */
	public long getDuration() throws MediaException {
		long microSeconds = player.getDuration().getNanoseconds() / 1000;
		try {
			return microSeconds;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MediaException(e);
		}
	}

	/**
	 * Sets the playback rate for this player in fixed point notation: (int)(actual * 100,000f)
	 */
	public void setRate(long rate) throws MediaException {
		try {
			plRate = rate;
			// Example: 50000 gives rate 0.5.
			player.setRate((rate * 1.0f) / 100000);
		} catch (Exception e) {
			e.printStackTrace();
			throw new MediaException(e);
		}
	}

	/**
	 * @return the current rate of the player in fixed point notation e.g. 50000 ==> rate .5
	 */
	public long getRate() throws MediaException {
		try {
			return plRate;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MediaException(e);
		}
	}

	/**
	 * @param volume "between 0[mute] and 100[max] inclusive"
	 */
	public void setVolume(long volume) throws MediaException {
		try {
			plVolume = volume;
			// the player takes the volume as a level in steps of 20
			String strVolume = new Integer((int) Math.floor(plVolume / 20.0)).toString();
			player.setVolumeLevel(strVolume);
		} catch (Exception e) {
			e.printStackTrace();
			throw new MediaException(e);
		}
	}

	/**
	 * @return current volume
	 */
	public long getVolume() throws MediaException {
		try {
			return plVolume;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MediaException(e);
		}
	}

	/**
	 * Resumes playback at normal rate.
	 */
	public void resume() throws MediaException {
		try {
			// Always resumes at normal speed (rate 1.0), whatever plRate held before.
			setRate(100000L);
			isStopped = false;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MediaException(e);
		}
	}

	/**
	 * @return true if this player is stoped or false, if started
	 */
	public boolean isStopped() {
		try {
			return isStopped;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}


}
