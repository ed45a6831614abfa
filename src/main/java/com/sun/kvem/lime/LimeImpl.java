package com.sun.kvem.lime;

import com.sun.kvem.Lime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Real implementation of the Lime class.
 * 
 * @see com.sun.kvem.Lime
 */
public class LimeImpl extends Lime {
	// The server sockets for communicating with
	// Sublime over TCP/IP sockets:
	private ServerSocket commandServer;
	private ServerSocket eventServer;

	// The single event socket to Sublime.
	// Note that it is never used for reading / receiving data.
	private Socket eventSocket;
	private DataOutputStream eventOutput;

	// A list of java.lang.reflect.Method objects representing all of the
	// methods that can be used by the application. 
	private Vector commands = new Vector();

	// Whether the server is running or not:
	private boolean connected = false;

	// public methods _______________________________________
	
	/**
	 * Creates the server sockets for listening to Sublime sockets,
	 * starts a thread that accepts Sublime's connections, and runs the
	 * Sublime implementation.
	 */
	public Process runClient(String launcher, String[] args, 
							 String[] env, File dir) 
		throws IOException {

		// Find two free ports to use as the command and event ports:
		commandServer = new ServerSocket(0, 0, InetAddress.getByName(null));
		eventServer = new ServerSocket(0);

		int commandPort = commandServer.getLocalPort();
		int eventPort = eventServer.getLocalPort();

		// Construct the argument array:
		List argv = new ArrayList();
		argv.add(launcher);
		argv.add("LIME_TRACE=" + (debug ? "1" : "0"));
		argv.add("LIME_SYNCH=" + (synchronous ? "1" : "0"));
		argv.add("COMMAND_PORT=" + String.valueOf(commandPort));
		argv.add("EVENT_PORT=" + String.valueOf(eventPort));
		argv.add("--");
		argv.addAll(Arrays.asList(args));

		if (debug) {
			System.out.println("LIME: argv = " + argv);
			System.out.flush();
		}

		// Start a thread that waits for connections:
		Server server = new Server();
		connected = true;
		new Thread(server, "LIME Connection").start();

		// Run the Sublime implementation:
		// IF: the kvm.use_library property is "true", use local Sublime
		// ELSE: run the supplied command in a new process:
		if (System.getProperty("kvm.use_library", "false").compareToIgnoreCase("true") == 0) {	
			return new FakeProcess(argv);
		} else { 
			Object[] arrayArgv = argv.toArray();
			String[] std = new String[argv.size()];
			for (int i = 0; i < std.length; i++) {
				std[i] = (String)arrayArgv[i];
			}
			return Runtime.getRuntime().exec(std, env, dir);
		}
	}

	/**
	 * Disconnects from the Sublime interface, closing all sockets.
	 * Displays profiling information if required.
	 *
	 * @see Lime#disconnect
	 */
	public synchronized void disconnect() {
		if (!connected) {	
			return;
		} else {
			if (debug) {
				System.out.println("LIME: disconnect");
			}

			// Close sockets:
			if (eventServer != null) {
				try {
					eventServer.close();
				} catch (IOException ioe) {
					if (debug) {
						ioe.printStackTrace();
					}
				}
			}

			if (eventSocket != null) {
				try {
					eventSocket.close();
				} catch (IOException ioe) {
					if (debug) {
						ioe.printStackTrace();
					}
				}
			}

			if (eventOutput != null) {
				try {
					eventOutput.close();
				} catch (IOException ioe) {
					if (debug) {
						ioe.printStackTrace();
					}
				}
			}

			// Print profiling information:
			OutputStreamWriter out = new OutputStreamWriter(System.out);
			PrintWriter printer = new PrintWriter(out);
			profiler.writeReport(printer);
			printer.flush();

			// Update connection:
			connected = false;
		}
	}

	/**
	 * Increment the event counter - occurs when an event occurs.
	 * It's important to note that this can be executed by several threads.
	 *
	 * @see Lime#incrementEventCount
	 */
	public void incrementEventCount() {
		if (debug) {
			System.out.println("LIME: generated event at " 
							   + System.currentTimeMillis() + "ms");
		}

		if (!connected) {
			return;
		}

		try {
			synchronized (lock) {
				while (eventOutput == null) {
					// Wait for the connection to be established:
					lock.wait();
				}

				// Write a single byte (zero) to the event output stream:
				eventOutput.write((byte)0);
				eventOutput.flush();
			}
		} catch (IOException ioe) {
			if (debug) {
				ioe.printStackTrace();
			}
		} catch (NullPointerException npe) {
			if (debug) {
				npe.printStackTrace();
			}
		} catch (InterruptedException ie) {
			if (debug) {
				ie.printStackTrace();
			}
		}
	}

	// private classes ________________________________________

