package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Representation of an MIDP security policy.
 */
public class Policy {
    private static Debug debug = Debug.create(Policy.class);
    
    private static final String DEFAULT_POLICY_FILE =
	ToolkitDirs.APPDB + "_policy.txt";

    private static final String ALIAS_IDENTIFIER =	"alias:";
    private static final String DOMAIN_IDENTIFIER =	"domain:";
    
    private static Policy defaultPolicy;

    // name -> Domain domains
    private Hashtable domains = new Hashtable();

    // name -> Alias aliases
    private Hashtable aliases = new Hashtable();

    // Set APIs
    private TreeSet apis = new TreeSet();
    
    /**
     * Returns the default policy object.
     */
    public static Policy defaultPolicy() {
	//
	// return the lazily read in policy.
	//
	if (defaultPolicy == null) {
	    defaultPolicy = new Policy();
	    defaultPolicy.load(DEFAULT_POLICY_FILE);
	}
	
	return defaultPolicy;
    }

    /**
     * Lookup an API list to see if a given API is part of the list.
     */
    public boolean isAPI(String api) {
	return apis.contains(api);
    }

    //
    // Load a valid policy file.
    //
    private void load(String policyFilePath) {
	//
	// Create a representation of the policy file.
	//
	try {
	    // Read a line at a time
	    BufferedReader policy = new BufferedReader
		(new InputStreamReader(new FileInputStream(policyFilePath), "UTF-8"));

	    String line;
	    while ((line = policy.readLine()) != null) {
		//
		// If line starts with alias keyword then follow alias branch
		//
		if (line.startsWith(ALIAS_IDENTIFIER)) {
		    //
		    // Create an alias.
		    //
		    parseAlias(line, policy);
		} 
		
		//
		// else if line starts with domain keyword then follow domain
		// branch
		//
		else if (line.startsWith(DOMAIN_IDENTIFIER)) {
		    //
		    // Create a domain.
		    //
		    parseDomain(line, policy);
		} 
	    } // end while reading
	} catch (IOException e) {
	    // A missing or unreadable policy file is only logged, and the Policy stays empty. The
	    // reader is not closed on this path or on the normal one.
	    debug.exception(1, e);
	}
    }

    //
    // Create an alias for the api list. Add to alias list.
    //
    private void parseAlias(String line, BufferedReader policy) {
	try {
	    // Parse out alias name
	    StringTokenizer st = new StringTokenizer(line, " ");
	    // Tokens are split on single spaces, so a header such as "alias:name" with no space throws
	    // NoSuchElementException, which the IOException handler does not catch.
	    String token = st.nextToken();
	    //
	    // token should be alias:
	    //
	    String aliasName = st.nextToken();
	    //
	    // Token is alias name.
	    Alias alias = new Alias(aliasName);
	    String line2;
	    if (st.hasMoreTokens()) {
		// The API list can begin on the same line as the alias name. The text after the first
		// occurrence of the name is split on commas.
		line2 = line.substring(line.indexOf(aliasName) + aliasName.length());
	    } else {
		// Read next line
		line2 = policy.readLine();
	    }
	    
	    // An empty line or end of file ends the list. A line made only of spaces is not empty, so
	    // it is read as a one-entry list holding an empty API name.
	    while ((line2 != null) && (!line2.equals(""))) {
		st = new StringTokenizer(line2, ",");
		while (st.hasMoreTokens()) {
		    token = st.nextToken();
		    // Strip white space
		    alias.addApi(token.trim());
		}
		line2 = policy.readLine();
	    }
	    // Add alias to tree
	    aliases.put(aliasName, alias);
	} catch (IOException e) {
	    debug.exception(1, e);
	}
    }

