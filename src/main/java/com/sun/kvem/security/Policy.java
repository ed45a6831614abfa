package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Representation of a security policy.  A security policy is read from a
 * policy file made up of API aliases and domains.  A domain is made
 * up by a set of aliases and APIs, each added with the permission given
 * on its line in the policy file.
 *
 */
public class Policy {
    private static Debug debug = Debug.create(Policy.class);
    public static final String POLICY_MSA = "MSA";
    public static final String POLICY_JTWI = "JTWI";
    private static final String
            DEFAULT_POLICY_FILE = ToolkitDirs.APPDB + "_policy.txt";
    private static final String
            DEFAULT_FG_FILE = ToolkitDirs.APPDB + "_function_groups.txt";
    private static final String
            MSA_POLICY_FILE = DEFAULT_POLICY_FILE + "." + POLICY_MSA;
    private static final String
            MSA_FG_FILE = DEFAULT_FG_FILE + "." + POLICY_MSA;
    private static final String
            JTWI_POLICY_FILE = DEFAULT_POLICY_FILE + "." + POLICY_JTWI;
    private static final String
            JTWI_FG_FILE = DEFAULT_FG_FILE + "." + POLICY_JTWI;
    /**
     * isSinglePolicy() requires all four of these files.
     */
    private static final String[] policyFiles = {
       MSA_POLICY_FILE, MSA_FG_FILE, JTWI_POLICY_FILE, JTWI_FG_FILE
    };
    // Possible policies
    private static Policy jtwiPolicy = null;
    private static Policy msaPolicy = null;

    private static Policy defaultPolicy;
    private static final String ALIAS_IDENTIFIER = "alias:";
    private static final String DOMAIN_IDENTIFIER = "domain:";

    private Hashtable domains = new Hashtable();
    /*
      mapping of alias names to their Alias objects.
    */
    private Hashtable aliases = new Hashtable();
    private TreeSet apis = new TreeSet();

    /**
     * Loaded lazily and kept until replacePolicyFiles() swaps it. A read error is only logged,
     * which leaves an empty policy.
     */
    public static Policy defaultPolicy() {
	if(defaultPolicy == null) {
	    defaultPolicy = new Policy();
	    defaultPolicy.load(DEFAULT_POLICY_FILE);
        }
	return defaultPolicy;
    }

    /*
     * Returns the policies have some possible values
     * @return array of supported policies
     */
    public static String[] getPolicies() {
        return new String[]{ POLICY_MSA, POLICY_JTWI };
    }

    /**
     * Returns the domains of a given policy 
     * @param policy
     * @return the domains for this policy, if the current implementation
     * only supports single policy or if policy is unknown returns null
     */
    public static String[] domainNamesForPolicy(String policy) {

	// A null policy throws on equals. MSA is loaded even in single-policy mode, JTWI only when all
	// four files exist, and any other name returns null. Each policy is cached after its first
	// load, so later file edits are not reread.
	String[] result = null;
	// MSA
	if(policy.equals(POLICY_MSA)) {
	    if(msaPolicy == null) {
		msaPolicy = new Policy();
		msaPolicy.load(MSA_POLICY_FILE);
	    }            
	    result = msaPolicy.domainNames();
	} else {
	    if (!isSinglePolicy()) {
		// JTWI
		if(policy.equals(POLICY_JTWI)) {
		    if(jtwiPolicy == null) {
			jtwiPolicy = new Policy();
			jtwiPolicy.load(JTWI_POLICY_FILE);
		    }            
		    result = jtwiPolicy.domainNames();
		}
	    }
	}
	return result;
    }
    
    /**
     * Returns true as soon as any one of the policy files is missing.
     */
    public static boolean isSinglePolicy() {
       for (int i = 0; i < policyFiles.length; i++) {
          if (!(new File(policyFiles[i])).exists())
             return true;
       }
       return false;
    }

