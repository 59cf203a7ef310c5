/*
 * Serves an int pixel array and size, inherited from its superclass, to AWT as an ImageProducer
 * with a single consumer slot, and also holds static helpers for mouse and keyboard input.
 * initImage allocates the pixels, builds the color model and creates the image. AWT then registers
 * its consumer through startProduction, and each flush pushes the whole array to it as one
 * finished frame. Every method that reads or changes the consumer is synchronized on the instance,
 * so a flush never interleaves with a consumer swap.
 */
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

final class OffscreenImage extends ComponentView implements ImageProducer, ImageObserver {
	private ColorModel colorModel;
	private ImageConsumer consumer;

	/**
	 * Returning true tells AWT that the observer still wants updates for the image.
	 */
	public final boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
		return true;
	}

	static final void clearListeners(int mode) {
		try {
			if (mode != 1) {
				detachListeners(null, false);
			}
			// The null check avoids synchronizing on null, which would throw; the assignment then
			// waits for any block holding the listener's monitor.
			if (ModelCache.inputListener != null) {
				synchronized (ModelCache.inputListener) {
					ModelCache.inputListener = null;
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, new StringBuffer().append("o.F(").append(mode).append(')').toString());
		}
	}

	/**
	 * Does nothing until a consumer is registered. Sends the whole buffer, then SINGLEFRAMEDONE
	 * (2), so each push counts as a finished frame. Only mode above -31 also triggers
	 * snapshotMouse.
	 */
	private final synchronized void flushPixels(int mode) {
		try {
			if (null == consumer) {
				return;
			}
			if (mode > -31) {
				snapshotMouse(-74);
			}
			// The scan width equals imageWidth, so row r starts at index r * imageWidth, and the
			// extra int after width * height is never sent.
			consumer.setPixels(0, 0, imageWidth, imageHeight, colorModel, imagePixels, 0, imageWidth);
			consumer.imageComplete(2);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, new StringBuffer().append("o.C(").append(mode).append(')').toString());
		}
	}

	public final synchronized void addConsumer(ImageConsumer consumer) {
		try {
			// Only the latest consumer is kept, replacing any earlier one. Hints 14 is
			// TOPDOWNLEFTRIGHT (2), COMPLETESCANLINES (4) and SINGLEPASS (8), which the full-array
			// pushes of flushPixels satisfy.
			this.consumer = consumer;
			consumer.setDimensions(imageWidth, imageHeight);
			consumer.setProperties(null);
			consumer.setColorModel(colorModel);
			consumer.setHints(14);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, new StringBuffer().append("o.addConsumer(").append(consumer != null ? "{...}" : "null").append(')').toString());
		}
	}

	/**
	 * Nothing needs resending, because each flush already delivers the full frame in the top-down
	 * order declared by the hints.
	 */
	public final void requestTopDownLeftRightResend(ImageConsumer consumer) {
	}

	/**
	 * Flushing before drawImage makes the drawn image show the current pixels. -73 does not
	 * trigger snapshotMouse.
	 */
	final void paintImage(int mode, int y, Graphics graphics, int x) {
		try {
			flushPixels(-73);
			graphics.drawImage(image, x, y, this);
			if (mode != 255) {
				fontMetrics = null;
			}
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, new StringBuffer().append("o.A(").append(mode).append(',').append(y).append(',').append(graphics != null ? "{...}" : "null").append(',').append(x).append(')').toString());
		}
	}

	public static void resetStatics(boolean skip) {
		try {
			if (skip) {
				return;
			}
			mapSceneKey = null;
			fontMetrics = null;
			OffscreenImage.keyY = null;
			keyW = null;
			nullKey = null;
			bitFlags = null;
			keyX = null;
			keyU = null;
			keyD = null;
			wallTypes = null;
			keyV = null;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, new StringBuffer().append("o.H(").append(skip).append(')').toString());
		}
	}

	static final void detachListeners(Component component, boolean check) {
		try {
			// Removes both registrations made by ArchiveLoader.attachKeys. component must be
			// non-null, or the NullPointerException is wrapped and rethrown.
			component.removeKeyListener(ModelCache.inputListener);
			component.removeFocusListener(ModelCache.inputListener);
			CanvasBase.lastKeyCode = -1;
			if (!check) {
				keyW = null;
			}
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, new StringBuffer().append("o.D(").append(component != null ? "{...}" : "null").append(',').append(check).append(')').toString());
		}
	}

	/**
	 * The pixel array holds one int beyond width * height. The color model is 24-bit RGB in
	 * 0xRRGGBB with no alpha. A nonzero mode returns after a single flush.
	 */
	final void initImage(Component component, int mode, int height, int width) {
		try {
			imagePixels = new int[width * height + 1];
			this.imageHeight = height;
			this.imageWidth = width;
			// The masks 16711680, 65280 and 255 are 0xFF0000, 0xFF00 and 0xFF, selecting the red,
			// green and blue bytes of each int.
			colorModel = new DirectColorModel(32, 16711680, 65280, 255);
			// createImage only ties the image to this producer; the consumer arrives once AWT
			// starts production, so the next flush may find none and send nothing.
			image = component.createImage(this);
			flushPixels(-82);
			if (mode != 0) {
				return;
			}
			// All flush arguments here are -31 or below, so none triggers snapshotMouse.
			component.prepareImage(image, this);
			flushPixels(-102);
			component.prepareImage(image, this);
			flushPixels(mode - 60);
			component.prepareImage(image, this);
			refresh(true);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, new StringBuffer().append("o.B(").append(component != null ? "{...}" : "null").append(',').append(mode).append(',').append(height).append(',').append(width).append(')').toString());
		}
	}

	/**
	 * Copies the mouse state as one snapshot under the mouseHandler lock. CanvasBase.clickButton is
	 * zeroed after the copy, so GameClock.clickButton is 0 unless a button was pressed since the
	 * previous sync.
	 */
	final static void snapshotMouse(int mode) {
		try {
			synchronized (ThrowableWrapper.mouseHandler) {
				ResourceArchive.mouseButton = heldButton;
				if (mode <= 80) {
					clearListeners(-110);
				}
				MapLabels.mouseX = TileRenderer.pointerX;
				GameCanvas.mouseY = MapLabels.pointerY;
				GameClock.clickButton = CanvasBase.clickButton;
				StringCodec.clickX = GameClock.pressX;
				ComponentView.clickY = TileRenderer.pressY;
				CanvasBase.clickButton = 0;
			}
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, new StringBuffer().append("o.G(").append(mode).append(')').toString());
		}
	}

	static ByteText keyU;
	static ByteText nullKey;
	static ByteText mapSceneKey;
	/**
	 * Counts the filled slots at the front of KeyHandler.smallBuffers; ArchiveLoader.borrowBuffer
	 * takes slot count - 1 and decrements the count.
	 */
	static int smallBufferCount = 0;
	static long[] bitFlags = new long[32];
	static ByteText keyD;
	static ByteText keyW;
	static ByteText keyV;
	/**
	 * Volatile, so a write on one thread is seen by the next read on another without locking;
	 * snapshotMouse copies it into ResourceArchive.mouseButton.
	 */
	static volatile int heldButton;
	static ByteText keyY;
	static ByteText keyX = StringCodec.encodeString(255, "T-Opferscheibe");

	static byte[] wallTypes;
	static FontMetrics fontMetrics;

	static {
		keyY = StringCodec.encodeString(255, "Landwirtschafts)2Parzelle");
		heldButton = 0;
		keyV = StringCodec.encodeString(255, "(U");
		mapSceneKey = StringCodec.encodeString(255, "mapscene");
		keyU = StringCodec.encodeString(255, "Prev page");
		keyD = StringCodec.encodeString(255, "Jagd)2Training");
		nullKey = StringCodec.encodeString(255, "null");
		keyW = StringCodec.encodeString(255, "???");
	}

	public final void startProduction(ImageConsumer consumer) {
		try {
			// Starting production only registers the consumer; pixels reach it at the next
			// flushPixels.
			addConsumer(consumer);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, new StringBuffer().append("o.startProduction(").append(consumer != null ? "{...}" : "null").append(')').toString());
		}
	}

	public final synchronized boolean isConsumer(ImageConsumer consumer) {
		try {
			return consumer == this.consumer;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, new StringBuffer().append("o.isConsumer(").append(consumer != null ? "{...}" : "null").append(')').toString());
		}
	}

	public final synchronized void removeConsumer(ImageConsumer consumer) {
		try {
			// Only the current consumer is dropped; any other argument is ignored and flushes keep
			// going to the current one.
			if (this.consumer == consumer) {
				this.consumer = null;
			}
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, new StringBuffer().append("o.removeConsumer(").append(consumer != null ? "{...}" : "null").append(')').toString());
		}
	}

	public OffscreenImage() {
	}
}
