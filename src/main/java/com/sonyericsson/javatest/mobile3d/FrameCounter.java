package com.sonyericsson.javatest.mobile3d;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FrameCounter {

	private float averageFps = 0.0f;
	private long currentTime;
	private int fpsDisplay = 0;
	private int framesPerSecond = 0;
	private long frameTimestamp;
	private String labelFps = "FPS/Avg";
	private long lastTimeCheck;
	private int num = 0;
	private long savedTime;
	private boolean showLabelFlag = true;
	/*
	 * times to measure
	 */
	public int updateEveryFrame = 20;
	/*
	 * how many numbers get collected for average calculation
	 */
	private int collectAverages = 100;
	/*
	 * the array where the framespersecond values get stored
	 */
	private int[] savedTimesArray = new int[collectAverages];
	private String averageFpsString;

	public float calculateAverageFps() {
		// sum of the collected frame rates
		int counter = 0;
		// loop through saved stuff to calculate average from
		for (int i = 0; i < num; i++) {
			if (savedTimesArray[i] != 0) {
				counter = counter + savedTimesArray[i];
			}
		}
		// num is always at least 1 when called from update, so the division never divides by zero.
		averageFps = ((float) counter / (float) num);
		// trim to one decimal
		averageFpsString = Float.toString(averageFps);
		int comma = averageFpsString.indexOf(".");
		// One digit after the point is kept, e.g. "23.456" becomes "23.4"; Float.toString output
		// always has a point.
		averageFpsString = averageFpsString.substring(0, (comma +2));
		return averageFps;
	}

	/*
	 * draw FPS to standard MIDP application.
	 */
	public void drawFps(Graphics graphics) {
		// to be able to see the white color
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(0xffffff);
		/*
		 * skip drawing until a frame rate is known */
		if (framesPerSecond == 0) {
			return;
		}
		/*
		 * draw on the lower right corner of the screen */
		if (showLabelFlag) {
			try {
				graphics.drawString(labelFps, graphics.getClipWidth() - 1,
						graphics.getClipHeight() - font.getHeight(), Graphics.BOTTOM
								| Graphics.RIGHT);
			} catch (Exception e) {
				System.err.println("drawstring error");
			}
		}
				graphics.drawString(framesPerSecond + "/" + averageFpsString,
				graphics.getClipWidth() - 1, graphics.getClipHeight() - 1,
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	public float getAverageFps() {
		return averageFps;
	}

	/**
	 * restore the framecounter when resuming game
	 * 
	 */
	public void restore() {
		// Moves the reference time forward by the pause length so the paused interval is not
		// counted as one long frame.
		lastTimeCheck = System.currentTimeMillis() - savedTime;
	}

	public void setAverageFps(float averageFps) {
		this.averageFps = averageFps;
	}

	/**
	 * Stop framecounter
	 */
	public void suspend() {
		savedTime = (System.currentTimeMillis() - lastTimeCheck);
	}

	/**
	 * Update framecounter
	 */
	public void update() {
		long currentTimeMillis = System.currentTimeMillis();
		// Two updates within the same millisecond divide by zero; the caller in paint swallows
		// that exception. 1000 ms / 40 ms gives 25.
		framesPerSecond = (int) (1000 / (currentTimeMillis - lastTimeCheck));
		lastTimeCheck = currentTimeMillis;
		/*
		 * only try to calculate average if the data has been produced */
		if (num > 0) {
			averageFps = calculateAverageFps();
		} else {
			averageFps = 0;
		}

		/*
		 * resets to minimum value so no crashing */
		if (num >= collectAverages) {
			num = 0;
		}
		/*
		 * store the value, then iterate the keeping score */
		savedTimesArray[num] = framesPerSecond;
		num++;

	}
	
	public String getAverageFpsString() {
		return averageFpsString;
	}

	public void setAverageFpsString(String averageFpsString) {
		this.averageFpsString = averageFpsString;
	}

	public void setShowLabelFlag(boolean showLabelFlag) {
		this.showLabelFlag = showLabelFlag;
	}

	public boolean isShowLabelFlag() {
		return showLabelFlag;
	}

}
