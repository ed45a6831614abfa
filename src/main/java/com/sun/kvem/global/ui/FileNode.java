/*
 * Shows a tree of resource files as Swing tree nodes, each holding a File as its user object,
 * where directories are inner nodes and anything else is a leaf, as the filesystem says at each
 * call. Children load lazily through explore(), which keeps only subdirectories and .res files.
 * The explored flag it sets decides whether addNode inserts a new leaf in place or rescans the
 * directory. addNode, rename and delete change the disk first and then mirror the change in the
 * tree.
 */
package com.sun.kvem.global.ui;

import com.sun.kvem.global.ResourceFile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class FileNode extends DefaultMutableTreeNode
{
	public static final String RESOURCE_FILE_EXTENSION = ".res";
	public static final String METAFILE_PREFIX = "_";
	private boolean explored = false;
	/**
	 * Keeps every subdirectory, plus files ending in .res whose names don't begin with the
	 * metafile prefix: "Messages.res" passes, while "_Messages.res" and "notes.txt" do not.
	 */
	private static FilenameFilter resourceFilter = 
		new FilenameFilter() {
			public boolean accept(File parent, String fileName) {
				return new File(parent, fileName).isDirectory()
				|| (fileName.endsWith(RESOURCE_FILE_EXTENSION) 
						&& !fileName.startsWith(METAFILE_PREFIX));
			}
		};
	
	
	public FileNode(File resource) {
		setUserObject(resource);
	}

	public File getFile() {
		return (File)getUserObject();
	}
	public String getFilename() {
	    return getFile().getName();
	}
	public String getBundlename() {
	    // Directories have no bundle name, so they yield an empty string.
	    if (!isLeaf() )
	        return new String(); // if not a leaf, send a blank bundlename	    
	    String fname = getFilename();
	    // Drops four characters, the length of ".res", so "Messages.res" becomes "Messages".
	    return fname.substring(0,fname.length()-4); // remove last 4 characters (assumes .res extension)
	}
	public String getLocale() {
	    String locale = null;
	    // A leaf's locale is the name of the directory that holds it, a directory's locale is its
	    // own name, and a leaf with no parent gives null.
	    if ( isLeaf()) {
	        FileNode parent = (FileNode)getParent();
	        if (  parent != null)
	            locale = parent.getFile().getName();
	       
	    }
	    else
            locale = getFile().getName();
	            
        return locale;
	}
	
	public void setFile(File file) {
		setUserObject(file);
	}

	/**
	 * Asked of the filesystem on each call, so a path that doesn't exist counts as a leaf.
	 */
	public boolean isLeaf() {
		return !getFile().isDirectory();
	}

	public void explore() {
		File f = getFile();

		removeAllChildren();

		// list returns null when the path isn't a readable directory; the children are still
		// cleared then, but explored keeps its old value.
		String[] files = f.list(resourceFilter);
		if(files != null) {
			for(int j = 0; j < files.length; j++) {
				add(new FileNode(new File(f, files[j])));
			}
			explored = true;
		}
	}

    public void removeAllChildren() {
        // DefaultMutableTreeNode creates the child vector lazily, so it is null until the first
        // child is added.
        if ( children != null)
            children.removeAllElements();
    }
    
	public String toString() {
		String s = getFile().getName();
		int dot = s.lastIndexOf('.');
		// Cuts at the last dot: "Messages.res" shows as "Messages", "a.b.res" as "a.b", and a
		// directory such as "en_US" stays whole.
		return dot > -1? s.substring(0, dot) : s;
	}
	
	public int addNode(String name, boolean isDirectory) {
		
		File parent = getFile();
		File fnode = new File(parent, name);
		ResourceFile resource;
		
		if (fnode != null){
		   if (isDirectory) {		   
			   // A directory node is added only when mkdir succeeds; if the directory exists
			   // already or can't be made, -1 is returned and the tree is unchanged.
			   if(fnode.mkdir()) {
			        return addSorted(new FileNode(fnode));
			    }
		       else
			        return -1;
		   }
		   else { // not isDirectory
	           if (!fnode.exists()) //does not exist
	        	   resource = ResourceFile.createEmpty(fnode);
	           else
	        	   resource= new ResourceFile(fnode);
	           // Only an explored node inserts the leaf in sorted place; otherwise control falls
	           // through to explore(), which rebuilds all children from disk, and 0 is returned
	           // whatever the leaf's position.
	           if (isExplored())
	        	   if (resource != null) {
	        		   return addSorted(new FileNode(fnode));
	        	   }
		   } //end of no directory
    
		   explore();
		   return 0;
		} // end fnode not null
		return -1;
	}
	private int addSorted(FileNode node) {
	    // Returns the node's final index. With no children yet it goes at 0; otherwise it goes
	    // before the first child whose name sorts after it in case-sensitive String order, so
	    // adding "b.res" to [a.res, c.res] gives 1. An equal name returns that child's index
	    // without inserting.
	    if (children == null){
            add(node);
            return 0;
        }
        else { // insert it sorted
            int length = children.size();
            String nodeName = node.getFilename();
            for ( int i = 0; i < length;i++){
                FileNode elsNode = (FileNode)children.elementAt(i);
                String elsName = elsNode.getFilename();
                if ( nodeName.compareTo(elsName) < 0) { // less than this element 
                    insert(node,i);
                    return i;
                }
                else if ( nodeName.equals(elsName))
                    return i;
                //else -> keep on comparing
            }
            add(node); // is greater than last node
            return length;
        }
	}
	
// for leaf nodes   
	public int addLeafNode(String filename) {
		return addNode(filename, false);
	}
// for directories	
	public int addDirectoryNode(String filename)  {
		return addNode(filename, true);
	}
	
	public boolean rename(String newName) {
	    File current = getFile();
	    FileNode parent = (FileNode)getParent();
	 
	    if ( parent != null) {
            File parentFile = parent.getFile();
	        // Leaves get .res appended, so callers pass the bare bundle name; a node with no
	        // parent can't be renamed.
	        String postFix = (isLeaf()) ? RESOURCE_FILE_EXTENSION: new String(); //leaf are *.res
		    File renameFile = new	File(parentFile,newName+postFix);
		    if ( renameFile ==  null)
				return false;
		    if (!current.renameTo(renameFile))
		        return false;
		    // The File is swapped only after renameTo succeeds, so a failed rename leaves the node
		    // at its old path.
		    setFile(renameFile);
		    relocateChildren();
		    return true;
		}
		else
		 return false;
	}
	private void relocateChildren() {
	    for (int i = 0; i < getChildCount(); i++) {
	        FileNode child = (FileNode)getChildAt(i);
	        // Rebuilds each child's path from this node's current File and the child's own name,
	        // recursively, so the whole subtree follows a renamed directory.
	        child.setFile(new File(getFile(), child.getFilename()));
	        child.relocateChildren();
	    }
	}

	public int delete() {
	    FileNode parent = (FileNode)getParent();
	    File currentFile = getFile();
	    // The index is read before removal so the caller learns which slot in the parent was
	    // emptied.
	    int index = parent.getIndex(this);
	    
	    parent.remove(this);
	  
	    // Deletes each entry listed directly in the directory, then the node's own file; the
	    // delete results aren't checked, so the node leaves the tree either way.
	    File[] children = currentFile.listFiles();
	    
	    // listFiles returns null for a plain file (leaf node)
	    if (children != null && children.length > 0) {
	        for (int i = 0; i < children.length; i++)
	            children[i].delete(); 
	    }
	    currentFile.delete(); // delete this node
	    return index;
	}
	
	public boolean isExplored() {
		return explored;
	}
	
	public String[] getLeafs() {
		Vector vFiles = new Vector();
		FileNode node;
		
		int count = getChildCount();
		
		for(int i = 0; i < count; i++) {
			node = (FileNode)getChildAt(i);
			// Names come from toString, so leaves are listed without their .res extension.
			if(node.isLeaf())
				vFiles.add(node.toString());
		}
		return (String[])vFiles.toArray(new String[vFiles.size()]);
	}
	
	public String[] getDirectories() {
		Vector vFiles = new Vector();
		FileNode node;
		
		int count = getChildCount();
		
		for(int i = 0; i < count; i++) {
			node = (FileNode)getChildAt(i);
			if(!node.isLeaf())
				vFiles.add(node.toString());
		}
		return (String[])vFiles.toArray(new String[vFiles.size()]);
	}
	
}