	/**
	 * Waits for connections, and spawns off {@link Connection} instances.
	 * Needs to be instantiated and run in a separate thread from the 
	 * application (it blocks waiting for connections).
	 */
	private class Server implements Runnable {
		/**
		 * Waits for connections and spawns off {@link Connection} instances.
		 */
		public void run() {
			try {
				// Wait for the single event connection:
				eventSocket = eventServer.accept();
				eventSocket.setTcpNoDelay(true);
				eventOutput = new DataOutputStream(new BufferedOutputStream(
					eventSocket.getOutputStream()));
				synchronized (lock) {
					lock.notifyAll();
				}

				commandServer.setSoTimeout(3000);

				// Wait for multiple command connections:
				while (connected) {
					try {
						acceptConnection();
					} catch (InterruptedIOException iioe) {
						// Keep processing
						continue;
					}
				}
			} catch (IOException ioe) {
				// Don't print an error message if the socket's been closed:
				// this is the normal mechanism for closing the server.
			} catch (Exception e) {
				// Unexpected exception
				e.printStackTrace(System.err);
			}

			disconnect();
		}

		/**
		 * Set up a connection with Sublime.
		 */
		private void acceptConnection() throws IOException {

			// Wait for a connection:
			Socket commandSocket = commandServer.accept();
			commandSocket.setTcpNoDelay(true);
			commandSocket.setSoTimeout(0);

			// Construct the streams needed:
			InputStream input = commandSocket.getInputStream();
			OutputStream output = commandSocket.getOutputStream();

			// Spawn a new Connection (a handler for the connection),
			// and start it running:
			Connection connection = new Connection(input, output);
			if (debug) {
				System.out.println("LIME: accepted new connection");
			}
			new Thread(connection).start();
		}
	}

	/**
	 * The implementation of the protocol to allow commands to pass between
	 * Sublime and Lime.
	 * There may be many instances of this class, each running in a separate 
	 * thread, but sharing {@link LimeImpl#commands}. It processes the
	 * connections accepted by {@link Server}.
	 */
	private class Connection implements Runnable {
		private DataInputStream commandInput;
		private DataOutputStream commandOutput;

		// The buffers used for method argument storage are cached, one per
		// argument count (this saves on gc time).
		private static final int MAX_ARGS = 32;
		private Object[][] buffers;

		/**
		 * Constructs the commandInput and commandOutput, and populates the
		 * argument buffers with an array of each length.
		 */
		Connection(InputStream input, OutputStream output) {
			// Store references to the streams
			this.commandInput = new DataInputStream(
				new BufferedInputStream(input));
			this.commandOutput = new DataOutputStream(
				new BufferedOutputStream(output));

			// Populate the argument buffers with arrays of length 0 to MAX_ARGS - 1:
			this.buffers = new Object[MAX_ARGS][];
			for (int i = 0; i < buffers.length; i++) {
				buffers[i] = new Object[i];
			}
		}

		/**
		 * Makes the Connection listen for any commands sent by Sublime, and 
		 * interpret them appropriately. It also closes the streams when it fails.
		 */
		public void run() {
			try {
				// Attempt to process a command:
				while (true) {
					processCommand();
				}
			} catch (IOException ioe) {
				// Don't print an error message if the socket's been closed:
			} catch (Exception e) {
				// Unexpected exception
				e.printStackTrace(System.err);
			}

			// Attempt to close the streams:
			try {
				commandInput.close();
				commandOutput.close();
			} catch (IOException ignore) {
			}
		}

		/**
		 * Reads the next line of input from {@link #commandInput}. Lines are
		 * separated by a carriage return or line feed.
		 */
		private String readCommandLine() throws IOException {
			StringBuffer buffer = new StringBuffer();
			while (true) {
				int nextByte = commandInput.read();
				if (nextByte == -1) {
					throw new EOFException();
				}
				char nextChar = (char)nextByte;
				if (nextChar == '\n' || nextChar == '\r') {
					return buffer.toString();
				} else {
					buffer.append(nextChar);
				}
			}
		}

		/**
		 * Reads and returns the next integer from {@link #commandInput}.
		 */
		private int readCommandInt() throws IOException {
			return commandInput.readInt();
		}

		/**
		 * Write the given integer to the {@link #commandOutput}.
		 */
		private void writeCommandInt(int value) throws IOException {
			commandOutput.writeInt(value);
		}

		/**
		 * Processes commands from in a synchronized block on the {@link #lock}
		 * object. There are two types of commands -- finding a static method 
		 * by name, and invoking a method by method reference (as returned by
		 * {@link #lookup} during method querying.
		 */
		private void processCommand() throws IOException {

			int commandType = readCommandInt();

			switch (commandType) {
				case LimeConstants.LOOKUP: {
					// Lookup command
					synchronized (lock) {

						// Query the method list for the specified method:
						int methodIndex = lookup(readCommandLine().trim(),
												 readCommandLine().trim(),
												 readCommandLine().trim());

						// Write the result of the query to commandOutput
						writeCommandInt(methodIndex);

						// Query the method for its return type and parameter types:
						if (methodIndex != -1) {
							writeMethodData(methodIndex);
						}

						commandOutput.flush();
					}
					break;
				}
				case LimeConstants.COMMAND: {
					// Invoke command
					synchronized (lock) {

						// Get the method by reference (of a previously found method)
						int methodIndex = readCommandInt();
						Method method = (Method)commands.elementAt(methodIndex);

						// Attempt to  invoke the method with the specified arguments:
						callMethod(method, getArguments(method));

						// In synchronous mode the other side waits for a reply
						// to each command before dispatching another:
						if (synchronous) {
							commandOutput.writeByte(MAGIC_SYNCHRONOUS_BYTE);
						}

						commandOutput.flush();
					}
					break;
				}
				default: {
					System.err.println("Unrecognised LIME command: "
									   + commandType);
				}
			}
		}

