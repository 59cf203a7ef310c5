/*
 * Builds containers and an archive index with MapArchiveWriter and checks that
 * CanvasBase.decompress and CacheArchive.decodeIndex read them back. A damaged gzip container and
 * a wrong protocol byte must each raise ThrowableWrapper with the message in its cause.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

/** Containers through CanvasBase.decompress, and the archive index through CacheArchive.decodeIndex. */
class ContainerTest {
	static final byte[] TEXT = "a map region, a map region, a map region".getBytes();

	@Test
	void eachContainerTypeUnpacks() throws IOException {
		// Container types 0, 1 and 2 must each give back TEXT unchanged.
		for (int type = 0; type < 3; type++)
			assertArrayEquals(TEXT, CanvasBase.decompress(75, MapArchiveWriter.container(type, TEXT)), "type " + type);
	}

	@Test
	void corruptGzipHeaderIsRefused() throws IOException {
		byte[] container = MapArchiveWriter.container(2, TEXT);
		container[9] = 0;
		ThrowableWrapper error = assertThrows(ThrowableWrapper.class, () -> CanvasBase.decompress(75, container));
		assertEquals("Invalid GZIP header!", error.cause.getMessage());
	}

	/** An index of protocol 6 with groups 2 and 5, the second holding files 1 and 4. */
	static byte[] index(int protocol) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(protocol);
		out.writeInt(99);
		out.writeByte(1);
		// Group count 2, then id deltas 2 and 3, which give ids 2 and 5.
		out.writeShort(2);
		out.writeShort(2);
		out.writeShort(3);
		// Group 5 gets the name mapview.cacheMode, which readGroupIndex then finds.
		out.writeInt(MapArchiveWriter.hash(GameState.worldName));
		out.writeInt(MapArchiveWriter.hash(mapview.cacheMode));
		out.writeLong(0);
		out.writeLong(0);
		// File counts 1 and 2, then file id deltas: 0 for group 2, and 1 then 3 for group 5's
		// files 1 and 4.
		out.writeShort(1);
		out.writeShort(2);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(3);
		// File names in order: locKey for group 2's file, then overlayKey and indexId for group
		// 5's files 1 and 4. locKey is therefore absent from group 5.
		out.writeInt(MapArchiveWriter.hash(GameCanvas.locKey));
		out.writeInt(MapArchiveWriter.hash(GameCanvas.overlayKey));
		out.writeInt(MapArchiveWriter.hash(ModelCache.indexId));
		return MapArchiveWriter.container(2, bytes.toByteArray());
	}

	@Test
	void indexNamesGroupsAndFiles() throws IOException {
		CacheArchive archive = new CacheArchive(false, false) {
		};
		archive.decodeIndex(index(6), -1);
		assertArrayEquals(new int[] { 2, 5 }, archive.groupIds);
		// 6 is one past the highest group id, 5.
		assertEquals(6, archive.packedGroups.length);
		assertEquals(5, archive.readGroupIndex(mapview.cacheMode, -3908));
		assertEquals(4, archive.lookupFileId(26814, 5, ModelCache.indexId));
		assertEquals(-1, archive.lookupFileId(26814, 5, GameCanvas.locKey));
	}

	@Test
	void wrongIndexProtocolIsRefused() {
		CacheArchive archive = new CacheArchive(false, false) {
		};
		ThrowableWrapper error = assertThrows(ThrowableWrapper.class, () -> archive.decodeIndex(index(7), -1));
		assertEquals("Incorrect JS5 protocol number: 7", error.cause.getMessage());
	}
}
