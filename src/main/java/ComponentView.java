import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

/**
 * An off-screen frame of imageWidth by imageHeight pixels that Rasterizer draws into and that is
 * painted onto a component. Its statics hold the state that the input and sprite code share.
 */
abstract class ComponentView {
	Image image;
	int[] imagePixels;
	int imageWidth;
	int imageHeight;
	static int frameCounter = 0;
	/** Y of the last press, copied by OffscreenImage.snapshotMouse. */
	static int clickY = 0;
	/** Read index of the key-state ring that ResourceArchive.updateKeyStates drains. */
	static int queueTail = 0;
	static int[] palette;
	static int[] spriteOffsetsX;
	static ByteText caption = StringCodec.encodeString(255, "???");
	static ByteText title = StringCodec.encodeString(255, "???");
	static ByteText heading = StringCodec.encodeString(255, "???");
	static ByteText label = StringCodec.encodeString(255, "???");

	abstract void initImage(Component component, int i1, int height, int width);

	abstract void paintImage(int i1, int y, Graphics graphics, int x);

	/**
	 * Binds Rasterizer to this frame's pixels, so that the draw routines paint into it.
	 */
	final void refresh(boolean flag) {
		try {
			Rasterizer.bindPixels(imagePixels, imageWidth, imageHeight);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "ComponentView.refresh(" + flag + ')');
		}
	}

	/**
	 * Colour of the overlay2 tile at the cursor, the way GameClock.getTileColor reads the overlay:
	 * 0 where the chunk has none.
	 */
	static final int getOverlayColor(int check) {
		try {
			SessionState cell = ModelCache.cellData;
			if (cell == null)
				return 0;
			return ArchiveLoader.indexTable[0xff & (cell.payload != null ? cell.payload[ArchiveLoader.chunkOffset] : cell.flagByte)];
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "ComponentView.getOverlayColor(" + check + ')');
		}
	}
}