		/**
		 * Looks up the specified method in the method list.
		 * Constructs the Class instance, finds the specified method by name 
		 * (checking each method for the correct name, and access type -- static).
		 * Finds / allocates an index (reference) to the method by storing all of
		 * the methods found in the vector of Methods {@link LimeImpl#commands}.
		 * Classes and methods that are not found are reported on stderr.
		 */
		private int lookup(String packageName, String className, 
						   String methodName) throws IOException {

			String limeClass = packageName.length() == 0 
				? className : packageName + "." + className;

			try {
				Class clazz = Class.forName(limeClass);

				// Find the first public static method with that name:
				Method method = null;
				Method[] methods = clazz.getMethods();
				for (int i = 0; i < methods.length; i++) {
					if (methods[i].getName().equals(methodName)) {
						if (Modifier.isStatic(methods[i].getModifiers())) {
							method = methods[i];
							break;
						}
					}
				}

				if (method == null) {
					System.err.println("LIME method '" + methodName + "' not found"
									   + " in class '" + limeClass + "'");
					return -1;
				} else {

					// If the method is not already stored: store it in the list of Methods:
					int methodIndex = commands.indexOf(method);
					if (methodIndex == -1) {
						methodIndex = commands.size();
						commands.addElement(method);
					}

					return methodIndex;
				}

			} catch (ClassNotFoundException cnfe) {
				System.err.println("LIME class '" + limeClass + "' not found.");
				return -1;
			}
		}

		/**
		 * Iterates over and retrieves information from the parameter types of the
		 * specified method, and its return type. Writes this information to 
		 * {@link #commandOutput}.
		 */
		private void writeMethodData(int methodIndex) throws IOException {

			// Find the method via its reference:
			Method method = (Method)commands.elementAt(methodIndex);

			// Get parameter and return types:
			Class[] parameterTypes = method.getParameterTypes();
			Class returnType = method.getReturnType();

			// Write the number of parameters:
			writeCommandInt(parameterTypes.length);

			// Write type information for each parameter, and the return type:
			for (int i = 0; i < parameterTypes.length; i++) {
				writeCommandInt(DataManager.getManager()
								.getHandler(parameterTypes[i])
								.getTypeNumber());
			}

			writeCommandInt(DataManager.getManager()
							.getHandler(returnType)
							.getTypeNumber());				
		}	

		/**
		 * Retrieves the arguments from {@link #commandInput} for the specified
		 * method, using a DataHandler for each parameter type to read the
		 * argument from commandInput.
		 */
		private Object[] getArguments(Method method) throws IOException {
			Class[] parameterTypes = method.getParameterTypes();
			Object[] arguments = buffers[parameterTypes.length];
			for (int i = 0; i < parameterTypes.length; i++) {
				arguments[i] = DataManager.getManager().getHandler(parameterTypes[i])
					.readData(commandInput);
			}
			return arguments;
		}
		
		/**
		 * Runs the specified {@link Method} with the given arguments until
		 * completion, and writes its return value (zero or null when it throws) to the
		 * {@link #commandOutput}.
		 */
		private void callMethod(Method method, Object[] arguments) throws IOException {

			try {
				// Tell the profiler that an event call has been made:
				profiler.profileMethodCallStart(method, arguments);
				// Invoke the method on the given arguments:
				Object value = method.invoke(null, arguments);
				Class returnClass = method.getReturnType();

				// If the value is not void, write the result to the output stream:
				if (returnClass != Void.TYPE) {
					synchronized (lock) {
						if (value == null) {
							// null is represented by -1. 
							writeCommandInt(LimeConstants.NULL);
						} else {
							DataManager.getManager().getHandler(returnClass)
								.writeData(commandOutput, value);
						}
					}
				}
			} catch (InvocationTargetException ite) {
				// Prints the target exception's stack trace:
				ite.getTargetException().printStackTrace();
				// The caller still reads a result: zero of a primitive type, else null
				Class returnClass = method.getReturnType();
				if (returnClass.isPrimitive() && returnClass != Void.TYPE) {
					DataManager.getManager().getHandler(returnClass)
						.writeData(commandOutput, Array.get(Array.newInstance(returnClass, 1), 0));
				} else if (returnClass != Void.TYPE) {
					writeCommandInt(LimeConstants.NULL);
				}
			} catch (IllegalAccessException iae) {
				System.err.println("Cannot access method " + method);
				
			} finally {
				// Mark the end of the method call for the Profiler: 
				profiler.profileMethodCallEnd(method, arguments);
			}
		}
	}

	// constants _______________________________________

	/**
	 * Magic byte sent after each invoke command in synchronous mode.
	 */
	private static final byte MAGIC_SYNCHRONOUS_BYTE = 13;
}
