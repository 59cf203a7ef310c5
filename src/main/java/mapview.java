/*
 * Runs the world-map applet. init checks the host and starts it, and addListeners wires the
 * keyboard and mouse to the canvas. Until the map is loaded, each tick call does one step of load
 * and drawFrame shows a progress bar; after that, tick turns typed keys, held keys and mouse drags
 * into changes of viewX, viewY and zoom, and placeView turns those into the tile range that
 * drawFrame hands to the renderer. clickKey and drawKey share keyOpen, keyPage and highlightId,
 * and flashTick runs from a key pick down to 0 while the renderer receives it. removeListeners and
 * releaseAll undo the setup.
 */
import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * The world-map applet. It loads the map archive from its code base with a progress bar, then
 * draws the map region, which moves with the arrow keys and the mouse, zooms with + and -, and
 * has a key whose entries flash their map-function icons.
 */
public final class mapview extends GameApplet {
	static boolean abortLoops = false;
	static boolean controlFlag = false;
	/**
	 * While this is set, KeyHandler.keyReleased turns each mapped key into -1, so no release
	 * reaches the queue.
	 */
	static boolean debugFlag = false;
	static boolean flowFlag = false;
	static boolean singlePass = false;
	static boolean toggleFlag = false;
	static boolean forceRightClick = false;
	/** CRC-32 table (polynomial 0xEDB88320) for GzipDecoder.computeCrc. */
	static int[] crcTable = new int[256];
	/** Name of the map group in the archive. */
	static ByteText cacheMode = StringCodec.encodeString(255, "main");
	static ByteText mapLabel = StringCodec.encodeString(255, "???");
	static ByteText areaLabel = StringCodec.encodeString(255, "???");
	static ByteText placeLabel = StringCodec.encodeString(255, "???");
	/** The map archive's file under the code base. */
	static final String ARCHIVE_NAME = "worldmap.dat";
	/**
	 * tick doubles or halves zoom from its start of 4 and clamps it to these bounds, so it only
	 * takes the values 2, 4, 8 and 16.
	 */
	static final double NEAREST_ZOOM = 16.0;
	static final double FARTHEST_ZOOM = 2.0;
	static final int KEY_ROWS = 12;

	static {
		// Builds the reflected CRC-32 table: each index is shifted right eight times, and the
		// polynomial is xored in whenever the bit shifted out is 1. For index 128, seven shifts
		// drop zero bits and leave 1; the eighth shifts that 1 out, which gives 0 xor 0xEDB88320.
		for (int index = 0; index < 256; index++) {
			int crc = index;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xedb88320 : crc >>> 1;
			crcTable[index] = crc;
		}
	}

	/**
	 * Null until the first load call; load then waits while its flags are 0, fails on 2, and
	 * otherwise reads a DataInputStream from value and the length from size.
	 */
	private Node request;
	private byte[] archiveData;
	/**
	 * Count of archive bytes read so far, from which percent is derived; for example, 16384 of
	 * 65536 gives 25.
	 */
	private int received = 0;
	/**
	 * Set once every byte is read, so drawFrame shows the loading text for the frame before the
	 * archive is unpacked.
	 */
	private boolean unpacking = false;
	/** Becomes true once the map is loaded, and the map is drawn from then on. */
	volatile boolean loaded = false;
	int percent = 0;
	private BitmapFont font;
	private ByteText[] keyNames;
	/** The view's centre in region tiles (rows flipped), and its scale in pixels per tile. */
	double viewX;
	double viewY;
	double zoom = 4.0;
	/**
	 * The tile range placeView derives from the view, with each end equal to start plus the number
	 * of tiles that fit.
	 */
	int startX;
	int startY;
	int endX;
	int endY;
	boolean keyOpen = false;
	int keyPage = 0;
	int highlightId = -1;
	/**
	 * Set to 250 when an entry is picked and counted down by one each tick; the renderer receives
	 * it along with highlightId.
	 */
	int flashTick = 0;
	private boolean dragging = false;
	private int dragX;
	private int dragY;

