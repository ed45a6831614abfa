package com.sonyericsson.sdkme.common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/*
   Note that many of the methods of this class should be called from within the 
   AWT event dispatcher thread since they deal with GUI components that are 
   not guaranteed to be thread-safe. Add the following at the beginning
   of your method bodies:

   if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            myMethod();
         }
      });
      return;
   }
*/

public final class LogViewer extends JFrame {
    
   SdkLogger logger;
   RandomAccessFile logFile = null;
   ResourceBundle messages;
   
   Timer refreshTimer = null;
   JTextArea textArea = null;

   /**
    * Throws FileNotFoundException when the logger has no log file or the file cannot be opened for
    * reading.
    */
   public LogViewer(SdkLogger logger, String title, JFrame parent, Point loc, Dimension size) throws FileNotFoundException
   {
      super(title);
      this.logger = logger;
      this.messages = SdkUtil.getInterfaceStrings(); 
      if (logger.getLogFile() == null) {
          throw new java.io.FileNotFoundException("null log file in proxy instance");
      }
      try {
         logFile = new RandomAccessFile(logger.getLogFile(),"r");
      } catch (java.io.FileNotFoundException fnf) {
         throw fnf;
      }
      
      // Every 500 ms the timer appends whatever has been written to the log since the last read.
      refreshTimer = new Timer(500,new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               appendNewLines(e);
            }});
   
      // parent must not be null, because its icon is read here.
      setIconImage(parent.getIconImage());

      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) { closeViewer(e); } });
      
      // Build the components
      textArea = new JTextArea();
      JScrollPane sp = new JScrollPane(textArea);
      
      // Get the content pane and add everything to it
      JComponent c = (JComponent)getContentPane();
      c.setPreferredSize(new Dimension(640,480));
      c.add(sp,BorderLayout.CENTER);
      
      // The tail is loaded before the timer starts, so the timer only appends text written after
      // this read position.
      showTail(1024);
      setAutoRefresh(true);
      setLocation(loc);
      
      // A missing size, or one at most 100 wide or 50 high, falls back to the packed size of
      // 640x480.
      if (size == null || size.getHeight() <= 50 || size.getWidth() <= 100) {
         pack();
      } else {
         setSize(size);
      }
      setVisible(true);
   }

   /**
    * Shows at most the last 'bytes' bytes of the file, and the read position ends up at end of
    * file.
    */
   private final void showTail(long bytes) {
      /* 
       * Fairly primitive implementation -- it just uses a fixed number
       * of bytes from the end of the file.
       */
      long len = 0l;
      try {
         len = logFile.length();
      } catch (IOException e) {
         logger.log(e.toString(),2);
      }
      // For example, a 5000-byte file with bytes=1024 gives offs=3976, so reading starts there and
      // the truncation notice reports 3976 bytes skipped.
      long offs = len - bytes;
      try {
         // When the file is shorter than 'bytes', offs is negative and reading starts at 0.
         logFile.seek(Math.max(offs, 0));
      } catch (IOException e) {
         logger.log(e.toString(),2);
      }
      
      String text = "";
      
      // If we have more than 'bytes', prepend warning
      if (offs > 0) {
         text += "["+messages.getString("logviewer.truncated.1")+" "+bytes+" "+
                    messages.getString("logviewer.truncated.2")+" "+offs+" "+
                    messages.getString("logviewer.truncated.3")+"]\n";
      }
      text += readRemaining();
      textArea.setText(text);
   }

   /**
    * Reads up to end of file and leaves the position there; a read error ends the loop early and
    * returns what was already read.
    */
   private final String readRemaining() {
      String msg = null;
      String res = "";
      try {
         while ((msg=logFile.readLine()) != null) {
            res += msg+"\n";
         }
      } catch (IOException ignored) {}      
      return res;
   }

   /**
    * Once readLine reaches end of file it returns null, so each tick picks up only lines added
    * since the last one.
    */
   private final void appendNewLines(ActionEvent e) {
      /* Repeatedly reading lines should give us the same EOF behaviour
         as with tail -f */
      textArea.append(readRemaining());
   }

   private final void closeViewer(WindowEvent e) {
      // The timer is stopped before the file is closed, so a tick cannot read from a closed file.
      setAutoRefresh(false);
      try {
         logFile.close();
      } catch (IOException ignored) {}
      dispose(); // clean up GUI -- now gc can work its magic
   }

   public final void reopenLog() {
      try {
         // If the reopen fails, the old file handle is kept and the tail is shown again from it.
         logFile = new RandomAccessFile(logger.getLogFile(),"r");
      } catch (java.io.FileNotFoundException fnf) {
         /* Not treated as fatal; the failure is only logged */
         logger.log("LogViewer couldn't reopen log file",2);
      }
      showTail(1024);
      setAutoRefresh(true);
      pack();
      show(); // Must raise iconified window
   }

   public final void setAutoRefresh(boolean b) {
      // Starting or stopping only on a change makes repeated calls harmless.
      if (b && !refreshTimer.isRunning()) {
         refreshTimer.start();
      } else if (!b && refreshTimer.isRunning()) {
         refreshTimer.stop();
      }
   }
}
