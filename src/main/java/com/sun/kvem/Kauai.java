/*
 * Runs the KVM on a background thread behind a Swing device window and returns its exit code. run
 * builds the frame, starts a runner thread, then blocks on the static semaphore done, which the
 * runner signals when runKVM returns or the window's close handler signals. The static frame, done
 * and rc are shared by run, DeviceFrame and KVMInterface.
 */
package com.sun.kvem;

import com.sun.kvem.environment.Emulator;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class Kauai implements Emulator {

	private String programName;
	private static JFrame frame;
	
	public Kauai() {
		this("kvem");
	}

	public Kauai(String aProgramName) {
		programName = aProgramName;
	}

	public int run(Properties props, String args[]) {
		KVMBridge kvmBridge = KVMBridge.getBridge();
		kvmBridge.setKVMDeviceInterface(new KVMInterface());
		Device.setProperties(props);
		frame = new DeviceFrame(props.getProperty("kvem.device.name"));
		String phoneExecutable = props.getProperty("kvm.executable.path");
		// A fresh semaphore at zero, so a count left over from an earlier run cannot release this
		// wait; the runner keeps its own reference in runDone.
		done = new Semaphore(0);
		Semaphore runDone = done;
		Thread t = new Thread() {
			public void run() {
				// rc is static so the runner's result reaches run, which reads it after the join.
				Kauai.rc = KVMBridge.getBridge().runKVM(phoneExecutable, args);
				runDone.signal();
			}
		};
		t.start();
		// The close path stops KVM here, then waits for the runner thread, so rc holds this run's
		// code and the runner has let go of Lime before a later run starts.
		done.waitFor();
		// Reached after a window close or after runKVM returns; stopKVM is called in both cases.
		kvmBridge.stopKVM();
		try {
			t.join();
		} catch (InterruptedException ex) {
		}
		frame.setVisible(false);
		frame.dispose();
		return rc;

	}
	static Semaphore done = new Semaphore(0);
	static int rc = 0;
	static class DeviceFrame extends JFrame {

		DeviceFrame(String title){
			addWindowListener(new WindowAdapter() {
				// Reads Kauai.done when the event fires, so it releases whichever semaphore the
				// current run waits on.
				public void windowClosing(WindowEvent windowevent) {
					Kauai.done.signal();
				}
			});
			setTitle(title);
			addDeviceToFrame(this, new EMDevice());
			pack();
			JWindow w = new JWindow(this);
			WindowUtils.place(w);
		}

		static void addDeviceToFrame(final JFrame frame, EMDevice device) {
			final Dimension ds = device.getPreferredSize();
			Container panel = new JPanel() {
				public Dimension getPreferredSize() {
					return ds;
				}
			};
			// With no layout manager the device is placed by hand at 0,0 with its preferred size,
			// and the panel reports that size so pack() fits the frame to the device.
			panel.setLayout(null);
			frame.getContentPane().setLayout(new BorderLayout());
			panel.add(device);
			device.setSize(ds);
			device.setLocation(0, 0);
			frame.getContentPane().add(panel, BorderLayout.CENTER);
		}

	}
	static class KVMInterface implements KVMDeviceInterface {

		public void alertUser(String msg) {
			System.out.println("Alert: " + msg);
			Question.alertUser(Kauai.frame, msg, "KVM");
		}

		public void initializeWindowSystem() {
			frame.setVisible(true);
		}

		public void finalizeWindowSystem() {
			frame.setVisible(false);
			frame.dispose();
		}

	}
	static class Semaphore {

		Semaphore(int aState) {
			state = aState;
		}
		/**
		 * Blocks until state is positive, then takes one count; interrupts are swallowed and the
		 * loop keeps waiting.
		 */
		synchronized void waitFor() {
			while (state == 0) {
				try {
					wait();
				} catch (InterruptedException ex) {
				}
			}
			state--;
		}
		/**
		 * notifyAll wakes every waiter, but the recheck in waitFor lets only as many through as
		 * there are counts.
		 */
		synchronized void signal() {
			state++;
			notifyAll();
		}
		int state;
	}
}
