package com.sonyericsson.sdkme.common;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tracker;
import org.eclipse.swt.widgets.Widget;

/**
 * See also Swing version.
 */
public final class SwtAboutDialog extends Dialog {
    /** A reference to the root window */
    Display display;

    /** Window bounds assigned by caller */
    Rectangle bounds = null;

    /** Result to return to caller */
    Object result;

    /** Internal resource information */
    Color background;

    /** Location of the dialog on screen */
    int locationX = 300;
    int locationY = 300;

    /** It's a dialog. */
    public SwtAboutDialog(Shell shell) {
        this(shell, 0);
    }

    /** It's a dialog. */
    public SwtAboutDialog(Shell shell, int style) {
        super(shell, style);
    }

    /**
     * Create the shell, create everything in it, add event listeners (and
     * handlers) and open and go under.
     */
    public final Object open() {
        final Shell parent = getParent();
        // Application-modal: the parent cannot receive input until this shell is disposed.
        final Shell shell = new Shell(parent, (SWT.APPLICATION_MODAL));
        display = parent.getDisplay();
        shell.setText(SdkUtil.getInterfaceStrings().getString("about.name"));

        // Create controls
        background = new Color(display, 0xFF, 0xFF, 0xFF);
        RowLayout rowLayout = new RowLayout();
        rowLayout.pack = true;
        rowLayout.marginRight = 0;
        rowLayout.marginTop = 0;
        rowLayout.marginLeft = 0;
        rowLayout.justify = true;
        rowLayout.wrap = true;
        shell.setLayout(rowLayout);

        // Create some fonts
        Font font = new Font(display, new FontData("Trebuchet MS", 9, SWT.NORMAL));
        Font titleFont = new Font(display, new FontData("Trebuchet MS", 14, SWT.BOLD));
        Font subtitleFont = new Font(display, new FontData("Trebuchet MS", 10, SWT.BOLD));

        // --- Start actual window ---

        // Set the font and the color
        shell.setFont(font);
        shell.setBackground(background);

        // Add icon
        Composite iconPanel = new Composite(shell, SWT.NONE);
        iconPanel.setLayout(RowLayouts.createLayout());
        iconPanel.setBackground(background);

        // Load and place the icon
        Image icon = new Image(display, SdkUtil.getImageStream("about.icon"));
        Label iconLabel = new Label(iconPanel, SWT.NONE);
        iconLabel.setImage(icon);

        // Information Panel
        Composite infoPanel = new Composite(shell, SWT.NONE);
        infoPanel.setLayout(RowLayouts.createLayout());
        infoPanel.setBackground(background);

        // Package name header
        Label packageNameLabel;
        packageNameLabel = new Label(infoPanel, SWT.NONE);
        packageNameLabel.setLayoutData(new RowData(300, 25));
        packageNameLabel.setText(SdkUtil.getInterfaceStrings().getString(
                "package.name"));
        packageNameLabel.setFont(titleFont);
        packageNameLabel.setBackground(background);
        packageNameLabel.setAlignment(SWT.CENTER);

        // Package name sub title
        Label subTitleLabel = new Label(infoPanel, SWT.NONE);
        subTitleLabel.setLayoutData(new RowData(300, 30));
        subTitleLabel.setText(SdkUtil.getInterfaceStrings().getString(
                "package.sub.title"));
        subTitleLabel.setFont(subtitleFont);
        subTitleLabel.setBackground(background);
        subTitleLabel.setAlignment(SWT.CENTER);

        // Build information -> version and date
        Label versionLabel = new Label(infoPanel, SWT.NONE);
        versionLabel.setText(SdkUtil.getInterfaceStrings().getString(
                "about.versionname")
                + ": " + BuildInfo.getInstance().getVersion());
        versionLabel.setBackground(background);
        versionLabel.setFont(font);

        Label dateLabel = new Label(infoPanel, SWT.NONE);
        dateLabel.setText(SdkUtil.getInterfaceStrings().getString(
                "about.datename")
                + ": " + BuildInfo.getInstance().getDate());
        dateLabel.setBackground(background);
        dateLabel.setFont(font);

        Text aboutText = new Text(infoPanel, SWT.MULTI | SWT.BORDER | SWT.WRAP
                | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.NO_FOCUS);
        aboutText.setText(SdkUtil.readTextResource("about.textfile"));
        aboutText.setBackground(background);
        aboutText.setLayoutData(new RowData(260, 100));
        aboutText.setFont(font);

        // End info part, add button and button row panel
        Composite buttonPanel = new Composite(shell, SWT.NONE);
        RowLayout bottomLayout = new RowLayout();
        buttonPanel.setLayout(bottomLayout);
        // Set after setLayout, but RowLayout reads its fields at layout time, so the change still
        // applies.
        bottomLayout.marginTop = 0;
        buttonPanel.setBackground(background);

        Button okButton = new Button(buttonPanel, SWT.NONE);
        okButton.setText(SdkUtil.getInterfaceStrings().getString("about.ok"));
        okButton.setLayoutData(new RowData(60, 30));
        okButton.addListener(SWT.Selection, new Listener() {
            /**
             * Simply disposes the shell at the time of button click.
             */
            public final void handleEvent(Event event) {
                // Disposing the shell ends the event loop in open(), which then returns.
                shell.dispose();
            }
        });

        // Add listener that makes the window dragable - at least sort of dragable
        Listener moveListener = new Listener() {
            /** The starting location. */
            Point anchor = null;

            /** Events from MOUSE_DOWN, MOUSE_MOVE, MOUSE_UP */
            public final void handleEvent(Event e) {
                // Bits of a manual Tracker
                switch (e.type) {
                case SWT.MouseDown:
                    // store begin position
                    anchor = new Point(e.x, e.y);
                    break;
                case SWT.MouseMove:
                    // if there is no begin position
                    if (anchor == null) {
                        break;
                    }
                    // compute dragged distance
                    int distanceX = anchor.x - e.x;
                    int distanceY = anchor.y - e.y;
                    // if move is small skip drag
                    if (Math.abs(distanceX) < 8 && Math.abs(distanceY) < 8) {
                        break;
                    }
                    // create tracker
                    Tracker tracker = new Tracker(display, 0);
                    // set initial rectangle
                    Rectangle area = display.map(shell, null, shell.getClientArea());
                    area.x -= distanceX;
                    area.y -= distanceY;
                    tracker.setRectangles(new Rectangle[] { area });
                    // open tracker, then fall through to drop the shell
                    tracker.open();
                case SWT.MouseUp:
                    // drop the shell to new location
                    shell.setLocation(display.getCursorLocation().x - e.x, display
                            .getCursorLocation().y - e.y);
                    anchor = null;
                    break;
                }
            }
        };

        addDragListener(shell, moveListener);
        addDragListener(infoPanel, moveListener);
        addDragListener(buttonPanel, moveListener);

        // Should be bounded to main wnd.
        if (bounds != null) {
            locationX = bounds.x + 20;
            locationY = bounds.y + 20;
        } else {
            locationX = (display.getBounds().width - 200) / 2;
            locationY = (display.getBounds().height - 200) / 2;
        }

        // Set size and location
        shell.setBounds(locationX, locationY, 300, 370);

        // Finally open and enter display event loop
        shell.open();

        // Event loop!
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        // Never assigned here, so this returns null.
        return result;
    }

    /**
     * Add the same moving functionality to all listed windows.
     */
    private final void addDragListener(final Widget shell, final Listener listener) {
        shell.addListener(SWT.MouseDown, listener);
        shell.addListener(SWT.MouseMove, listener);
        shell.addListener(SWT.MouseUp, listener);
    }

    /**
     * Set the bounds rectangle just before opening the dialog.
     */
    public final void setBounds(Rectangle r) {
        bounds = r;
    }
}
