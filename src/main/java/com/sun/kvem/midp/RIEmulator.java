/*
 * Builds the argument list for the emulator from tool properties and passes it to
 * NativeEmulator.run. Each kvem.trace.* property set to "true" adds the flag at the same index in
 * MIDP_TRACE_OPTION. Then heap.size and security.domain each add a flag and value pair, and all of
 * these come before the caller's argv. HTTP and HTTPS proxy settings come from the properties or
 * else from system properties, and are appended last as -D arguments. The two trace tables are
 * paired purely by index, so their order must stay aligned.
 */
package com.sun.kvem.midp;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.StringArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Run the J2ME Emulator.<br>
 * 运行J2ME模拟器。<br>
 * 
 */
public class RIEmulator extends NativeEmulator {

    // User Property for KToolbar.properties : Trace Options / "kvem.trace.*"
    // 用于KToolbar.properties的用户属性:追踪选项/"kvem.trace.*"
    static private final String[] TRACE_OPTION =
        {"kvem.trace.allocation",
         "kvem.trace.gc",
         "kvem.trace.gc.verbose",
         "kvem.trace.class",
         "kvem.trace.class.verbose",
         "kvem.trace.verifier",
         "kvem.trace.stackmaps",
         "kvem.trace.bytecodes",
         "kvem.trace.calls",
         "kvem.trace.calls.verbose",
         "kvem.trace.frames",
         "kvem.trace.stackchunks",
         "kvem.trace.exceptions",
         "kvem.trace.events",
         "kvem.trace.threading",
         "kvem.trace.monitors",
         "kvem.trace.networking",
         "kvem.trace.all"
         };
    /**
     * Entry i is the emulator flag for TRACE_OPTION entry i; for example kvem.trace.gc maps to
     * -tracegc and kvem.trace.calls to -tracemethods, so adding or reordering an entry here needs
     * the same change in TRACE_OPTION.
     */
    static private final String[] MIDP_TRACE_OPTION =
        {"-traceallocation",
         "-tracegc",
         "-tracegcverbose",
         "-traceclassloading",
         "-traceclassloadingverbose",
         "-traceverifier",
         "-tracestackmaps",
         "-tracebytecodes",
         "-tracemethods",
         "-tracemethodsverbose",
         "-traceframes",
         "-tracestackchunks",
         "-traceexceptions",
         "-traceevents",
         "-tracethreading",
         "-tracemonitors",
         "-tracenetworking",
         "-traceall"};
    
    /**
     * Message for the exception that run throws when the two trace tables differ in length.
     */
    static private final String WARNING = "There is a programming mistake.\n"
	  + "Plaese look in RIEmulator.java !!\n"
	  + "NOTE: TRACE_OPTION & MIDP_TRACE_OPTION must have the same size.";
    //----------------------------------------------------

    // <internal command>
    public static final String MIDP_HEAP_SIZE       = "-heapsize ";
    /**
     * Both constants end in a space; run trims it so that the flag and its value go out as two
     * separate arguments.
     */
    public static final String MIDP_SECURITY_DOMAIN = "-domain ";
    //----------------------------------------------------
    private static final Debug debug = Debug.create(RIEmulator.class);

    /**
     * Sets up arguments from kvem.trace 
     * in the properties, then starts the emulator.<br>
     * 根据属性中的kvem.trace设置参数，然后启动模拟器。<br>
     * @return The exit code of the emulator.<br>
     *         模拟器的返回码。<br>
     */
    public
    int run(Properties prop, String[] argv)
    {
        List options = new ArrayList();
      // The length check guards the index-wise pairing below; on a mismatch no options are built
      // and run throws instead.
      if(TRACE_OPTION.length == MIDP_TRACE_OPTION.length) {
          for(int i=0, n=TRACE_OPTION.length;  i<n; i++) {
              Object obj = prop.getProperty(TRACE_OPTION[i]);
              // Only the exact string "true" turns a trace on; values such as "TRUE" or "yes" add
              // nothing.
              if(((String)obj).equals("true")) {  // 为true时
            	  options.add(MIDP_TRACE_OPTION[i]); 
              }
          }
      	
      	Object obj = prop.getProperty("heap.size");
      	if (obj != null && ! ((String)obj).equals("")) {
      		// Example: heap.size "2048" gives the two arguments "-heapsize" and "2048kB".
      		options.add( MIDP_HEAP_SIZE.trim() );
      		options.add( (String)obj+"kB" );
      	}
      	obj = prop.getProperty("security.domain");
      	// A non-empty security.domain value follows the -domain flag as its own argument, with no
      	// unit added.
      	if (obj != null && ! ((String)obj).equals("")) {
      		options.add( MIDP_SECURITY_DOMAIN.trim() );
      		options.add( (String)obj );
      	}
      	
      } else {
      	throw new ArrayIndexOutOfBoundsException(WARNING);
      }
      
      String[] argvNew = null;
      // 合并字符串数组
      argvNew = StringArrayUtils.concatenate(
				StringArrayUtils.create(options), // 追踪、堆大小和安全域选项
				argv);
      // Arrays.asList gives a fixed-size view over argvNew, so it has to be copied before anything
      // can be added.
      List list = Arrays.asList(argvNew);

      if (debug.level(4)) {
          for (int i = 0; i < argvNew.length; i++) {
              debug.println(4, "argvNew["+i+"]->"+argvNew[i]);
          }
          Enumeration keys = prop.keys();
          while(keys.hasMoreElements())
          {
              Object obj = keys.nextElement();
              debug.println(4, obj + " - " +  prop.get(obj));
          }
      }

      // A value in prop wins over the system property; a host without a port is passed alone.
      // Example: host "proxy" and port "8080" give -Dcom.sun.midp.io.http.proxy=proxy:8080.
      String proxy = prop.getProperty("http.proxyHost",
		      System.getProperty("http.proxyHost"));
      String port = prop.getProperty("http.proxyPort",
		      System.getProperty("http.proxyPort"));
      if (proxy != null && !proxy.equals("")) {
		  // Copied into a LinkedList because add on the fixed-size list would throw
		  // UnsupportedOperationException.
		  list = new LinkedList(list);
		  list.add("-Dcom.sun.midp.io.http.proxy="
		    +proxy.trim()+(port != null ? ":"+port.trim() : ""));
      } // End if (proxy != null && !proxy.equals(""))
      proxy = prop.getProperty("https.proxyHost",
		      System.getProperty("https.proxyHost"));
      port = prop.getProperty("https.proxyPort",
		      System.getProperty("https.proxyPort"));
      if (proxy != null && !proxy.equals("")) {
		  list = new LinkedList(list);
		  // The HTTPS proxy goes to a separate property, microedition.http_proxy, in the same
		  // host:port form.
		  list.add("-Dmicroedition.http_proxy="
		    +proxy.trim()+(port != null ? ":"+port.trim() : ""));
      } // End if (proxy != null && !proxy.equals(""))
      
	  
	  // toArray reuses argvNew when the list still fits, which is the case when no proxy was
	  // added; otherwise it returns a new, longer array.
	  argvNew = (String[]) list.toArray(argvNew);
	
	  if (debug.level(4)) {
	      for (int i = 0; i < argvNew.length; i++) {
	          debug.println(4, "newArgs["+i+"]->"+argvNew[i]);
	      }
	  }
      
      // NativeEmulator.run
      return super.run(prop, argvNew);
    } // End of run(Properties prop, String[] argv)-----------
}
