/*
 * Feeds KeyHandler synthetic events and checks the static state the tick reads: updateKeyStates
 * copies held keys into ArchiveLoader.keysHeld, and each advanceQueue call yields one queued entry
 * through TileRenderer.typedKey and BlockDecoder.typedChar.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The key-state and typed-key rings, from KeyHandler to updateKeyStates and advanceQueue. */
class KeyRingTest {
	final Canvas canvas = new Canvas();
	final KeyHandler keys = new KeyHandler();

	@BeforeEach
	void emptyRings() {
		ModelCache.keyComponent = canvas;
		// Two ticks run before each test, so entries an earlier test left in the static rings
		// cannot reach this test's assertions.
		ResourceArchive.updateKeyStates(-5);
		ResourceArchive.updateKeyStates(-5);
	}

	KeyEvent key(int id, int code, char c) {
		return new KeyEvent(canvas, id, 0L, 0, code, c);
	}

	@Test
	void heldKeysAndTypedKeysReachTheTick() {
		keys.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
		keys.keyTyped(key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '+'));
		ResourceArchive.updateKeyStates(-5);
		assertTrue(ArchiveLoader.keysHeld[97]);
		// Entries leave in arrival order: the VK_RIGHT press as code 97 with no character, then
		// '+' with no code, then false once the queue is empty.
		assertTrue(CacheArchive.advanceQueue(-30));
		assertEquals(97, TileRenderer.typedKey);
		assertEquals(-1, BlockDecoder.typedChar);
		assertTrue(CacheArchive.advanceQueue(-30));
		assertEquals(-1, TileRenderer.typedKey);
		assertEquals('+', BlockDecoder.typedChar);
		assertFalse(CacheArchive.advanceQueue(-30));

		keys.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
		ResourceArchive.updateKeyStates(-5);
		assertFalse(ArchiveLoader.keysHeld[97]);
	}

	@Test
	void lostFocusOrFullRingDropsTheHeldKeys() {
		keys.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
		// Losing focus clears the held VK_UP (slot 98) at the next tick and empties the queue,
		// leaving head equal to tail.
		keys.focusLost(new FocusEvent(canvas, FocusEvent.FOCUS_LOST));
		ResourceArchive.updateKeyStates(-5);
		assertFalse(ArchiveLoader.keysHeld[98]);
		assertEquals(CanvasBase.queueHead, ComponentView.queueTail);

		// 128 presses with no tick between them leave queueHead at -1, and the tick after that
		// clears VK_DOWN's slot 99 although the key was never released.
		for (int press = 0; press < 128; press++)
			keys.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
		assertEquals(-1, CanvasBase.queueHead);
		ResourceArchive.updateKeyStates(-5);
		assertFalse(ArchiveLoader.keysHeld[99]);
	}

	@Test
	void unmappedKeysQueueNothing() {
		keys.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F13, KeyEvent.CHAR_UNDEFINED));
		ResourceArchive.updateKeyStates(-5);
		assertFalse(CacheArchive.advanceQueue(-30));
	}
}
