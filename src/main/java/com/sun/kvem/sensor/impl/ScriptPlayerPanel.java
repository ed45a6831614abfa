/*
 * A Swing panel for picking a sensor script file and playing, pausing or stopping it, with a
 * slider that shows playback progress. The constructor builds and lays out the widgets. `bind`
 * then creates the inner Controller, which takes over the browse button, file field and slider and
 * receives the stop and start/pause clicks, so `bind` must run before those buttons are used. The
 * Controller keeps one State value and maps it to which controls are enabled and which icon shows.
 * It recomputes that state on the event dispatch thread from file-field edits and script player
 * events, and it loads scripts on a worker thread before starting playback back on that thread.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.beansbinding.Binding;
import com.sun.kvem.beansbinding.PropertyWrapper;
import com.sun.kvem.beansbinding.adapters.JSliderAdapter;
import com.sun.kvem.beansbinding.adapters.JTextComponentAdapter;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.sensor.model.SensorModel;
import com.sun.kvem.sensor.util.ScriptFailureListener;
import com.sun.kvem.sensor.util.ScriptLoader;
import com.sun.kvem.sensor.util.ScriptPlayer;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

class ScriptPlayerPanel extends JPanel {

    private static final Logger logger = Logger.getLogger(ScriptPlayerPanel.class);

    /**
     * Holds a resource key taken from the strings map, not display text; it is resolved through
     * `ToolkitResources` only when an error dialog is shown. Because it is final, it is assigned
     * once, after the widgets are set up.
     */
    private final String ERROR_MSG;
    private JPanel insidePanel = new JPanel();
    private JLabel fileNameLabel = new JLabel();
    private JTextField fileNameTextField = new JTextField();
    private JButton browseButton = new JButton();
    private JSlider progressSlider = new JSlider();
    private JButton startPauseButton;
    private JButton stopButton;
    private Controller controller;
    /**
     * The three icons are loaded from the classpath root. `startIcon` shows in every state except
     * PLAYING, which swaps in `pauseIcon`.
     */
    private ImageIcon startIcon = new ImageIcon(getClass().getResource("/icon-play.png"));
    private ImageIcon pauseIcon = new ImageIcon(getClass().getResource("/icon-pause.png"));
    private ImageIcon stopIcon = new ImageIcon(getClass().getResource("/icon-stop.png"));


    /**
     * Reads the keys "fileName", "browse" and "failure" from `strings`; each value is itself a
     * resource key that `ToolkitResources` turns into text.
     */
    public ScriptPlayerPanel(Map<String,String> strings) {
        setupComponents(strings);
        layoutComponents();
        ERROR_MSG =  strings.get("failure");
    }

    private void setupComponents(Map<String,String> strings) {
        startPauseButton = new JButton(startIcon);
        stopButton = new JButton(stopIcon);

        fileNameLabel.setText(ToolkitResources.getString(strings.get("fileName")));
        fileNameLabel.setLabelFor(fileNameTextField);
        ToolkitResources.setLocalizedText(browseButton, ToolkitResources.getString(strings.get("browse")));

        // The slider starts at zero and stays disabled, so the user cannot drag it. It only
        // receives values pushed from the script's progress property through the READ binding.
        progressSlider.setValue(0);
        progressSlider.setEnabled(false);


        // limit the file path to 260 characters
        ((AbstractDocument) fileNameTextField.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offs, String str, AttributeSet a) throws BadLocationException {
                // An insertion is accepted whole or dropped whole, never truncated. For example,
                // with 250 characters present, pasting 11 is rejected because 261 exceeds 260,
                // while pasting 10 is allowed.
                if (fb.getDocument().getLength() + str.length() <= 260) {
                    super.insertString(fb, offs, str, a);
                }
            }

            @Override
            public void replace(FilterBypass fb, int offs, int length, String str, AttributeSet a) throws BadLocationException {
                // Replace first removes `length` characters, so they are subtracted before the
                // check. For example, in a full 260-character field, replacing a 5-character
                // selection with 5 new characters stays at 260 and is allowed.
                if (fb.getDocument().getLength() + str.length() - length <= 260) {
                    super.replace(fb, offs, length, str, a);
                }
            }
        });
    }

    /**
     * Row 0 holds the label, the text field (two columns wide and taking all extra width) and the
     * browse button. Row 1 holds the slider across all columns. Row 2 holds stop in column 1,
     * right-aligned, and start/pause in column 2, left-aligned, so the two buttons sit side by
     * side in the middle.
     */
    private void layoutComponents() {
        setLayout(new BorderLayout());
        insidePanel.setLayout(new GridBagLayout());

        add(insidePanel, BorderLayout.NORTH);

        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        // RELATIVE places each component added to row 0 just after the previous one, so the add
        // order sets the column order.
        gridBagConstraints.gridx = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.gridy = 0;

        insidePanel.add(fileNameLabel, gridBagConstraints);

        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        insidePanel.add(fileNameTextField, gridBagConstraints);

        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.NONE;
        insidePanel.add(browseButton, gridBagConstraints);

        // The slider inherits weightx 0 from the browse button; its width comes from spanning
        // REMAINDER and filling BOTH.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        insidePanel.add(progressSlider, gridBagConstraints);

        // Zero margins and unpainted borders make the stop and start/pause buttons draw as bare
        // icons.
        Insets buttonInsets = new Insets(0, 0, 0, 0);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        // Stop drops its right inset and start/pause drops its left inset, so the two icons meet
        // with no gap.
        gridBagConstraints.insets = new Insets(5, 5, 5, 0);
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        stopButton.setMargin(buttonInsets);
        stopButton.setBorderPainted(false);

        stopButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Uses the controller created in `bind`; the field is unset until then.
                controller.performStopAction();
            }
        });

        insidePanel.add(stopButton, gridBagConstraints);

        gridBagConstraints.gridx = 2;
        gridBagConstraints.insets = new Insets(5, 0, 5, 5);
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        startPauseButton.setMargin(buttonInsets);
        startPauseButton.setFocusPainted(false);
        startPauseButton.setBorderPainted(false);

        startPauseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                controller.performStartPauseAction();
            }
        });

        insidePanel.add(startPauseButton, gridBagConstraints);

        // Setting the preferred size to the minimum keeps a long path from widening the panel; the
        // field's width then comes from its weightx and horizontal fill.
        fileNameTextField.setPreferredSize(fileNameTextField.getMinimumSize());
    }


    /**
     * binds this view to the sensor model. The sensor model also controls the scripting process
     * 
     * @param sensor the sensor model to bind this view to.
     */
    public void bind(SensorModel sensor) {
        // Each call builds a fresh ScriptLoader and Controller for the given sensor.
        // `setFileBrowseButon` adds a listener every time, so a repeated `bind` leaves more than
        // one browse listener on the button.
        controller = new Controller(new ScriptLoader(sensor));
        controller.setFileBrowseButon(browseButton);
        controller.setFileNameTextField(fileNameTextField);
        controller.setTimeSlider(progressSlider);
        insidePanel.invalidate();
        invalidate();
    }

    /**
     * Controls state of View mentioned above
     */
    class Controller implements ScriptFailureListener, PropertyChangeListener {

        private final ScriptLoader scriptLoader;
        /**
         * Null until `setFileNameTextField` sets the first state. `setState` compares against it
         * to skip repeated updates.
         */
        private State state;
        /**
         * Non-null only from a successful start until stop or finish. Its status decides between
         * PLAYING and PAUSED in `updateControllerState`.
         */
        private ScriptPlayer scriptPlayer;
        /**
         * Wraps the field's "text" property so that edits arrive as property change events at
         * `propertyChange`.
         */
        private JTextComponentAdapter textComponentAdapter;
        private JTextComponent fileNameTextField;
        private JButton browseButton;
        private JSlider progressSlider;
        /**
         * At most one binding is live at a time; `bindTimeSlider` unbinds the old one before
         * binding the next script.
         */
        private Binding<Integer, Integer> timeSliderBinding;

        public Controller(ScriptLoader scriptLoader) {
            this.scriptLoader = scriptLoader;
        }

        public void setTimeSlider(JSlider progressSlider) {
            this.progressSlider = progressSlider;
        }

        public void setFileBrowseButon(JButton browseButton) {
            this.browseButton = browseButton;
            this.browseButton.addActionListener(new SelectFileActionListener());
        }

        /**
         * Passing the field already held does nothing. Otherwise it detaches from the old adapter,
         * sets the first state from the current text and listens to a new adapter. This must run
         * on the event dispatch thread because `setState` asserts it.
         */
        public synchronized void setFileNameTextField(JTextComponent fileNameTextField) {
            if (this.fileNameTextField == fileNameTextField) {
                return;
            }

            if (textComponentAdapter != null) {
                textComponentAdapter.removePropertyChangeListener(this);
            }

            this.fileNameTextField = fileNameTextField;

            // Whitespace-only text counts as empty; for example, "   " gives NO_SCRIPT_NAME.
            if ("".equals(fileNameTextField.getText().trim())) {
                setState(State.NO_SCRIPT_NAME);
            } else {
                setState(State.READY_TO_PLAY);
            }

            textComponentAdapter = new JTextComponentAdapter(fileNameTextField, "text");
            textComponentAdapter.addPropertyChangeListener(this);


        }

        /**
         * Events from any source other than the current player or the text adapter are ignored,
         * including late events from a player already replaced. Accepted events are handled
         * directly on the event dispatch thread or re-posted to it, since `setState` requires that
         * thread.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            Runnable updateControllerStateRunner = new Runnable() {

                public void run() {
                    updateControllerState();
                }
            };

            if (scriptPlayer != evt.getSource() && textComponentAdapter != evt.getSource()) {
                return;
            }
            
            if (SwingUtilities.isEventDispatchThread()) {
                updateControllerStateRunner.run();
            } else {
                SwingUtilities.invokeLater(updateControllerStateRunner);
            }
        }

        /**
         * The state is first set from the text, then overridden by the player's status. For
         * example, text "a.xml" with a paused player goes to READY_TO_PLAY and then PAUSED. A
         * finished player is dropped and the state becomes READY_TO_PLAY. A player that reports
         * none of the three statuses leaves the text-based state in place.
         */
        private synchronized void updateControllerState() {
            if ("".equals(textComponentAdapter.getText().trim())) {
                setState(State.NO_SCRIPT_NAME);
            } else {
                setState(State.READY_TO_PLAY);
            }

            if (scriptPlayer != null) {
                if (scriptPlayer.isFinished()) {
                    setScriptPlayer(null);
                    setState(State.READY_TO_PLAY);
                } else if (scriptPlayer.isPlaying()) {
                    setState(State.PLAYING);
                } else if (scriptPlayer.isPaused()) {
                    setState(State.PAUSED);
                }
            }
        }

        /**
         * Every case sets all five controls, so the widgets depend only on the new state and never
         * on the one before it.
         */
        private synchronized void setState(State state) {
            assert SwingUtilities.isEventDispatchThread();
            if (this.state == state) {
                return;
            }
            this.state = state;
            switch (state) {
                case PREPARE_SCRIPT:
                    startPauseButton.setEnabled(false);
                    startPauseButton.setIcon(startIcon);
                    stopButton.setEnabled(false);
                    fileNameTextField.setEnabled(false);
                    browseButton.setEnabled(false);
                    break;
                case NO_SCRIPT_NAME:
                    startPauseButton.setEnabled(false);
                    startPauseButton.setIcon(startIcon);
                    stopButton.setEnabled(false);
                    fileNameTextField.setEnabled(true);
                    browseButton.setEnabled(true);
                    break;
                case READY_TO_PLAY:
                    startPauseButton.setEnabled(true);
                    startPauseButton.setIcon(startIcon);
                    stopButton.setEnabled(false);
                    fileNameTextField.setEnabled(true);
                    browseButton.setEnabled(true);
                    break;
                case PAUSED:
                    startPauseButton.setEnabled(true);
                    startPauseButton.setIcon(startIcon);
                    stopButton.setEnabled(true);
                    fileNameTextField.setEnabled(false);
                    browseButton.setEnabled(false);
                    break;
                case PLAYING:
                    startPauseButton.setEnabled(true);
                    startPauseButton.setIcon(pauseIcon);
                    stopButton.setEnabled(true);
                    fileNameTextField.setEnabled(false);
                    browseButton.setEnabled(false);
                    break;
                default:
                    assert false;
            }
        }

        /**
         * Recomputes the state from the text and the player's current status after a playback
         * failure.
         */
        public void failure(Throwable tr) {
            // on failure re-check the controller state
            updateControllerState();
        }

        /**
         * Moves both the failure and property listeners to the new player so only it drives this
         * controller. Passing null just detaches the old one.
         */
        private void setScriptPlayer(ScriptPlayer scriptPlayer) {
            if (this.scriptPlayer != scriptPlayer) {
                if (this.scriptPlayer != null) {
                    this.scriptPlayer.removeFailureListener(this);
                    this.scriptPlayer.removePropertyChangeListener(this);
                    
                }
            }
            
            this.scriptPlayer = scriptPlayer;
            
            if (this.scriptPlayer != null) {
                this.scriptPlayer.addFailureListener(this);
                this.scriptPlayer.addPropertyChangeListener(this);
            }
        }

        /**
         * A single button toggles playback: in PLAYING it pauses, otherwise it starts or resumes.
         */
        synchronized void performStartPauseAction() {
            if (state == State.PLAYING) {
                performPauseAction();
            } else {
                performStartAction();
            }
        }

        /**
         * From READY_TO_PLAY, every control is disabled through PREPARE_SCRIPT so the path cannot
         * change during the load. The file is then read on a new thread to keep the event dispatch
         * thread free, and the result is handled back on that thread.
         */
        synchronized void performStartAction() {
            if (state == State.READY_TO_PLAY) {
                assert scriptPlayer == null;
                setState(State.PREPARE_SCRIPT);
                new Thread(new Runnable() {

                    public void run() {
                        final ScriptLoader.Script script = scriptLoader.loadScript(fileNameTextField.getText());
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                // A null script from the loader is treated as a failure: an error
                                // dialog is shown and the panel returns to READY_TO_PLAY so the
                                // user can try again.
                                if (script != null) {
                                    try {
                                        // The slider is bound before the player is created and
                                        // started, so progress shows from the first update.
                                        bindTimeSlider(script);
                                        setScriptPlayer(new ScriptPlayer(script));
                                        scriptPlayer.start();
                                        setState(State.PLAYING);
                                    } catch (Exception ex) {
                                        logger.error("Cannot start script", ex);
                                        JOptionPane.showMessageDialog(null,
                                                ToolkitResources.getString(ERROR_MSG), ToolkitResources.getString("SENSORS.ERROR_TITLE"),
                                                JOptionPane.ERROR_MESSAGE);
                                        // Any exception during setup drops the partly created
                                        // player, detaching its listeners, and returns to
                                        // READY_TO_PLAY.
                                        setScriptPlayer(null);
                                        setState(State.READY_TO_PLAY);
                                    }
                                } else {
                                    JOptionPane.showMessageDialog(null,
                                            ToolkitResources.getString(ERROR_MSG), ToolkitResources.getString("SENSORS.ERROR_TITLE"),
                                            JOptionPane.ERROR_MESSAGE);
                                    setState(State.READY_TO_PLAY);
                                }
                            }
                        });
                    }
                }).start();
            } else if (state == State.PAUSED) {
                // Resumes the existing player without reloading the file. The state is not set
                // here; it follows from `updateControllerState` when the player fires a property
                // change.
                if (scriptPlayer != null) {
                    scriptPlayer.start();
                }
            } else {
                assert false;
            }
        }

        /**
         * Unbinding first stops an earlier script from moving the slider. The READ strategy copies
         * progress from the script into the slider's value only, never back.
         */
        private void bindTimeSlider(ScriptLoader.Script script) {
            if (timeSliderBinding != null) {
                timeSliderBinding.unbind();
            }
            timeSliderBinding = new Binding<Integer, Integer>(Binding.UpdateStrategy.READ, script.getCurrentProgressProperty(),
                    new PropertyWrapper<Integer>(new JSliderAdapter(progressSlider, "value"), "value"));
            timeSliderBinding.bind();
        }

        /**
         * Pausing reuses `tryStop` but keeps the player. `updateControllerState` then reads its
         * status, giving PAUSED when the player reports `isPaused`.
         */
        public synchronized void performPauseAction() {
            assert state == State.PLAYING;
            if (scriptPlayer != null) {
                scriptPlayer.tryStop();
            }
            updateControllerState();
        }

        /**
         * Unlike pause, stop discards the player and its listeners, so the next start reloads the
         * script from the file. The slider binding stays until the next start replaces it.
         */
        public synchronized void performStopAction() {
            assert state == State.PLAYING || state == State.PAUSED;
            if (scriptPlayer != null) {
                scriptPlayer.tryStop();
            }
            setScriptPlayer(null);
            setState(State.READY_TO_PLAY);
        }

        /**
         * Listener for browse button action
         */
        class SelectFileActionListener implements ActionListener {

            /**
             * On approval the absolute path is written to the field, which fires the adapter's
             * change event and moves NO_SCRIPT_NAME to READY_TO_PLAY. Cancelling leaves the field
             * unchanged.
             */
            public void actionPerformed(ActionEvent ae) {
                JFileChooser chooser = new JFileChooser(ToolkitDirs.APPS);
                // allow browsing into application bundles
                chooser.putClientProperty("JFileChooser.appBundleIsTraversable", "always");

                // script file filter
                FileNameExtensionFilter filter = new FileNameExtensionFilter(ToolkitResources.getString("SENSOR.SCRIPT_FILE_FILTER_DESCR"), "xml");
                // The chooser's accept-all filter remains selectable, so files without the xml
                // extension can still be picked.
                chooser.setFileFilter(filter);

                int returnVal = chooser.showOpenDialog(null);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File chosen = chooser.getSelectedFile();
                    fileNameTextField.setText(chosen.getAbsolutePath());
                }

            }
        }

    }

    /**
     * Represents states of Controller and Player
     * NO_SCRIPT_NAME - script file name is not set; play/stop buttons should be disabled.
     * READY_TO_PLAY - script file name is set; play button should be enabled; stop button should 
     *      be disabled.
     * PREPARE_SCRIPT = preparing script for playing; all controls should be disabled.
     * PLAYING - script is playing now; play button should show "pause" icon; stop button should 
     *      be enabled.
     * PAUSED - script is paused now; play button should show "play" icon; stop button should 
     *      be enabled.
     */
    private enum State {

        NO_SCRIPT_NAME,
        READY_TO_PLAY,
        /**
         * Entered only in `performStartAction`, while a script loads on the worker thread.
         */
        PREPARE_SCRIPT,
        PLAYING,
        PAUSED
    }
}