    /**
     * Replace the default policy file with one of the policies
     * provided by our implementation
     * @param policy one of the suported policies 
     * @return 0 on success, -1 if the policy is unknown or copying failed
     */
    public static int forcePolicy(String policy) {
       if (policy.equals(POLICY_MSA)) {
          String[] files = { MSA_POLICY_FILE, MSA_FG_FILE };
          return replacePolicyFiles(files);
       }
       if (policy.equals(POLICY_JTWI)) {
          String[] files = { JTWI_POLICY_FILE, JTWI_FG_FILE };
          return replacePolicyFiles(files);
       }
       return -1;
    }

    /**
     * The policy file is copied before the function-group file. If the second copy fails, the
     * first has already been replaced and -1 is returned without reloading.
     */
    private static int replacePolicyFiles(String[] files) {
       try {
          copyFile(files[0], DEFAULT_POLICY_FILE);
          copyFile(files[1], DEFAULT_FG_FILE);
       }
       catch (IOException ioe) {
          return -1;
       }
       catch (Exception e) {
          throw new IllegalArgumentException(files.toString());
       }
       
       // Only the default policy is reloaded. The cached MSA and JTWI instances are left as they
       // were.
       defaultPolicy = new Policy();
       defaultPolicy.load(DEFAULT_POLICY_FILE);
       return 0;
    }

    private static void copyFile(String from, String to) throws IOException {
       FileInputStream in = new FileInputStream(new File(from));
       FileOutputStream out = new FileOutputStream(new File(to));
       // The copy runs in 255-byte chunks. Opening the output truncates an existing target.
       byte[] data = new byte[255];
       int count = 0;

       while ((count = in.read(data)) != -1) {
          out.write(data,0,count);
       }
       in.close();
       out.close();
    }
    
    /**
     * Checks to see if 'api' is a recognized API
     * 
     * @param api the api to be checked
     * @return true if 'api' is a recognized API, false otherwise
     */
    public boolean isAPI(String api) {
        // apis is filled only by permissions(), so before that call every name returns false.
        return apis.contains(api);
    }

