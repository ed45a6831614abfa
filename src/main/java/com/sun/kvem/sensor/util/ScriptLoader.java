/*
 * Loads an XML script into an ordered list of Runnable actions and plays them against one
 * SensorModel. loadScript parses the file with SAX, and SaxHandler turns each element in document
 * order into an action. A value element becomes a Delay, a channel element becomes a
 * SetChannelValue, and a sensor element with an active attribute becomes a SetSensorAvailable.
 * Script keeps the actions and the total of all delays. Iterating a Script reports progress as
 * each Delay is handed out. The setter actions re-post themselves to the Swing event thread, while
 * Delay sleeps on whatever thread runs it.
 */
package com.sun.kvem.sensor.util;

import com.sun.kvem.beansbinding.Property;
import com.sun.kvem.beansbinding.PropertyAdapter;
import com.sun.kvem.sensor.api.Sensor;
import com.sun.kvem.sensor.model.ChannelModel;
import com.sun.kvem.sensor.model.SensorModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ScriptLoader {

    /**
     * Every action built by the handler targets this sensor or one of its channels.
     */
    private final SensorModel sensor;

    public ScriptLoader(SensorModel sensor) {
        this.sensor = sensor;
    }

    /**
     * Returns null on any failure: a missing file, malformed XML, a bad number or a failing
     * channel cast. A failure partway through discards the actions that were already read.
     */
    public Script loadScript(String fileName) {
        Script script = new Script();

        InputStream inputStream = null;

        try {
            File file = new File(fileName);
            inputStream = new FileInputStream(file);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Do not resolve external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = spf.newSAXParser();

            saxParser.parse(new InputSource(inputStream), new SaxHandler(script));
        } catch (Exception e) {
            System.out.println("Cannot load script");

            script = null;
        } finally {
            // The null check covers the case where the FileInputStream constructor throws before
            // the stream is assigned.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    System.out.println("Cannot close input stream");
                }
            }
        }

        return script;
    }

    private class SaxHandler extends DefaultHandler {

        private final Script script;

        private long duration;

        private int channelId;

        public SaxHandler(Script script) {
            this.script = script;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Names are matched exactly and case-sensitively, and elements with any other name add
            // nothing.
            if ("value".equals(qName)) {
                // A missing time becomes a zero-length delay. A non-numeric time throws
                // NumberFormatException, which ends the load through the catch in loadScript.
                long time = getLongValue(attributes, "time", 0);

                duration += time;

                script.add(new Delay(time));
            } else if ("channel".equals(qName)) {
                // Holds the id of the most recent channel element, which is only needed for the
                // lookup below.
                channelId = (int)getLongValue(attributes, "id", 0);

                // BigDecimal.valueOf uses the double's shortest decimal string, so a value of 0.1
                // stays 0.1 rather than its binary expansion.
                double value = getDoubleValue(attributes, "value", 0.0);

                // The object the sensor returns for this id must be a ChannelModel; otherwise a
                // ClassCastException ends the load.
                script.add(new SetChannelValue((ChannelModel)sensor.getChannels(channelId),
                        BigDecimal.valueOf(value)));
            } else if ("sensor".equals(qName)) {
                // A sensor element without active adds no action. Any text other than a
                // case-insensitive "true" parses to false.
                String active = getValue(attributes, "active", null);

                if (active != null) {
                    script.add(new SetSensorAvailable(sensor, Boolean.parseBoolean(active)));
                }
            }
        }

        /**
         * Only an absent attribute gets the default. An empty string is returned as is, so the
         * numeric parsers then throw on it.
         */
        String getValue(Attributes attributes, String attributeName, String defaultValue) {
            String value = attributes.getValue(attributeName);

            if (value == null) {
                return defaultValue;
            }

            return value;
        }

        long getLongValue(Attributes attributes, String attributeName, long defaultValue) {
            String value = getValue(attributes, attributeName, null);

            if (value == null) {
                return defaultValue;
            }

            return Long.parseLong(value);
        }

        double getDoubleValue(Attributes attributes, String attributeName, double defaultValue) {
            String value = getValue(attributes, attributeName, null);

            if (value == null) {
                return defaultValue;
            }

            return Double.parseDouble(value);
        }
    }

    public static class Script implements Iterable<Runnable> {

        /**
         * Kept on the Script rather than the iterator, so two iterations running at once share one
         * elapsed time.
         */
        private long currentTime;

        private long duration;

        private int currentProgress;

        /**
         * Created with this script and the name currentProgress, which matches the getter and
         * setter pair below.
         */
        private Property<Integer> currentProgressProperty = new PropertyAdapter<Integer>(this, "currentProgress");

        private List<Runnable> actions = new ArrayList<Runnable>();

        public Script() {
        }

        public Property<Integer> getCurrentProgressProperty() {
            return currentProgressProperty;
        }

        public int getCurrentProgress() {
            return currentProgress;
        }

        public void setCurrentProgress(int currentProgress) {
            this.currentProgress = currentProgress;
        }

        public long getDuration() {
            return duration;
        }

        /**
         * Only this overload adds to duration. A Delay passed with the static type Runnable goes
         * to the other overload and is not counted.
         */
        public boolean add(Delay delay) {
            duration += delay.delay;

            return actions.add(delay);
        }

        public boolean add(Runnable action) {
            return actions.add(action);
        }

        /**
         * Resetting the elapsed time makes each new pass start its progress from zero.
         */
        public Iterator<Runnable> iterator() {
            currentTime = 0;

            return new ScriptIterator(actions.iterator());
        }

        private class ScriptIterator implements Iterator<Runnable> {

            private final Iterator<Runnable> iterator;

            public ScriptIterator(Iterator<Runnable> iterator) {
                this.iterator = iterator;
            }

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public Runnable next() {
                Runnable action = iterator.next();

                if (action instanceof Delay) {
                    // Progress advances when a delay is handed out, before it sleeps. With delays
                    // of 200 and 300, duration is 500, so progress reads 40 after the first next
                    // and 100 after the second.
                    currentTime += ((Delay)action).delay;

                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            // currentTime is read when this runs on the event thread, so it may
                            // already include later delays. With a total of 0, the result is
                            // 0/0.0, which is NaN, and it casts to 0.
                            currentProgressProperty.setValue((int)(currentTime / (double)duration * 100));
                        }
                    });
                }

                return action;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        }
    }

    private static class Delay implements Runnable {

        private final long delay;

        public Delay(long delay) {
            this.delay = delay;
        }

        public void run() {
            try {
                // The sleep runs on the caller's thread. An interrupt cuts it short and is
                // swallowed, so the next action still follows.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
    }

    private static class SetSensorAvailable implements Runnable {

        private final Sensor sensor;

        private final boolean active;

        public SetSensorAvailable(Sensor sensor, boolean active) {
            this.sensor = sensor;
            this.active = active;
        }

        public void run() {
            // Off the event thread, the action posts itself and returns at once. The update may
            // therefore land after later actions have started.
            if (SwingUtilities.isEventDispatchThread()) {
                sensor.setAvailable(active);
            } else {
                SwingUtilities.invokeLater(this);
            }
        }
    }

    private static class SetChannelValue implements Runnable {

        private final ChannelModel channel;

        private final BigDecimal value;

        public SetChannelValue(ChannelModel channel, BigDecimal value) {
            this.channel = channel;
            this.value = value;
        }

        public void run() {
            // Like SetSensorAvailable, the value is applied only on the event thread, and the
            // action reposts itself from any other thread.
            if (SwingUtilities.isEventDispatchThread()) {
                channel.getValueProperty().setValue(value);
            } else {
                SwingUtilities.invokeLater(this);
            }
        }
    }

}
