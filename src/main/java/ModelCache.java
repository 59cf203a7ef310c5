import java.awt.Component;

/**
 * The frame timer's base. Its statics hold the key listener and its lock, the focus owner whose
 * keys are queued, and the overlay2 chunk at the cursor.
 */
abstract class ModelCache {
	static Object lock = new Object();
	static KeyHandler inputListener;
	/** The component whose keys are queued; KeyHandler ignores keys while it is null. */
	static Component keyComponent;
	static boolean fullyPainted = false;
	static SessionState cellData;
	/** Name of the region header file in the map group. */
	static ByteText indexId = StringCodec.encodeString(255, "header");
	static ByteText label = StringCodec.encodeString(255, "???");

	abstract void reset(int dummy);

	abstract int computeFrameSteps(int frameNormal, int steps, int maxCap);

	/**
	 * Turns the sprites that ArchiveLoader.parseArchive left in the statics into scaled sprites,
	 * each placed by its offsets inside the maxWidth by offset frame.
	 */
	static final ScaledSprite[] getModels(byte check) {
		try {
			ScaledSprite[] sprites = new ScaledSprite[MouseHandler.spriteCount];
			for (int index = 0; index < sprites.length; index++) {
				ScaledSprite sprite = sprites[index] = new ScaledSprite();
				sprite.targetWidth = CanvasBase.maxWidth;
				sprite.targetHeight = StringCodec.offset;
				sprite.offsetX = ComponentView.spriteOffsetsX[index];
				sprite.offsetY = KeyInput.spriteOffsetsY[index];
				sprite.sourceWidth = IntHashMap.spriteWidths[index];
				sprite.sourceHeight = ResourceArchive.spriteHeights[index];
				sprite.indices = CanvasBase.spritePixels[index];
				sprite.palette = ComponentView.palette;
			}
			GameApplet.clearStatics(6607);
			return sprites;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "ModelCache.getModels(" + check + ')');
		}
	}
}
