/*
 * An editable preference for screen refresh: three radio buttons pick a mode string, and a slider
 * picks a rate that is enabled only while the periodic button is selected. setState must run
 * before createUI, because createUI reads the range, rate and mode that setState parses. createUI
 * in turn creates the buttons that setValue selects. updatePreferences writes the current mode and
 * the slider value under fixed keys.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RefreshProperties extends EditableProperty implements ActionListener  {
    private	ButtonGroup bgroup = new ButtonGroup();
    private	JSlider slider = new JSlider();
    private	JLabel label;
    private JLabel mainLabel;
    private Box b;
	private String labelText;
	private int frameRate;
    
    /**
     * Slider [min, max], filled by setState, with 1 and 30 used when a bound cannot be parsed.
     */
    private int[] displayRefreshRateRange = new int[2];
  	private String refreshMode;
    /**
     * These strings are both the radio buttons' action commands and the saved mode values, so
     * their exact spelling is what is stored. buttonList holds the button for each entry at the
     * same index.
     */
    private String[] refreshModeList = {"default", "immidiate", "periodic"};     
    private JRadioButton[]  buttonList = new JRadioButton[refreshModeList.length] ;
    /**
     * Creates the support resources.
     */
    public RefreshProperties(Properties props, String labelString, String key) {

	    super(props, labelString, key);
     		// Used as a MessageFormat pattern whose argument 0 is the slider value; until the
     		// slider fires a change, the label shows the pattern text as it is.
     		labelText = ToolkitResources.getString("PERFORMANCE_EXT.REFRESH_RATE");

	    label = new JLabel(labelText);
        mainLabel = new JLabel(labelString);
        

        FontMetrics fm = label.getFontMetrics(label.getFont());
        // The preferred width is that of the pattern text plus two digit characters.
        label.setPreferredSize(new Dimension(fm.stringWidth(labelText + "00"),
                fm.getHeight()));
        label.setLabelFor(slider);

		slider.addChangeListener(new ChangeListener() {
		
			// One reused argument array; each change formats the slider value into the label and
			// also shows it as the tooltip.
			private Object[] valArray = new Object[1];
			public void stateChanged(ChangeEvent ce) {
			
				String val = Integer.toString(slider.getValue());
				valArray[0] =val;
				label.setText(MessageFormat.format(labelText,valArray));	
				slider.setToolTipText(val);

			
			}
			});
    	}
    public Component createUI() {

	    Box radioButtonGroup = Box.createHorizontalBox();
		b = Box.createVerticalBox();			
    
    	slider.setMinimum(displayRefreshRateRange[0]);
		slider.setMaximum(displayRefreshRateRange[1]);
	    slider.setMajorTickSpacing(10);
    	slider.setMinorTickSpacing(2);
    	// An increment of max minus min, starting at min, puts labels only at the two ends; e.g.
    	// range 1..30 gives increment 29 and labels at 1 and 30.
    	slider.setLabelTable(slider.createStandardLabels(displayRefreshRateRange[1]-displayRefreshRateRange[0],displayRefreshRateRange[0]));
   
		slider.setPaintLabels(true);
		slider.setPaintTicks(true);

     	slider.setValue(frameRate);
    	// The slider and rate label start disabled; only the periodic button's item listener
    	// enables them.
    	slider.setEnabled(false);

		label.setEnabled(false);
		
		radioButtonGroup.add(Box.createRigidArea(new Dimension(5,0)));
		radioButtonGroup.add(mainLabel);
		radioButtonGroup.add(Box.createHorizontalStrut(5));
					
		{					
			JRadioButton radioButton = new JRadioButton( ToolkitResources.getString("PERFORMANCE_EXT.REFRESH_DB"));
			radioButton.setActionCommand(refreshModeList[0]);
			radioButton.addActionListener(this);

			radioButtonGroup.add(radioButton);	
			bgroup.add(radioButton);
			buttonList[0] = radioButton; 
			
			radioButton = new JRadioButton(ToolkitResources.getString("PERFORMANCE_EXT.REFRESH_IMM"));
			radioButton.setActionCommand(refreshModeList[1]);

			radioButton.addActionListener(this);
			radioButtonGroup.add(radioButton);	
			bgroup.add(radioButton);
			buttonList[1] = radioButton; 
              				
			
			radioButton = new JRadioButton(ToolkitResources.getString("PERFORMANCE_EXT.REFRESH_PER"));
			radioButton.setActionCommand(refreshModeList[2]);
			
			radioButton.addActionListener(this);
				 
			bgroup.add(radioButton);
			buttonList[2] = radioButton; 
			radioButtonGroup.add(radioButton);	
			
			// Added before setValue below, so restoring the periodic mode fires this listener and
			// enables the slider; picking another button deselects periodic and disables it again.
			radioButton.addItemListener(new ItemListener() { 
				
    		    public void itemStateChanged(ItemEvent e) {
 
        		    boolean	enabled =(e.getStateChange() == ItemEvent.SELECTED);
			        slider.setEnabled(enabled);
        			label.setEnabled(enabled);
            	}
    	        });					 
		

			// Selecting a button here does not fire its action listener, so setValue sets
			// refreshMode to the selected mode; an unknown mode selects the first button.
			setValue(refreshMode);
			}
		
		radioButtonGroup.add(Box.createHorizontalGlue());	
		b.add(radioButtonGroup);
		
		Box sliderBox =  Box.createHorizontalBox();
		sliderBox.add(slider);
		sliderBox.add(Box.createHorizontalStrut(10));
		sliderBox.add(label);			
		sliderBox.add(Box.createHorizontalGlue());	
		b.add(sliderBox);
					
				return b;
    }

    /**
     * Sets the value of this property.
     *
     * @param val		The new value of this property.
     */
    public void setValue(String val) {
    	int i;
    	// Linear search for val among the mode strings; a null or unknown val leaves i at the
    	// array length, which falls back to index 0, "default".
    	for(i = 0; i < refreshModeList.length; i++){
    		if(refreshModeList[i].equals( val))
    		    break;
    	}
    	
    	if(i >= refreshModeList.length)
    		i = 0;
    	
 		  // The ButtonGroup deselects the other buttons. buttonList is filled only in createUI, so
 		  // calling this earlier throws NullPointerException.
 		  buttonList[i].setSelected(true);
 		  refreshMode = refreshModeList[i];

	}
    
          

    /**
     * Returns the value of this property.
     *
     * @return The value for this property.
     */
    public String getValue() {

        return refreshMode;
    }

    /**
     * Sets the visiblity for this property and any associated components
     * that make up its user interface.
     *
     * @param visible		Whether this property should be visible.
     */
    public void setVisible(boolean visible) {
        // b is created in createUI, so this needs createUI to have run first.
        b.setVisible(visible);
    }

    // --------------------------------------------------------------------
    // Updating methods

    /**
     * Returns whether this property's value has changed since it was last
     * stored.
     *
     * @return Whether this property's value is dirty.
     */
    public boolean isDirty() {
        // Always true, so the property is never treated as unchanged.
        return true;
    }

    /**
     * Stores the new value for this property back into the user preferences.
     *
     * @return The status of the operation.
     */
    public boolean updatePreferences() {
        Properties prefs = getPreferences();
        // Written under fixed keys, not the key given to the constructor; the rate comes from the
        // slider, not from frameRate.
        prefs.setProperty("screen.refresh.mode",refreshMode);
         
        prefs.setProperty("screen.refresh.rate",
            String.valueOf(slider.getValue()));

        return true;
    }

	/**
	 * Parses range as "min,max", e.g. "5,60" gives 5 and 60. Without a comma the minimum falls
	 * back to 1 and the whole string is parsed as the maximum; a null or unparseable part falls
	 * back to 1 or 30.
	 */
	public void setState(String mode, String rate, String range){
		refreshMode = mode;

          // range
    		try{
        		displayRefreshRateRange[0] =Integer.parseInt(range.substring(0,range.indexOf(',')).trim());
    		}catch(Exception e){
                // make the value to default 
            			 displayRefreshRateRange[0] = 1;
            		}
                               
    		try{
      			displayRefreshRateRange[1] =Integer.parseInt(range.substring(range.indexOf(',')+1,range.length()).trim());
            
           	}catch(Exception e){
                // make the value to default 
            			 displayRefreshRateRange[1] = 30;
    		}
            

        // A null rate leaves frameRate unchanged. A non-numeric rate, or one outside [min, max],
        // becomes the maximum; e.g. "45" with range 1..30 gives 30, because the finally block
        // checks the range after the parse and after the fallback.
        if(rate != null) {
    		try{
                frameRate = Integer.parseInt(rate);
            }catch(NumberFormatException e){
                frameRate = displayRefreshRateRange[1]; 
            }finally{
                if(frameRate < displayRefreshRateRange[0] || frameRate > displayRefreshRateRange[1])
                   frameRate = displayRefreshRateRange[1]; 
    	    } 
        }

	}

    public void actionPerformed(ActionEvent e) {
  		// The action command of the clicked button is one of the refreshModeList strings, so a
  		// click always sets refreshMode to a listed mode.
  		refreshMode = e.getActionCommand() ;

    }
 
}
