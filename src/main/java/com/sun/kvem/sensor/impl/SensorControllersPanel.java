package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.api.Channel;
import com.sun.kvem.sensor.model.ChannelModel;
import com.sun.kvem.sensor.model.SensorModel;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.text.MessageFormat;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The panel on the Sensor GUI that displays the sensor URL, a controller
 * for each channel and the script player.
 */
class SensorControllersPanel extends JPanel {

    /**
     * The pattern has one placeholder for the URL. It starts filled with an empty string until
     * bind supplies the URL.
     */
    private static final String SENSOR_URL_TEXT_PATTERN = ToolkitResources.getString("SENSORS.SENSOR_URL");
    private final JPanel channelsPanel = new JPanel();
    private final JPanel captionPanel = new JPanel();
    private final JLabel urlLabel = new JLabel(MessageFormat.format(SENSOR_URL_TEXT_PATTERN, ""));
    private Map<String, String> strings;

    public SensorControllersPanel(Map<String, String> strings) {
        this.strings = strings;
        setLayout(new BorderLayout());
        captionPanel.setLayout(new BoxLayout(captionPanel, BoxLayout.Y_AXIS));
        captionPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        captionPanel.add(urlLabel);

        channelsPanel.setLayout(new BoxLayout(channelsPanel, BoxLayout.PAGE_AXIS));
        add(captionPanel, BorderLayout.NORTH);
        add(channelsPanel, BorderLayout.CENTER);
    }

    /**
     * Binds this sensor model to this view.
     * 
     * This method create a set of view controllers "attached" to the model
     * and places them into GUI.
     * 
     * @param sensor the sensor model to attach this view to. 
     */
    public void bind(final SensorModel sensor) {

        // Builds one controller panel per channel and the script player panel. Each channel is
        // cast to ChannelModel, so other Channel types would fail here.
        Runnable createChannelControllersRunner = new Runnable() {

            public void run() {
                assert SwingUtilities.isEventDispatchThread();
                urlLabel.setText(MessageFormat.format(SENSOR_URL_TEXT_PATTERN, sensor.getURL()));

                for (Channel channel : sensor.getChannels()) {
                    ChannelControllerPanel controllerPanel = new ChannelControllerPanel();
                    controllerPanel.bind((ChannelModel)channel);
                    controllerPanel.initComponents((ChannelModel)channel);
                    channelsPanel.add(controllerPanel);
                }

                // The player panel is added before it is bound. It takes the south slot, and
                // calling bind again replaces it there.
                ScriptPlayerPanel scriptPlayerPanel = new ScriptPlayerPanel(strings);
                add(scriptPlayerPanel, BorderLayout.SOUTH);
                scriptPlayerPanel.bind(sensor);

                // Components added after display need validate and repaint to appear.
                invalidate();
                validate();
                repaint();
            }
        };
        
        // Runs at once on the event dispatch thread, otherwise queued to it, because the runnable
        // asserts that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            createChannelControllersRunner.run();
        } else {
            SwingUtilities.invokeLater(createChannelControllersRunner);
        }
    }
}
