/*
 * Wraps a RandomAccessFile with a byte limit and its own position counter, which seekTo, readBytes
 * and writeBytes keep in step with the file pointer. A write that would pass the limit stores one
 * byte just past it and throws EOFException instead of writing the data. finalize closes, with a
 * printed warning, a file whose reference close2 left set.
 */
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileOnDisk {
	private long position;

	public final File getFile(boolean check) {
		try {
			if (!check) {
				getFile(true);
			}
			return fileRef;
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	public final void seekTo(long pos, byte b) throws IOException {
		try {
			file.seek(pos);
			int divisor = (b - 35) / 57;
			// b must be -22 or less, or 92 or more. Otherwise the division throws after the seek,
			// leaving position at its old value.
			int check = -93 / divisor;
			position = pos;
			return;
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	public final int readBytes(int len, byte[] buf, int countFlag, int off) throws IOException {
		try {
			int read = file.read(buf, off, len);
			if (countFlag < read) {
				position += read;
			}
			return read;
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	public final long getLength(byte b) throws IOException {
		try {
			if (b < 97) {
				return 21L;
			}
			return file.length();
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	public final void close2(byte b) throws IOException {
		try {
			file.close();
			if (b <= 21) {
				return;
			}
			file = null;
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	public final void writeBytes(byte[] buf, int len, byte flag, int off) throws IOException {
		try {
			// With limit 100, position 90 and len 20, the sum 110 passes the limit, so nothing
			// from buf is written and position stays 90.
			if (limit < position + len) {
				// past the size limit: write one byte after the limit, then report end of file
				file.seek(limit + 1);
				file.write(1);
				throw new EOFException();
			}
			file.write(buf, off, len);
			position += len;
			// flag must be -48 or above, or -122 or below. Otherwise this division throws after
			// the bytes are written and counted.
			int check = 73 / ((-85 - flag) / 37);
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	protected final void finalize() throws Throwable {
		try {
			if (null != file) {
				System.out.println(new StringBuffer().append("Warning! fileondisk ").append(fileRef)
						.append(" not closed correctly using close(). Auto-closing instead. ")
						.toString());
				close2((byte) 26);
			}
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	private RandomAccessFile file;

	private File fileRef;

	private long limit;

	FileOnDisk(File diskFile, String mode, long maxLen) throws IOException {
		try {
			// -1 means no limit. A file already as long as the limit is deleted, so writing starts
			// from an empty file.
			if (-1L == maxLen) {
				maxLen = Long.MAX_VALUE;
			}
			if (maxLen <= diskFile.length()) {
				diskFile.delete();
			}
			file = new RandomAccessFile(diskFile, mode);
			this.fileRef = diskFile;
			this.limit = maxLen;
			position = 0L;
			// In a writable mode the first byte, if any, is written back unchanged, so the
			// constructor performs one write before returning.
			int read = file.read();
			if (-1 != read && !mode.equals("r")) {
				file.seek(0L);
				file.write(read);
			}
			file.seek(0L);
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}
}
