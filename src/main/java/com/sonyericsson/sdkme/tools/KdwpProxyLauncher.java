package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SdkLogger;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * This is a launcher class for starting the KDWPProxy class in kdp.jar.
 * The class is loaded through its own class loader and its main() method
 * is invoked by reflection.
 */
public class KdwpProxyLauncher implements Runnable
{
	private String classPath;
	private String mainClassName;
	private String userClassPath;
	private boolean listenMode;
	private int idePort;
	private String debuggerHost;
	private int debuggerPort;
	private String kvmHost;
	private int kvmPort;
	private SdkLogger logger;
	private String verbosity;
	private String propertiesFile;
	private String deviceName;
	private Object target;

	/**
	 * A fixed 20 slots; start uses at most 15, then cuts the array to the used length.
	 */
	private String[] args = new String[20];
	/**
	 * Matches main(String[]) for the reflective lookup.
	 */
	private Class[] mainArgTypes = {args.getClass()};
	private int argCount = 0;
	private Method mainMethod;

	/**
	 * Constructor. Prepares the creation of a new instance of the KDPWProxy class.
	 *
	 * @param classPath path to the kdp.jar file.
	 * @param mainClassName name of KDPWProxy class in kdp.jar.
	 * @param userClassPath classpath for debugged classes.
	 * @param listenMode true if the IDE is listening for an incoming connection.
	 * @param idePort port at which to connect to the IDE.
	 * @param debuggerHost host to send KDPP traffic to.
	 * @param debuggerPort port to send KDPP traffic to.
	 * @param kvmHost host on which KVM is running.
	 * @param kvmPort KDWP port number of the KVM process.
	 * @param logger to logging stuff.
	 */
	public KdwpProxyLauncher(String classPath, String mainClassName,
		String userClassPath, boolean listenMode, int idePort,
		String debuggerHost, int debuggerPort, String kvmHost, int kvmPort, SdkLogger logger, 
		String propertiesFile, String deviceName)
	{
		this.classPath=classPath;
		this.mainClassName=mainClassName;
		this.userClassPath=userClassPath;
		this.listenMode=listenMode;
		this.idePort=idePort;
		this.debuggerHost=debuggerHost;
		this.debuggerPort=debuggerPort;
		this.kvmHost=kvmHost;
		this.kvmPort=kvmPort;
		this.logger=logger;
		this.propertiesFile=propertiesFile;
		this.deviceName=deviceName;
		this.verbosity=null;
	}

	public static void main(String args[])
	{
		// Exactly six arguments; listen mode is always used, and there is no logger, debugger
		// target or properties file.
		if (args.length!=6) {
			System.out.println("Usage: CMD kpd.jar kdp_class class_path IDE_port KVM_host KVM_port");
		} else {
			try {
				System.out.println("Launching KdwpProxyLauncher with classpath: "+
					args[2]);
				// Prints the array's identity, not its contents.
				System.out.println("All parameters: " + args);
				KdwpProxyLauncher launcher =
					new KdwpProxyLauncher(
						args[0],
						args[1],
						args[2],
						true,
						Integer.valueOf(args[3]).intValue(),
						null,
						-1,
						args[4],
						Integer.valueOf(args[5]).intValue(),
						null, // no logger
						null,
						null); 

				launcher.start();
			} catch (java.lang.NumberFormatException e) {
				System.out.println("Exception: "+e);
			}
		}
	}

	/**
	 * Sets the verbosity value passed to KDPWProxy with the -v option.
	 *
	 * @param verbosity verbosity setting.
	 */
	public final void setVerbosity(String verbosity)
	{
		this.verbosity=verbosity;
	}

	/**
	 * Attempts to load the main class of the KDPWProxy class and invoke the main()
	 * method inside it.
	 *
	 * @return true if it succeeds, false if it fails to load the class, cannot locate
	 *  main() inside the class or if an exception is thrown during the main() call.
	 */  
	public final boolean start()
	{	

        System.out.println("Starting proxy");
		ClassLoader jloader = null;
		try {
			// The proxy jar gets its own loader, so the proxy classes need not be on the tool's
			// classpath.
			URL j_url[]={(new java.io.File( classPath )).toURL()};
			jloader=new URLClassLoader(j_url);
		} catch (Exception e) {
			if (logger!=null)
				logger.log("Failed to create JarClassLoader using "+classPath,
					3);
			e.printStackTrace();
			return false;
		}
        System.out.println("Classloader created");
		Class mainClass = null;
		try {
			mainClass = jloader.loadClass( mainClassName );
		} catch (ClassNotFoundException e) {
			if (logger!=null)
				logger.log("Could not find class: "+mainClassName+
					" inside: "+classPath, 3);
			e.printStackTrace();
			return false;
		}
        System.out.println("mainclass created, loaded " + mainClassName + " to " + mainClass);
	

		try {
			mainMethod = mainClass.getMethod("main", mainArgTypes);
		} catch (NoSuchMethodException e) {
			if (logger!=null)
				logger.log("Could not locate main() method in class: "+mainClassName,
					3);
			e.printStackTrace();
			return false;
		}
        System.out.println("Mainmethod created");

		// start replaces args with a trimmed copy; a second call would write past its end.
		argCount = 0;

		if (listenMode) {
			args[argCount++] = "-l";
			args[argCount++] = String.valueOf(idePort);
		} else {
			args[argCount++] = "-debugger";
			args[argCount++] = debuggerHost;
			args[argCount++] = String.valueOf(debuggerPort);
		}

		// Defaults to the local loopback address, and the field stays changed afterwards.
		if (kvmHost==null)
			kvmHost="127.0.0.1";

		args[argCount++] = "-r";
		args[argCount++] = kvmHost;
		args[argCount++] = String.valueOf(kvmPort);

		// Both must be set; either one alone is ignored.
		if (propertiesFile != null && deviceName != null) {
			args[argCount++] = "-properties";
			args[argCount++] = propertiesFile;
			args[argCount++] = "-device";
			args[argCount++] = deviceName;
		}

		if (verbosity!=null) {
			args[argCount++] = "-v";
			args[argCount++] = verbosity;
		}

		// "-p" is always passed, and "-cp" only when a user classpath is given.
		args[argCount++] = "-p";
		if (userClassPath!=null) {
			args[argCount++] = "-cp";
			args[argCount++] = userClassPath;
		}

		String[] argsCopy=new String[argCount];
		for (int i=0;i<argCount;i++)
			argsCopy[i]=args[i];
		args=argsCopy;

		String argString = "";
		for (int i=0;i<args.length;i++)
			argString = argString+args[i]+" ";
		if (logger!=null)
			logger.log("starting kdwp_proxy "+argString, 3);

		System.out.println("Starting KDWP debug agent: "+argString);
		try {
			// main runs on the caller's thread and start returns only after it does, so for a
			// blocking proxy run it via run() on its own thread.
			mainMethod.invoke(null, new Object[] {args});
		} catch (Throwable e) {
			if (logger!=null)
				logger.log("Failed to invoke main method of class: "+
					mainClassName, 3);
			e.printStackTrace();
			return false;
		}
		System.out.println("Main method invoked"+mainMethod.getClass());
		return true;
	}

	public final void run()
	{
        try {
                // run() depends on start() having set mainMethod and args first; otherwise the
                // NullPointerException is caught and printed.
                mainMethod.invoke(target, new Object[] {args});
        } catch (Throwable e) {
                if (logger!=null)
                        logger.log("Failed to invoke main method of class: "+
                                mainClassName, 3);
                e.printStackTrace();
        }
	}
}
