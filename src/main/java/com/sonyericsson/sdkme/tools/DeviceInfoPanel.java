/*
 * Shows the phone's model, profile and configuration as three stacked labels under a localized
 * titled border. The constructor calls setDeviceInfo with null, so each label starts as its
 * caption with an empty value until an about reply is passed in.
 */
package com.sonyericsson.sdkme.tools;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The phone's details in the Device Explorer: phone, profile and configuration from the about
 * reply.
 */
public final class DeviceInfoPanel extends JPanel {

    private final DeviceExplorer explorer;

    private final JLabel phoneLabel = new JLabel();

    private final JLabel profileLabel = new JLabel();

    private final JLabel configLabel = new JLabel();

    public DeviceInfoPanel(final DeviceExplorer explorer) {
        this.explorer = explorer;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createTitledBorder(explorer.localize("guitool.info.name")));
        add(phoneLabel);
        add(profileLabel);
        add(configLabel);
        setDeviceInfo(null);
    }

    /**
     * Shows the phone's details; null shows empty values.
     */
    public final void setDeviceInfo(final AboutInfo info) {
        // Each text is the localized caption, ": " and the value, or an empty value when info is
        // null. The explorer field must already be set, because the constructor's call reaches
        // here.
        phoneLabel.setText(explorer.localize("common.about.phone") + ": "
                + (info == null ? "" : info.getPhone()));
        profileLabel.setText(explorer.localize("common.about.profile") + ": "
                + (info == null ? "" : info.getProfile()));
        configLabel.setText(explorer.localize("common.about.config") + ": "
                + (info == null ? "" : info.getConfig()));
    }
}
