/*
 * Contract for a panel choosing platform, configuration and profile: callers attach listeners or
 * observers, read the selections as strings and query whether anything changed.
 */
package com.sun.kvem.toolbar;

import java.awt.event.ActionListener;
import java.util.Observer;

public interface ApiPanel {
    public ActionListener getPlatformListener();
    public void updateModel();
    public boolean hasChanged();
    public void addPlatformObserver(Observer observer);
    public void addProfileListener(ActionListener listener);
    public void addConfigListener(ActionListener listener);
    public String configSelected();    
    public String profileSelected(); 
}
