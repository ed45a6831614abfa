package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.io.File;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Helper class based on JFileChooser. It deals with default extensions if no file 
 * specified and displays confirmation messages if file not exists or already exists
 * 
 * The following example illustrates the way to customize instance of SmartFileChooser:
 * <BR>
 * <code><pre>
 * SmartFileChooser sfc = new SmartFileChooser(deviceFile);
 * sfc.setFileNotExistMessagePattern(mgr.getString("DEV_NOT_ED_TITLE"), mgr.getString("DEV_NOT_ED_MSG"));
 * sfc.setOverriteMessagePattern(mgr.getString("OVERRITE_TITLE"), mgr.getString("OVERRITE_MSG"));
 * sfc.allowOpenNonExistFiles(false);
 * sfc.askBeforeOverriteFile(true);
 * sfc.addExtFilter(mgr.getString("EXT_DESC_DEV"), mgr.getString("EXT_DEV"));
 * sfc.addExtFilter(mgr.getString("EXT_DESC_BIN"), mgr.getString("DEF_EXT"));
 * sfc.showOpenDialog(parentFrame);
 * </pre></code>
 */
 public class SmartFileChooser extends JFileChooser {
    /**
     * Debug channel for this class; used to log file name corrections in correctFileName.
     */
    private static final Debug debug = Debug.create(SmartFileChooser.class);

    /**
     * Default texts come from ToolkitResources; the setters replace the format and title as a
     * pair.
     */
    private MessageFormat   fileExistsMsgFormat = new MessageFormat(ToolkitResources.getString("FILE_EXISTS_MSG"));
    private String          fileExistsMsgTitle = ToolkitResources.getString("FILE_EXISTS_TITLE");

    private MessageFormat   fileNotExistsMsgFormat = new MessageFormat(ToolkitResources.getString("FILE_NOT_EXISTS_MSG"));
    private String          fileNotExistsMsgTitle = ToolkitResources.getString("FILE_NOT_EXISTS_TITLE");

    /**
     * Defaults: Open refuses missing files, Save asks before overwriting, and both add the default
     * extension.
     */
    private boolean         allowOpenNonExistFilesFlag = false;
    private boolean         askBeforeOverriteFileFlag = true;
    private boolean         addDefaultExtensionOnOpenFlag = true;
    private boolean         addDefaultExtensionOnSaveFlag = true;

    /**
     * Constricts new SmartFileChooser.
     */
    public SmartFileChooser() {
        super();
    }
    /**
     * Contrycts new SmartFileChooser based on specified File
     * @param selectedFile File to be shown as selected
     */
    public SmartFileChooser(File selectedFile) {
        super(selectedFile);
    }

    /**
     * Constructs new SmartFileChooser based on specified path
     * @param path path to be shown 
     */
    public SmartFileChooser(String path) {
        super(path);
    }
    /**
     * Constricts new SmartFileChooser
     * 
     * If selectedFile is not null then it is set as selected. 
     * Othrwise the chosr shows files from specified direcory.
     * @param selectedFile File to be shown as selected
     * @param currentDir hint to the path to be shown
     */
    public SmartFileChooser(File selectedFile, File currentDir) {
        // Only one of the two hints is applied; a non-null selectedFile wins and currentDir is
        // ignored.
        super();
        if(selectedFile != null) {
            setSelectedFile(selectedFile);
        }else {
            setCurrentDirectory(currentDir);
        }
    }
    
    /**
     * Sets MessageFormat for confirmation message that file not exists yet.
     * @param fileNotExistsMsgTitle title for confirmation dialog box
     * @param msgPattern pattern to create confirmation message. 
     * It is created by using MessageFormat.format(pattern {0})
     * @see MessageFormat
     */
    public void setFileNotExistMessagePattern(String fileNotExistsMsgTitle, String msgPattern){
        this.fileNotExistsMsgTitle = fileNotExistsMsgTitle;
        this.fileNotExistsMsgFormat = new MessageFormat(msgPattern);
    }
    /**
     * Sets MessageFormat for confirmation message that file already exists.
     * @param fileExistsMsgTitle title for confirmation dialog box
     * @param msgPattern pattern to create confirmation message. 
     * It is created by using MessageFormat.format(pattern {0})
     * @see MessageFormat
     */
    public void setOverriteMessagePattern(String fileExistsMsgTitle, String msgPattern){
        this.fileExistsMsgTitle = fileExistsMsgTitle;
        this.fileExistsMsgFormat = new MessageFormat(msgPattern);
    }

    /**
     * Allows to set allowOpenNonExistFilesFlag 
     * If allowOpenNonExistFilesFlag is false then if user clicks Open when 
     * a non-existing file is selected a warning dialog is shown and the
     * selection is not approved.
     * @param allowOpenNonExistFiles flag
     */
    public void allowOpenNonExistFiles(boolean allowOpenNonExistFiles){
        this.allowOpenNonExistFilesFlag = allowOpenNonExistFiles;
    }
    /**
     * Allows to set askBeforeOverriteFileFlag
     * if it is true  then if user clicks Save when file is already exists confirmation 
     * dialog will appear
     * @param askBeforeOverriteFile flag
     */
    public void askBeforeOverriteFile(boolean askBeforeOverriteFile){
        this.askBeforeOverriteFileFlag = askBeforeOverriteFile;
    }
   /**
     * Allows to set addDefaultExtensionFlag 
     * If addDefaultExtensionFlag is true then after open or save button clicked
     * if selected file has no extension then the file filet is tested to provide
     * default extension nd it is added. This methd sets flags for open and sav buttons.
     * @param addDefaultExtensionFlag flag
     */
    public void addDefaultExtension(boolean addDefaultExtensionFlag){
        addDefaultExtensionOnOpenFlag = addDefaultExtensionFlag;
        addDefaultExtensionOnSaveFlag = addDefaultExtensionFlag;
    }
    /**
     * Allows ddDefaultExtensionFlag 
     * If addDefaultExtensionFlag is true then after Open button clicked
     * if selected file has no extension then the file filet is tested to provide
     * default extension nd it is added. 
     * @param addDefaultExtensionFlag flag
     */
    public void addDefaultExtensionOnOpen(boolean addDefaultExtensionFlag){
        addDefaultExtensionOnOpenFlag = addDefaultExtensionFlag;
    }
    /**
     * Allows to set addDefaultExtensionFlag 
     * If addDefaultExtensionFlag is true then after Save button clicked
     * if selected file has no extension then the file filet is tested to provide
     * default extension nd it is added. 
     * @param addDefaultExtensionFlag flag
     */
    public void addDefaultExtensionOnSave(boolean addDefaultExtensionFlag){
        addDefaultExtensionOnSaveFlag = addDefaultExtensionFlag;
    }
    /**
     * Adds ExtFileFilter to this JFileChooser and seh as current
     * @param descr description for the filter
     * @param ext extensions
     * @see ExtFileFilter
     */
    public void addExtFilter(String descr, String ext ){
        setFileFilter(new ExtFileFilter(descr, ext));
    }

    /**
     * Called when the user presses a button event (Open, Save)
     * @see javax.swing.JFileChooser#approveSelection()
     */    
    public void approveSelection(){
        // Every dialog type other than OPEN_DIALOG, including custom dialogs, takes the Save path.
        if(getDialogType() == OPEN_DIALOG) {
            approveSelectionOpen();
        }else{
            approveSelectionSave();
        }
    }

    /**
     * Called when user presses Save button when using save dialog type.
     * File is expected to be specified. If file already exists and
     * askBeforeOverriteFileFlag is set true then confirmaton dialog appears
     * After all checks super.approveSelection() is called.
     * @see #askBeforeOverriteFile(boolean)
     * @see javax.swing.JFileChooser#approveSelection()
     */
    public void approveSelectionSave(){
        // This getSelectedFile is the overridden one, so the name may already carry the filter's
        // extension.
        File   file = getSelectedFile();
        if(file != null){
            if(addDefaultExtensionOnSaveFlag){
                file = addDefaultExt(file);
                // Storing the extended name back makes the caller receive the same file that was
                // checked for existence.
                setSelectedFile(file);
            }
            // The existence check runs on the extended name, so "app" is checked as "app.jad" if
            // that is the default extension.
            if(askBeforeOverriteFileFlag && file.exists()) {
                String fileName = file.getName();
                int value = JOptionPane.showConfirmDialog(this, 
                    fileExistsMsgFormat.format(new Object []{fileName}), 
                    fileExistsMsgTitle,  
                    JOptionPane.YES_NO_OPTION, 
                    JOptionPane.WARNING_MESSAGE);
                // Any answer other than Yes, including closing the dialog, leaves the chooser open
                // with nothing approved.
                if(value == JOptionPane.YES_OPTION) {
                    super.approveSelection();
                }
            }else{
                super.approveSelection();
            }
        }

    }
    
    /**
     * Called when user presses Open button when using open dialog type.
     * File is expected to be specified. if allowOpenNonExistFilesFlag is set
     * false then if file not exists the warning dialog appears to ensure that 
     * user selected correct file
     * After all checks super.approveSelection() is called.
     * @see #allowOpenNonExistFiles(boolean)
     * @see javax.swing.JFileChooser#approveSelection()
     */
    private void approveSelectionOpen(){
        // The flow matches approveSelectionSave, but a missing file only shows a warning and
        // nothing is approved.
        File   file = getSelectedFile();
        if(file != null){
            if(addDefaultExtensionOnOpenFlag){
                file = addDefaultExt(file);
                setSelectedFile(file);
            }
            // The extension is added first, so the check tests the name the caller will actually
            // open.
            if(!allowOpenNonExistFilesFlag && !file.exists()) {
                String fileName = file.getName();
                JOptionPane.showMessageDialog(this, 
                    fileNotExistsMsgFormat.format(new Object []{fileName}), 
                    fileNotExistsMsgTitle,  
                    JOptionPane.WARNING_MESSAGE);
            }else{
                super.approveSelection();
            }
        }
    }

    /**
     * The extension is added only when the name has no dot at all and the current filter is an
     * ExtFileFilter. For example, "dev" becomes "dev.bin", while "my.dev" stays unchanged.
     */
    private File addDefaultExt(File file){
        String fileName = file.getName();
        FileFilter filter = getFileFilter();
        // A dot anywhere in the name, such as in "v1.0", also blocks the extension.
        if(fileName.indexOf('.') < 0 && (filter instanceof ExtFileFilter)){
            file = new File(file.getAbsolutePath() + "." + ((ExtFileFilter)filter).getDefaultExt());
        }
        return file;
    }
    
    /**
     * Returns null for null input and returns the file unchanged when there is no filter or the
     * filter accepts it. Otherwise it adds the default extension only for an ExtFileFilter, even
     * when the name already has a different extension.
     */
    private File correctFileName(File file, FileFilter filter ){
        if(file == null){
            return null;
        }
        if(filter == null || filter.accept(file)){
            return file;
        }
        if(filter instanceof ExtFileFilter){
            String ext = ((ExtFileFilter)filter).getDefaultExt();
            debug.println(1, "File name \"{0}\" is corrected to \"{1}\"",
                file.getName(), file.getPath() + "." + ext);
            // Unlike addDefaultExt, this uses getPath, so a relative path stays relative.
            return new File(file.getPath() + "." + ext);
        }
        return file;
    }
   
    /**
     * Returns correct file for current chosen file filter or null
     * if file is not specified
     * @see javax.swing.JFileChooser#getSelectedFile()
     */
    public File getSelectedFile(){
        // The filter is read before the file, so the correction always uses the filter currently
        // selected.
        FileFilter filter = getFileFilter();
        File   file = super.getSelectedFile();
        return correctFileName(file, filter);
    }
    /**
     * Returns array of corrected selected files
     * @see javax.swing.JFileChooser#getSelectedFiles()
     */
    public File[] getSelectedFiles(){
        FileFilter filter = getFileFilter();
        File [] files = super.getSelectedFiles();
        // The array from super is modified in place and returned as it is.
        for(int i=0; i<files.length; i++){
            files[i] = correctFileName(files[i], filter);
        }
        return files;
    }
    
}
