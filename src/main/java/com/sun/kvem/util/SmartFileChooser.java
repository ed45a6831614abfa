/*
 * Extends the Swing file chooser so that approving a selection adds a default extension, asks
 * before overwriting on save and refuses missing files on open. The extension comes from the
 * current filter when that filter is an ExtFileFilter. addDefaultExt appends it to names without a
 * dot, and the overridden getSelectedFile and getSelectedFiles append it to any name the filter
 * rejects. approveSelection routes to the open or save path, and each path calls
 * super.approveSelection only when its checks pass, leaving the dialog open otherwise.
 */
package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.io.File;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class SmartFileChooser extends JFileChooser {
    static Class smartFileChooserClass;
    private static final Debug debug = Debug.create(
        (smartFileChooserClass != null) ?
        smartFileChooserClass :
        (smartFileChooserClass = classForName("com.sun.kvem.util.SmartFileChooser")));
    /**
     * Message texts are read from ToolkitResources for each instance, and the file name is passed
     * as argument {0} when a message is shown.
     */
    private MessageFormat fileExistsMsgFormat =
        new MessageFormat(ToolkitResources.getString("FILE_EXISTS_MSG"));
    private String fileExistsMsgTitle =
        ToolkitResources.getString("FILE_EXISTS_TITLE");
    private MessageFormat fileNotExistsMsgFormat =
        new MessageFormat(ToolkitResources.getString("FILE_NOT_EXISTS_MSG"));
    private String fileNotExistsMsgTitle =
        ToolkitResources.getString("FILE_NOT_EXISTS_TITLE");
    /**
     * By default missing files cannot be opened, overwrites must be confirmed, and extensions are
     * added on both open and save.
     */
    private boolean allowOpenNonExistFilesFlag = false;
    private boolean askBeforeOverriteFileFlag = true;
    private boolean addDefaultExtensionOnOpenFlag = true;
    private boolean addDefaultExtensionOnSaveFlag = true;
    
    public SmartFileChooser() {
        super();
    }
    
    public SmartFileChooser(File currentDirectory) {
        super(currentDirectory);
    }
    
    public SmartFileChooser(String currentDirectoryPath) {
        super(currentDirectoryPath);
    }
    
    /**
     * A non-null selectedFile wins, and the directory argument is used only when no file is given.
     */
    public SmartFileChooser(File selectedFile, File currentDirectoryForNull) {
        super();
        
        if (selectedFile != null)
            setSelectedFile(selectedFile);
        else
            setCurrentDirectory(currentDirectoryForNull);
    }
    
    public void setFileNotExistMessagePattern(String msgTitle, String msgPattern) {
        this.fileNotExistsMsgTitle = msgTitle;
        this.fileNotExistsMsgFormat = new MessageFormat(msgPattern);
    }
    
    public void setOverriteMessagePattern(String msgTitle, String msgPattern) {
        this.fileExistsMsgTitle = msgTitle;
        this.fileExistsMsgFormat = new MessageFormat(msgPattern);
    }
    
    public void allowOpenNonExistFiles(boolean flag) {
        this.allowOpenNonExistFilesFlag = flag;
    }
    
    public void askBeforeOverriteFile(boolean flag) {
        this.askBeforeOverriteFileFlag = flag;
    }
    
    public void addDefaultExtension(boolean flag) {
        addDefaultExtensionOnOpenFlag = flag;
        addDefaultExtensionOnSaveFlag = flag;
    }
    
    public void addDefaultExtensionOnOpen(boolean flag) {
        addDefaultExtensionOnOpenFlag = flag;
    }
    
    public void addDefaultExtensionOnSave(boolean flag) {
        addDefaultExtensionOnSaveFlag = flag;
    }
    
    public void addExtFilter(String extPattern, String extDescription) {
        setFileFilter(new ExtFileFilter(extPattern, extDescription));
    }
    
    public void approveSelection() {
        // Any dialog type other than OPEN, including a custom one, takes the save path.
        if (getDialogType() == OPEN_DIALOG)
            approveSelectionOpen();
        else
            approveSelectionSave();
    }
    
    /**
     * The selected file here has already passed through correctFileName, and a null selection
     * returns without approving.
     */
    public void approveSelectionSave() {
        File file = getSelectedFile();
        if (file == null)
            return;
        
        if (addDefaultExtensionOnSaveFlag) {
            file = addDefaultExt(file);
            
            setSelectedFile(file);
        }
        
        // Only a YES answer approves, while NO or closing the prompt keeps the chooser open for
        // another choice.
        if (askBeforeOverriteFileFlag && file.exists()) {
            if (JOptionPane.showConfirmDialog(this, 
                fileExistsMsgFormat.format(new Object [] {file.getName()}), 
                fileExistsMsgTitle, JOptionPane.YES_NO_OPTION, 
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
                super.approveSelection();
        } else {
            super.approveSelection();
        }
    }
    
    private void approveSelectionOpen() {
        File file = getSelectedFile();
        if (file == null)
            return;
        
        if (addDefaultExtensionOnOpenFlag) {
            file = addDefaultExt(file);
            
            setSelectedFile(file);
        }
        
        // A missing file only shows a warning, so the user must pick again.
        if (!allowOpenNonExistFilesFlag && !file.exists()) {
            JOptionPane.showMessageDialog(this, 
                fileNotExistsMsgFormat.format(new Object [] {file.getName()}), 
                fileNotExistsMsgTitle, JOptionPane.WARNING_MESSAGE);
        } else {
            super.approveSelection();
        }
    }
    
    /**
     * If getDefaultExt returns "jad", a name "app" becomes "app.jad" with an absolute path, while
     * "app.old" or ".profile" stay unchanged because they contain a dot.
     */
    private File addDefaultExt(File file) {
        String curFileName = file.getName();
        FileFilter fileFilter = getFileFilter();
        if (curFileName.indexOf('.') < 0 && fileFilter instanceof ExtFileFilter)
            file = new File(file.getAbsolutePath() + "." + ((ExtFileFilter)fileFilter).getDefaultExt());
        
        return file;
    }
    
    private File correctFileName(File file, FileFilter fileFilter) {
        if (file == null)
            return null;
        
        // Unlike addDefaultExt, this keeps the path as given and goes by the filter's accept
        // answer rather than by a dot, so a rejected "notes.txt" becomes "notes.txt.jad".
        if (fileFilter != null && !fileFilter.accept(file) && fileFilter instanceof ExtFileFilter) {
            String defaultExt = ((ExtFileFilter)fileFilter).getDefaultExt();
            
            debug.println(1, 
                "File name \"{0}\" is corrected to \"{1}\"",
                file.getName(), file.getPath() + "." + defaultExt);
            
            return new File(file.getPath() + "." + defaultExt);
        }
        
        return file;
    }
    
    public File getSelectedFile() {
        FileFilter fileFilter = getFileFilter();
        File file = super.getSelectedFile();
        
        return correctFileName(file, fileFilter);
    }
    
    public File[] getSelectedFiles() {
        FileFilter fileFilter = getFileFilter();
        File[] files = super.getSelectedFiles();
        
        // The filter is read once and applied to every returned entry.
        for (int i = 0; i < files.length; i++)
            files[i] = correctFileName(files[i], fileFilter);
        
        return files;
    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError so the static Debug initializer needs
     * no checked-exception handling.
     */
    static java.lang.Class classForName(java.lang.String className) {
        try {
            return java.lang.Class.forName(className);
        } catch (java.lang.ClassNotFoundException x) {
            throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(x);
        }
    }

}