	/**
	 * The sprites that ArchiveLoader.parseArchive left in the statics, with the palette applied.
	 */
	static final PixelSprite[] getSprites(byte check) {
		try {
			PixelSprite[] sprites = new PixelSprite[MouseHandler.spriteCount];
			for (int index = 0; index < sprites.length; index++) {
				PixelSprite sprite = sprites[index] = new PixelSprite(IntHashMap.spriteWidths[index], ResourceArchive.spriteHeights[index]);
				sprite.offsetX = ComponentView.spriteOffsetsX[index];
				sprite.offsetY = KeyInput.spriteOffsetsY[index];
				byte[] indices = CanvasBase.spritePixels[index];
				for (int pixel = 0; pixel < indices.length; pixel++)
					sprite.pixels2[pixel] = ComponentView.palette[indices[pixel] & 0xff];
			}
			GameApplet.clearStatics(6607);
			return sprites;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "mapview.getSprites(" + check + ')');
		}
	}

	/**
	 * The shaded ground colour at the cursor, 0 where its chunk has none.
	 */
	static final int backgroundColor(byte check) {
		if (MouseHandler.shadedColors == null)
			return 0;
		return MouseHandler.shadedColors[ArchiveLoader.chunkOffset];
	}

	public final void init() {
		try {
			setLayout(null);
			// A refused host returns before startGame, so nothing is loaded; HostErrorTest checks
			// this.
			if (!checkHost(-14540))
				return;
			startGame(getSize().width, Thread.NORM_PRIORITY, getSize().height, 0, 0);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "mapview.init()");
		}
	}

	final void addListeners(byte check) {
		try {
			MouseHandler.registerListeners(NodeTable.canvas, 2);
			// Because the KeyHandler is also the lock, code that synchronizes on ModelCache.lock
			// excludes its synchronized key and focus methods, which lock that same instance.
			ModelCache.lock = ModelCache.inputListener = new KeyHandler();
			ArchiveLoader.attachKeys(NodeTable.canvas, 100);
			// KeyHandler ignores every key while keyComponent is null, so setting it here is what
			// turns the key queues on.
			ModelCache.keyComponent = NodeTable.canvas;
			ByteStore.initLookupTable(100);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "mapview.addListeners(" + check + ')');
		}
	}

	final void tick(int check) {
		try {
			if (!loaded) {
				load();
				return;
			}
			OffscreenImage.snapshotMouse(100);
			ResourceArchive.updateKeyStates(-5);
			// Each queued key is read in turn; '+' or '=' doubles the zoom and '-' halves it, so
			// from 16 a further '+' leaves 16.
			while (CacheArchive.advanceQueue(-30)) {
				if (BlockDecoder.typedChar == '+' || BlockDecoder.typedChar == '=')
					zoom = Math.min(NEAREST_ZOOM, zoom * 2.0);
				if (BlockDecoder.typedChar == '-')
					zoom = Math.max(FARTHEST_ZOOM, zoom / 2.0);
			}
			// Dividing by zoom keeps the move at 8 pixels a tick at every scale: at zoom 4 a held
			// key moves the centre 2 tiles. Keys 96 and 97 lower and raise viewX; keys 98 and 99
			// do the same to viewY.
			double step = 8.0 / zoom;
			if (ArchiveLoader.keysHeld[96])
				viewX -= step;
			if (ArchiveLoader.keysHeld[97])
				viewX += step;
			if (ArchiveLoader.keysHeld[98])
				viewY -= step;
			if (ArchiveLoader.keysHeld[99])
				viewY += step;
			// A button-1 press that the key panel does not take starts a drag at the press point.
			if (GameClock.clickButton == 1 && !clickKey(StringCodec.clickX, ComponentView.clickY)) {
				dragging = true;
				dragX = StringCodec.clickX;
				dragY = ComponentView.clickY;
			}
			if (ResourceArchive.mouseButton == 0)
				dragging = false;
			// Pixel moves become tile moves; at zoom 4, a pointer moved 40 pixels right lowers
			// viewX by 10, so the map follows the pointer. The drag point then resets, so the next
			// tick counts only new movement. A negative mouseX skips the update.
			if (dragging && MapLabels.mouseX >= 0) {
				viewX -= (MapLabels.mouseX - dragX) / zoom;
				viewY -= (GameCanvas.mouseY - dragY) / zoom;
				dragX = MapLabels.mouseX;
				dragY = GameCanvas.mouseY;
			}
			if (flashTick > 0)
				flashTick--;
			// Runs after every change, so the centre is clamped before drawFrame reads the range.
			placeView();
		} catch (IOException ioexception) {
			throw BlockDecoder.wrapError(ioexception, "mapview.tick(" + check + ')');
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "mapview.tick(" + check + ')');
		}
	}

	/**
	 * Fetches the archive a piece a tick, then opens it and reads the font, the sprites and the
	 * map region out of it.
	 */
	private final void load() throws IOException {
		// The first call only opens the request; each later call does at most one of the steps
		// below.
		if (request == null) {
			request = ThrowableWrapper.eventSource.openUrl(0, new URL(getCodeBase(), ARCHIVE_NAME));
			return;
		}
		if (request.flags == 0)
			return;
		if (request.flags == 2)
			throw new IOException(ARCHIVE_NAME + " could not be opened");
		DataInputStream stream = (DataInputStream) request.value;
		// Sized once from request.size, the length the request reports.
		if (archiveData == null)
			archiveData = new byte[request.size];
		if (received < archiveData.length) {
			// At most 8192 bytes are read per tick, so a 20000-byte archive needs at least three
			// read ticks. A negative count means the stream ended before the reported length.
			int read = stream.read(archiveData, received, Math.min(8192, archiveData.length - received));
			if (read < 0)
				throw new IOException(ARCHIVE_NAME + " ended after " + received + " bytes");
			received += read;
			percent = received * 100 / archiveData.length;
			return;
		}
		if (!unpacking) {
			// One frame shows the map loading text before the archive is unpacked.
			stream.close();
			unpacking = true;
			return;
		}
		ResourceArchive archive = new ResourceArchive(archiveData, false, false);
		// The field drops its reference to the raw bytes once the archive has been built from
		// them.
		archiveData = null;
		int spriteGroup = archive.readGroupIndex(TileRenderer.spriteGroup, -3908);
		font = KeyInput.loadFont(archive.lookupFileId(26814, spriteGroup, GameCanvas.b12Key), spriteGroup, archive, -2070);
		ThrowableWrapper.mapScenes = BlockDecoder.buildSpriteList(OffscreenImage.mapSceneKey, TileRenderer.spriteGroup, 18002, archive);
		SessionState.functionIcons = ArchiveLoader.lookupEntries(0, GameClock.mapFunctionLabel, archive, TileRenderer.spriteGroup);
		ThrowableWrapper.renderer = new TileRenderer();
		ThrowableWrapper.renderer.loadRegion(archive, 64);
		keyNames = BlockDecoder.buildTable(true);
		// The view starts at the anchor tile and is clamped before loaded turns true, so the first
		// map frame already has a valid range.
		viewX = CanvasBase.anchorTileX;
		viewY = TileRenderer.anchorTileY;
		placeView();
		// Set last, and volatile, so a thread that sees true also sees the font, renderer and view
		// set above; the tests poll it.
		loaded = true;
	}

	/**
	 * Turns the view's centre and scale into the tile range drawn, kept over the region.
	 */
	private final void placeView() {
		// The number of tiles that fit at this zoom, capped by the region: an 800-pixel canvas at
		// zoom 4 fits 200, so a 128-wide region gives 128. viewX is then clamped to 64, startX to
		// 0 and endX to 128.
		int across = Math.min(MouseHandler.regionWidth, (int) (FrameTimer.canvasWidth / zoom));
		int down = Math.min(TileRenderer.regionHeight, (int) (Codec.canvasHeight / zoom));
		// Keeping half the span on each side of the centre stops the range from leaving the
		// region. With an odd span such as 47, the centre can stop on a half tile and the cast
		// truncates startX.
		viewX = Math.max(across / 2.0, Math.min(MouseHandler.regionWidth - across / 2.0, viewX));
		viewY = Math.max(down / 2.0, Math.min(TileRenderer.regionHeight - down / 2.0, viewY));
		startX = (int) (viewX - across / 2.0);
		startY = (int) (viewY - down / 2.0);
		endX = startX + across;
		endY = startY + down;
	}

	/**
	 * A press on the key's button or panel: opens or closes the key, turns its pages, or picks the
	 * entry whose icons flash. Returns false for a press anywhere else.
	 */
	private final boolean clickKey(int x, int y) {
		// The same rectangle drawKey uses for the toggle button.
		if (inside(x, y, 5, 5, 110, 22)) {
			keyOpen = !keyOpen;
			return true;
		}
		// With the panel closed, or for a press outside it, false lets tick start a drag.
		if (!keyOpen || !inside(x, y, 5, 32, 230, 20 * KEY_ROWS + 34))
			return false;
		// Rounds up: 30 entries give (30 + 11) / 12 = 3 pages.
		int pages = (keyEntries() + KEY_ROWS - 1) / KEY_ROWS;
		// The page buttons sit below the twelve 20-pixel rows, at the same places drawKey draws
		// them, and keyPage stays inside the page range.
		if (inside(x, y, 10, 36 + 20 * KEY_ROWS, 100, 24))
			keyPage = Math.max(0, keyPage - 1);
		else if (inside(x, y, 130, 36 + 20 * KEY_ROWS, 100, 24))
			keyPage = Math.min(pages - 1, keyPage + 1);
		else if (y >= 36 && y < 36 + 20 * KEY_ROWS && keyPage * KEY_ROWS + (y - 36) / 20 < keyEntries()) {
			// Rows are 20 pixels high from y 36; on page 1, y 100 gives row 3 and entry 15.
			highlightId = keyPage * KEY_ROWS + (y - 36) / 20;
			flashTick = 250;
		}
		// Any press inside the open panel is taken, even one between the buttons, so it never
		// starts a drag.
		return true;
	}

	private static final boolean inside(int x, int y, int left, int top, int width, int height) {
		// Right and bottom edges are excluded: left 5 with width 110 covers x 5 to 114.
		return x >= left && y >= top && x < left + width && y < top + height;
	}

	/**
	 * The key lists each name of BlockDecoder.buildTable that has an icon.
	 */
	private final int keyEntries() {
		// Taking the smaller length keeps every id that drawKey and clickKey use inside both
		// arrays.
		return Math.min(keyNames.length, SessionState.functionIcons.length);
	}

	final void drawFrame(int check) {
		try {
			if (!loaded) {
				// The label switches to the map loading text once the download is done and
				// unpacking is pending.
				TileRenderer.drawProgressBar(-32670, percent, unpacking ? IntHashMap.mapLoadingLabel : GzipDecoder.cacheName, null);
				return;
			}
			int width = FrameTimer.canvasWidth;
			int height = Codec.canvasHeight;
			TileRenderer renderer = ThrowableWrapper.renderer;
			// Layers are drawn into the offscreen image in order, each over the last, and the key
			// goes last so it sits above the map; the finished image is then copied to the canvas
			// in one paint.
			SessionState.offscreen.refresh(true);
			renderer.drawTileGrid(startY, startX, width, height, 100, endX, 0, endY, 0);
			renderer.drawGradientRows((byte) -20, endY, startY, height, width, 0, 0, endX, startX, zoom);
			renderer.drawOutlinedTiles(endX, height, endY, width, startX, 100, startY, 0, 0);
			renderer.collectAndDrawTiles((byte) 100, width, flashTick, endY, highlightId, height, startY, 0, 0, startX, endX);
			drawKey();
			Graphics graphics = NodeTable.canvas.getGraphics();
			SessionState.offscreen.paintImage(255, 0, graphics, 0);
			// The Graphics from getGraphics is released once the image is drawn.
			graphics.dispose();
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "mapview.drawFrame(" + check + ')');
		}
	}

	private final void drawButton(int x, int y, int width, int height, ByteText text) {
		// Translucent black at alpha 160 under a white outline, with the text centred at 4 pixels
		// above the bottom edge.
		Rasterizer.fillRectAlpha(x, y, width, height, 0, 160);
		Rasterizer.drawRectOutline(x, y, width, height, 0xffffff);
		font.drawCentered(text, x + width / 2, y + height - 4, 0xffffff);
	}

	private final void drawKey() {
		drawButton(5, 5, 110, 22, MapLabels.legendLabel);
		if (!keyOpen)
			return;
		// Same rectangle that clickKey tests, 230 by 274 pixels.
		Rasterizer.fillRectAlpha(5, 32, 230, 20 * KEY_ROWS + 34, 0, 160);
		Rasterizer.drawRectOutline(5, 32, 230, 20 * KEY_ROWS + 34, 0xffffff);
		// Stops at twelve rows or at the last entry, so the last page can be short. The icon's top
		// is at 38 and the text baseline at 52 in each 20-pixel row, matching clickKey's row
		// maths.
		for (int row = 0; row < KEY_ROWS && keyPage * KEY_ROWS + row < keyEntries(); row++) {
			int id = keyPage * KEY_ROWS + row;
			// An entry with no icon still shows its name, and the picked entry is drawn in yellow.
			if (SessionState.functionIcons[id] != null)
				SessionState.functionIcons[id].drawClippedTransparent(12, 38 + 20 * row);
			font.drawText(keyNames[id], 34, 52 + 20 * row, id == highlightId ? 0xffff00 : 0xffffff);
		}
		drawButton(10, 36 + 20 * KEY_ROWS, 100, 24, OffscreenImage.keyU);
		drawButton(130, 36 + 20 * KEY_ROWS, 100, 24, GameClock.nextPageLabel);
	}

	/**
	 * Takes the input listeners off the canvas.
	 */
	final void removeListeners(int check) {
		try {
			if (NodeTable.canvas != null) {
				OffscreenImage.detachListeners(NodeTable.canvas, true);
				// The mouse handler is removed in its three roles: mouse, motion and focus
				// listener.
				NodeTable.canvas.removeMouseListener(ThrowableWrapper.mouseHandler);
				NodeTable.canvas.removeMouseMotionListener(ThrowableWrapper.mouseHandler);
				NodeTable.canvas.removeFocusListener(ThrowableWrapper.mouseHandler);
			}
			OffscreenImage.clearListeners(1);
			GameCanvas.clearCanvasRef(-137);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "mapview.removeListeners(" + check + ')');
		}
	}

	/**
	 * Releases the statics through each class's own clear and reset method.
	 */
	final void releaseAll(boolean flag) {
		try {
			ArchiveLoader.resetStatics((byte) -80);
			BitmapFont.resetTags();
			BlockDecoder.resetStatics((byte) 92);
			ByteText.releaseStatics((byte) 0);
			CacheArchive.release(88);
			ByteStore.resetFields((byte) -80);
			FrameTimer.clearCaches(70);
			GameApplet.clearStatics(0);
			GameApplet.clearApplet(1);
			GameCanvas.clearStatics((byte) -87);
			GameClock.reset((byte) 60);
			GameState.clearAll(2084145510);
			GlyphFont.release();
			GzipDecoder.releaseCaches((byte) -57);
			IntHashMap.resetLabels(false);
			KeyInput.clearKeyState((byte) -65);
			// With true, KeyHandler.clearStatics nulls its fields without calling readIconId.
			KeyHandler.clearStatics(true);
			MapLabels.clearLabels(false);
			MouseHandler.releaseResources(-25267);
			NodeTable.reset(7594);
			OffscreenImage.resetStatics(false);
			Rasterizer.releasePixels();
			ResourceArchive.clearStatics(0);
			SessionState.clearState((byte) 70);
			StringCodec.clearRefs(false);
			ThrowableWrapper.resetState(-9420);
			TileRenderer.resetSprites(true);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "mapview.releaseAll(" + flag + ')');
		}
	}
}
