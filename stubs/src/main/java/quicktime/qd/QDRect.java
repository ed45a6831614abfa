/*
 * Stand-in for QuickTime for Java (quicktime.*, not served): a QuickDraw rectangle.
 */
package quicktime.qd;

public class QDRect {
    private int width, height;

    /**
     * This stub drops x and y, unlike QuickTime's QDRect, which keeps the position.
     */
    public QDRect(int x, int y, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
