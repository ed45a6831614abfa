package com.sun.kvem.midp;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.midp.policy.Policy;

import java.awt.Toolkit;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A PlainDocument that caps length at maxSize and accepts an insertion only if every character of
 * the resulting text passes the policy.
 */
public class FilteredDocument extends PlainDocument{

    private int maxSize;
    private Policy policy;
    
    static Class filteredDocumentClass;

    private static final Debug debug = Debug.create(
        filteredDocumentClass == null 
            ? (filteredDocumentClass = classForName(
                    "com.sun.kvem.midp.FilteredDocument"))
            : filteredDocumentClass);    
    
    /** Creates a new instance of FilteredDocument */
    public FilteredDocument(Policy policy, int maxSize) {
        super();
        this.policy = policy;
        this.maxSize = maxSize;
    }
    
    /**
     * Null or empty strings are ignored. getContent().length() includes the trailing newline a
     * PlainDocument always keeps, hence the -1 on the suffix. With "abc" the size is 4, and the
     * suffix at offset 1 is "bc".
     */
    public void insertString (int offs, String str, AttributeSet a) throws BadLocationException {
      // the size-adjusted text is inserted only if the resulting
      // contents pass the policy
        
      debug.println(2, "String Entered {0}", str);
      
      if (str == null || str.length() == 0) return;
          AbstractDocument.Content c = getContent();

          int size = c.length();
          
          // call the size adjuster here on the string
          String filteredString = adjustSize(size, str);
          
          String prefix = c.getString(0, offs);
          String suffix = c.getString(offs, size - offs - 1);
          StringBuffer sb = new StringBuffer().append(prefix).append(filteredString).append(suffix);
          
          // if the final result is acceptable, then insert the string
          if (sb.toString().equals(filterString(sb.toString()))) {
                super.insertString(offs, filteredString, a);
            }
          debug.println(2, "String Accepted {0}", filteredString);
    }
    
    /**
     * Each character is checked at its index in the full text. Rejected characters are dropped
     * with one beep each.
     */
    public String filterString(String fullString){
        debug.println(2, "Before filtering {0}", fullString);
        StringBuffer input = new StringBuffer();
        for(int i = 0; i < fullString.length(); i++){
            char c = fullString.charAt(i);
            if(policy.checkChar(c, i)) {
                // accept the char
                input.append(c);
            } else {
                // beep
                beep();
            }
        }
        debug.println(2, "After filtering {0}", input.toString());
        return input.toString();
    }
    
    public String adjustSize(int currentSize, String input){
        String output = input;
        
        debug.println(2, "Before adjustSize str = {0}", input);
        // a negative maxSize indicates no max
        if (maxSize >= 0) {            
            // Free room is maxSize minus the text length, and the +1 offsets the trailing newline.
            // For example, maxSize 5 with "abc" gives 2, so "xyz" is cut to "xy".
            int numberToLiterallyType = maxSize - currentSize + 1;
            if (numberToLiterallyType == 0) {
                // beep because there's some text to insert, but
                // every literal char is beyond the size 
                beep();
                output = "";
            } 

            // we want to beep if there anything rejected 
            if (input.length() > numberToLiterallyType) {
                // some of the string must be truncated
                output = input.substring(0, numberToLiterallyType);
                // beep 
                beep();
            }
            
        } 
        debug.println(2, "After adjustSize {0}", output);
        return output;
    }

    /**
     * The limit is compared with getContent().length(), which counts the trailing newline. A
     * negative (unlimited) size is therefore always rejected and can only be given to the
     * constructor.
     */
    public void setMaxSize(int sz){
        if (sz < getContent().length()) throw new IllegalArgumentException();
        maxSize = sz;
    }

    public int getMaxSize(){
        return maxSize;
    }
    
    private void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    } 
}
