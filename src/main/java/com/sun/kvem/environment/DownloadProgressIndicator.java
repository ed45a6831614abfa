/*
 * Shows a non-modal dialog reporting bytes downloaded, in a label plus a progress bar when the
 * total size is known; the caller passes the expected size, then calls update with each new
 * running total.
 */
package com.sun.kvem.environment;

/**
 * Non-modal dialog showing the progress of a download.
 */
class DownloadProgressIndicator extends javax.swing.JDialog {

    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel progress = new javax.swing.JLabel();
    private int fileSize;

    public DownloadProgressIndicator(
            javax.swing.JFrame owner,
            int fileSize) {
        super(owner, false);
        this.fileSize = fileSize;
        
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Downloading...");
        getContentPane().setLayout(
            new javax.swing.BoxLayout(getContentPane(), 
            javax.swing.BoxLayout.Y_AXIS));
            
        getContentPane().add(progress);
        // A size of zero or less means the total is unknown, so no bar is created and progressBar
        // stays null.
        if (fileSize > 0) {
            progressBar = new javax.swing.JProgressBar(0, fileSize);
            progressBar.setValue(0);
            getContentPane().add(progressBar);
        }
        // Fills the label before pack() so the dialog is sized to hold the text.
        update(0);
        
        pack();
    }
    
    public void update(int downloaded) {
        // Must test the same condition as the constructor, since progressBar exists only when
        // fileSize > 0.
        if (fileSize > 0) {
            // The percentage is truncated by the int cast, e.g. 512 of 2048 gives 0.25 * 100 =
            // 25%.
            progress.setText("Progress : " + downloaded + " / " + fileSize + 
                "(" + ((int)(((float)downloaded / fileSize) * 100)) + "%)");
            progressBar.setValue(downloaded);
        } else {
            progress.setText("Progress : " + downloaded + " byte complete");
        }
    }
}