    //
    // Create a domain for the api list. Add to domain list.
    //
    private void parseDomain(String line, BufferedReader policy) {
	try {
	    // Parse out domain name
	    StringTokenizer st = new StringTokenizer(line, ":");
	    // Since the split is on ':', the domain name is whatever follows the first colon, trimmed;
	    // "domain: foo" gives "foo".
	    String token = st.nextToken();
	    
	    // token should be domain:
	    String domainName = st.nextToken().trim();
		
	    // Token is domain name.
		
	    Domain domain = new Domain(domainName);
		
	    String line2;
	    String level = null;
	    while (((line2 = policy.readLine()) != null) && 
		   (!line2.equals(""))) {
		st = new StringTokenizer(line2, ":");
		if (st.countTokens() > 1) {
		    // A line with a "level:" prefix sets the level for itself and for every later line of
		    // this domain that has no prefix; before any prefix the level stays null.
		    level = st.nextToken();
		}
		// Takes the token after the level, or the whole line when no colon is present. Text after
		// a second colon is dropped, so "a:b:c" yields level "a" and list "b".
		line2 = st.nextToken();
		// Check following list of permissions
		st = new StringTokenizer(line2, ",");
		while (st.hasMoreTokens()) {
		    token = st.nextToken();
		    // Strip white space
		    token = token.trim();
		    // Put permission in proper place of domain
		    if (aliases.get(token) != null) {
			domain.add(level, (Alias) aliases.get(token));
		    } else {
			domain.add(level, new API(token));
		    }
		}
	    } // End inner while
	    // Add domain to domains
	    domains.put(domainName, domain);
	} catch (IOException e) {
	    debug.exception(1, e);
	}
    }

    /**
     * Returns an array of domain names.
     */
    public String[] domainNames() {
	// The order of the names follows Hashtable key order, not file order.
	int index = 0;
	Enumeration enumeration = domains.keys();
	String names[] = new String[domains.size()];
	while (enumeration.hasMoreElements()) {
	    names[index] = (String) enumeration.nextElement();
	    index++;
	}
	return names;
    }

    /**
     * Flatten out the permissions structures.
     * @return DefaultMutableTreeNode the root node of the tree of permissions,
     *         does not contain security domain or levels as it peels back 
     *         aliases and expresses the API permissions as tree nodes.
     */
    public DefaultMutableTreeNode permissions() {
	Hashtable previous = new Hashtable();
	DefaultMutableTreeNode root = new DefaultMutableTreeNode();
	Enumeration enumeration = domains.elements();
	//
	// Iterate over the domains.
	//
	while (enumeration.hasMoreElements()) {
	    Domain domain = (Domain)enumeration.nextElement();
	    debug.println(3,"current domain: {0}", domain);
	    //
	    // Iterate over the APIs for the domains.
	    //
	    Enumeration enumeration2 = domain.getAPIs().elements();
	    while (enumeration2.hasMoreElements()) {
		DefaultMutableTreeNode previousTreeNode = root;
		API api = (API)enumeration2.nextElement();
		// The API set is filled only as a side effect of building this tree, so isAPI returns
		// false for every name until permissions() has been called.
		apis.add(api.qualifiedName());
		String[] name = api.getName();
		debug.println(3,"current API: {0}", name);
		// Loop through existing API framework
		int i = -1;
		// Walks down the longest prefix of the dotted name that already has a node. With "a.b"
		// already placed, the name "a.b.c" stops at k = 1 with i = 1.
		for (int k = 0; k < name.length
			 && previous.containsKey(createPartialName(name, k)); k++) {
		    previousTreeNode = (DefaultMutableTreeNode) 
			previous.get(createPartialName(name, k));
		    i = k;
		}
		// Adds a node for each segment past the shared prefix. With i = 1, only "c" is created, as
		// a child of the "a.b" node.
		for (int j = i+1; j < name.length; j++) {
		    DefaultMutableTreeNode curr = 
			new DefaultMutableTreeNode(name[j]);
		    previous.put(createPartialName(name, j), curr);
		    previousTreeNode.add(curr);
		    previousTreeNode = curr;
		}
	    }
	}
	
	debug.println(3,"api set: {0}", apis);
	return root;
    }

    /*
     * Create a api name of multiple strings.
     */
    private String createPartialName(String[] name, int count) {
	StringBuffer buffer = new StringBuffer();
	for (int i = 0; i <= count; i++) {
	    buffer.append(name[i]);
	    buffer.append(".");
	}
	// Drops the trailing dot. For {"a","b","c"} with count 1 the buffer holds "a.b." and the
	// result is "a.b".
	buffer.setLength(buffer.length() - 1);
	return buffer.toString();
    }
}
