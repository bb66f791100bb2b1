/*
 * Hands one image consumer a width-by-height picture taken from a shared int array, sent whole
 * each time startProduction runs, so a caller that rewrites the array and calls startProduction
 * again delivers a new frame. Only one consumer is held: adding one replaces the last, and
 * removing clears it only when it is the current one.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

// image producer for VMs whose MemoryImageSource cannot animate: every
// startProduction sends the pixel array, as it is now, as one whole frame
public class anfy implements ImageProducer {
	int width;
	int height;
	ColorModel colorModel;
	int[] pixels;
	int offset;
	int scansize;
	/**
	 * The single consumer slot; isConsumer is false for null even while the slot is empty.
	 */
	ImageConsumer consumer;

	public anfy(int width, int height, ColorModel colorModel, int[] pixels, int offset, int scansize) {
		this.width = width;
		this.height = height;
		this.colorModel = colorModel;
		this.pixels = pixels;
		this.offset = offset;
		this.scansize = scansize;
	}

	public ImageConsumer getConsumer() {
		return consumer;
	}

	public synchronized void addConsumer(ImageConsumer ic) {
		consumer = ic;
	}

	public synchronized boolean isConsumer(ImageConsumer ic) {
		return ic != null && ic == consumer;
	}

	public synchronized void removeConsumer(ImageConsumer ic) {
		if (ic == consumer) {
			consumer = null;
		}
	}

	public synchronized void startProduction(ImageConsumer ic) {
		if (ic == null) {
			return;
		}

		addConsumer(ic);
		ic.setDimensions(width, height);
		ic.setColorModel(colorModel);
		ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
		// Pixel (x, y) is read from pixels[offset + y * scansize + x], so with offset 0 and
		// scansize 160 row 2 starts at index 320.
		ic.setPixels(0, 0, width, height, colorModel, pixels, offset, scansize);
		// SINGLEFRAMEDONE ends this frame while leaving the consumer open for later frames from
		// the same array.
		ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		startProduction(ic);
	}
}
