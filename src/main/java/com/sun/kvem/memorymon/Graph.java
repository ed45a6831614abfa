package com.sun.kvem.memorymon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * The memory monitor's graph: the heap in use, sampled from the monitor once a
 * second while the VM runs, drawn against the heap size (the latest samples at
 * the right).
 */
class Graph extends JComponent implements ActionListener {

    /** Sampling interval, in milliseconds. */
    private static final int INTERVAL = 1000;

    /** Width of one sample, in pixels. */
    private static final int STEP = 2;

    private final MemoryMonitor monitor;
    private final Timer timer;
    private long heapSize;

    /** Used bytes, one Long a sample, oldest first. */
    private final List samples = new ArrayList();

    /**
     * The timer starts here, so samples are taken from construction until stop(). Swing timers
     * fire on the event thread.
     */
    Graph(MemoryMonitor monitor) {
        this.monitor = monitor;
        setPreferredSize(new Dimension(400, 200));
        setBackground(Color.black);
        setOpaque(true);
        timer = new Timer(INTERVAL, this);
        timer.start();
    }

    void setHeapSize(long heapSize) {
        this.heapSize = heapSize;
        repaint();
    }

    /** Stops sampling; the graph keeps what it has. */
    void stop() {
        timer.stop();
    }

    public void actionPerformed(ActionEvent e) {
        synchronized (samples) {
            samples.add(new Long(monitor.getUsed()));
        }
        repaint();
    }

    protected void paintComponent(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(getBackground());
        g.fillRect(0, 0, w, h);
        // a line every tenth of the heap
        g.setColor(new Color(0, 80, 0));
        for (int i = 1; i < 10; i++) {
            g.drawLine(0, h * i / 10, w, h * i / 10);
        }
        synchronized (samples) {
            // scale is the larger of heapSize and the biggest sample, so no bar rises above the
            // top. With heapSize 0 and no samples, only the grid is drawn.
            long scale = heapSize;
            for (int i = 0; i < samples.size(); i++) {
                scale = Math.max(scale, ((Long) samples.get(i)).longValue());
            }
            if (scale <= 0) {
                return;
            }
            g.setColor(Color.green);
            // Only the latest w / STEP samples fit, so w = 400 shows 200. With 30 samples x starts
            // at 400 - 60 = 340, so the newest bar touches the right edge.
            int first = Math.max(0, samples.size() - w / STEP);
            int x = w - (samples.size() - first) * STEP;
            for (int i = first; i < samples.size(); i++, x += STEP) {
                // at least a line, so that a heap in use shows however small
                int y = Math.min(h - 1, (int) (h - h * ((Long) samples.get(i)).longValue() / scale));
                g.fillRect(x, y, STEP, h - y);
            }
        }
    }

    /**
     * Writes the heap size and the samples, one a line, ending with an empty
     * line.
     */
    void writeAllTo(PrintWriter out) {
        out.println(heapSize);
        synchronized (samples) {
            for (int i = 0; i < samples.size(); i++) {
                out.println(samples.get(i));
            }
        }
        out.println();
    }

    /**
     * Reads what writeAllTo wrote, up to and with the empty line, in place of
     * the samples taken; sampling stops.
     */
    void readAllFrom(BufferedReader in) throws IOException {
        stop();
        heapSize = Long.parseLong(in.readLine().trim());
        synchronized (samples) {
            samples.clear();
            String line;
            // Stops at the empty line or at end of input, leaving the reader at the start of the
            // next section.
            while ((line = in.readLine()) != null && !line.equals("")) {
                samples.add(Long.valueOf(line.trim()));
            }
        }
        repaint();
    }
}
