/*
 * Stand-in for QuickTime for Java (quicktime.*, not served): an AWT image producer of a movie player's frames.
 * Without QuickTime there are no frames, so it can't be made.
 */
package quicktime.app.view;

import java.awt.Dimension;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import quicktime.QTException;
import quicktime.qd.QDRect;

public class QTImageProducer implements ImageProducer {
    public QTImageProducer(MoviePlayer player, Dimension size) throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public void updateConsumers(QDRect changed) throws QTException {
    }

    public void addConsumer(ImageConsumer ic) {
    }

    public boolean isConsumer(ImageConsumer ic) {
        return false;
    }

    public void removeConsumer(ImageConsumer ic) {
    }

    public void startProduction(ImageConsumer ic) {
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
    }
}