    /**
     * Parses the policy file.  The file specifies API aliases, APIs, and
     * domains, all on different lines.
     * 
     * @param policyFile the policy file to be parsed
     */
    private void load(String policyFile) {
        BufferedReader in = null;
        String line = null;

        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(policyFile),
                  "UTF-8"));
            
            // Only lines that begin exactly with "alias:" or "domain:" start a block. All other
            // lines are skipped.
            while ((line = in.readLine()) != null) {
                if (line.startsWith(ALIAS_IDENTIFIER)) {
                    // Alias
                    parseAlias(line, in);
                } else if (line.startsWith(DOMAIN_IDENTIFIER)) {
                    // Domain
                    parseDomain(line, in);
                }
            }
        } catch (IOException ioe) {
	    debug.exception(1, ioe);
        }
    }

    /**
     * Format is "alias: name [api, api...]" with more comma-separated APIs on the following lines
     * up to a blank line or EOF. A space must follow "alias:". A missing name throws
     * NoSuchElementException, which is not caught. A repeated name replaces the earlier alias.
     */
    private void parseAlias(String line, BufferedReader in) {
        String input = line;
        StringTokenizer st = null;
        
        try {
                st = new StringTokenizer(input, " ");
                st.nextToken();
                String aliasName = st.nextToken();
                Alias alias = new Alias(aliasName);
                if(st.hasMoreTokens()) {
                            // alias include first API on the same line
                            input = input.substring(
                                                    line.indexOf(aliasName) + 
                                                    aliasName.length());
                            
                } else {
                    input = in.readLine();
                }
                while (input != null && !input.equals("")) {
                    StringTokenizer st2 = new StringTokenizer(input, ",");
                    while(st2.hasMoreTokens()) {
                        String api = (st2.nextToken()).trim();
                        if (api.length() > 0)
                            alias.addApi(api);
                    }
                    
                    input = in.readLine();
                }
                
                aliases.put(aliasName, alias);
        } catch (IOException ioe) {
            debug.exception(1, ioe);
        }
    }

    /**
     * Format is "domain: name", then lines of "permission: a, b" or just "a, b" up to a blank line
     * or EOF. A line without a colon reuses the previous permission, which is null before the
     * first one. Example: "allowed: x" then "y" gives y the permission "allowed". Aliases resolve
     * only if defined earlier in the file, and any other name becomes an API.
     */
    private void parseDomain(String line, BufferedReader in) {
      String input = line;
      StringTokenizer st = null;

      try {
            st = new StringTokenizer(input, ":");
            st.nextToken();
            String domainName = st.nextToken().trim();
            Domain domain = new Domain(domainName);

            String blanketPermission = null;

            input = in.readLine();

            while(input != null && !input.equals("")) {
                st = new StringTokenizer(input, ":");
                if (st.countTokens() > 1)
                  blanketPermission = st.nextToken();
                String apis = st.nextToken();
                StringTokenizer st2 = new StringTokenizer(apis, ",");
                while(st2.hasMoreTokens()) {
                    String aliasOrApi = (st2.nextToken()).trim();
                    if(aliases.get(aliasOrApi) != null)
                        domain.add(blanketPermission,
                                   (Alias)aliases.get(aliasOrApi));
                    else
                        domain.add(blanketPermission,
                                   new API(aliasOrApi));
                }

                input = in.readLine();
            }

            domains.put(domainName, domain);
      } catch (IOException ioe) {
	  debug.exception(1, ioe);
      }
    }

    /**
     * The order follows the Hashtable and is unspecified.
     */
    public String[] domainNames() {
        Enumeration e = domains.keys();
        String[] domainNames = new String[domains.size()];
        int count = 0;

        while (e.hasMoreElements()) {
            domainNames[count] = (String)e.nextElement();
            count++;
        }

        return domainNames;
    }

    /**
     * Constructs tree of permissions for this policy.
     */
    public DefaultMutableTreeNode permissions() {
	// Nodes are keyed by dotted prefix across all domains, so "a.b.c" and "a.b.d" share the nodes
	// "a" and "a.b". An API already present adds no nodes.
	Hashtable names = new Hashtable();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();

        Enumeration e = domains.elements();

        while (e.hasMoreElements()) { // each domain
            Domain d = (Domain)e.nextElement();
            debug.println(3, "current domain: {0}", d);
            Enumeration apis = d.getAPIs().elements();

            while (apis.hasMoreElements()) {
                DefaultMutableTreeNode currentNode = root;
                API api = (API)apis.nextElement(); // each api
                this.apis.add(api.qualifiedName());
                String[] splitApi = api.getName();
                debug.println(3, "current API: {0}", splitApi);
                int nameLevels = -1;

                /**
                 * Check to see whether the API-prefix (or prefixes)
                 * is/are already in the tree.  If entire prefix is there,
                 * just move down to (or over to within some level) the leaves;
                 * if the entire prefix isn't there, build tree from the node checked
                 */
                for (int i = 0;
                     i < splitApi.length &&
                         names.containsKey(createPartialName(splitApi, i));
                     i++) {
                    currentNode = (DefaultMutableTreeNode)names.get(createPartialName(splitApi, i));
                    nameLevels = i;
                }

                for (int i = nameLevels + 1; i < splitApi.length; i++) {
                    DefaultMutableTreeNode node = 
                            new DefaultMutableTreeNode(splitApi[i]);
                    names.put(createPartialName(splitApi, i), node);
                    currentNode.add(node);
                    currentNode = node;
                }
            }
        }
        debug.println(3, "api set: {0}", this.apis);
        return root;
    }

    /**
     * Example: {"javax","microedition","io"} with level 1 gives "javax.microedition". level must
     * be between 0 and name.length-1.
     */
    private String createPartialName(String[] name, int level) {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i <= level; i++)
          result.append(name[i]).append(".");

        // Drops the trailing "." left by the loop.
        result.setLength(result.length()-1);
        
        return result.toString();
    }
}
