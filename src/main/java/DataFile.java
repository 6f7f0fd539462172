import java.io.IOException;
import java.io.InputStream;

/**
 * Layout: a two-byte big-endian count, then that many two-byte sizes, then the entries back to
 * back. A count of 3 with sizes 10, 20 and 5 gives offsets 8, 18 and 38.
 */
public final class DataFile {

	private String path;
	private int count;
	private int[] offsets;
	private short[] sizes;
	private int index;
	private int position;
	private int dataStart;
	private InputStream stream;
	private boolean open;
	public byte[] current;
	public boolean loaded;

	public DataFile(String path) {
		this.path = path;
	}

	// Open a stream on the file and parse the index
	private void openStream() {
		try {
			// Any failure, including a missing resource, leaves open and loaded false; loadLocale
			// checks loaded.
			stream = getClass().getResourceAsStream(path);
			// Read chunk count
			count = (stream.read() << 8) + stream.read();
			offsets = new int[count];
			sizes = new short[count];
			// Calculate data start position: (count + 1) * 2
			int offset = (count + 1) * 2;
			dataStart = offset;

			// Read sizes of each chunk
			for (int i = 0; i < count; i++) {
				offsets[i] = offset;
				// Sizes are shorts, so an entry holds at most 32767 bytes.
				sizes[i] = (short) ((stream.read() << 8) + stream.read());
				offset += sizes[i];
			}
			// Set read position to where data starts
			position = dataStart;
			index = 0;
			open = true;
			loaded = true;
		} catch (Exception ex) {
			// Stream not found or wrong format
		}
	}

	/**
	 * Close the stream and release the buffers.
	 */
	public final void close() {
		// Does nothing if the file was never opened; loaded keeps its value.
		if (!open) return;
		try {
			stream.close();
			stream = null;
			current = null;
			offsets = null;
			sizes = null;
			open = false;
		} catch (IOException ex) {
			// Failed to close stream
		}
	}

	// Read the next chunk, exactly size bytes in a loop
	public final byte[] readNext() {
		if (!open) openStream();
		try {
			// Only IOException is caught, so reading past the last entry throws
			// ArrayIndexOutOfBoundsException.
			int size = sizes[index];
			current = null;
			current = new byte[size];

			// Read exactly 'size' bytes (loop until all bytes read)
			int totalRead = 0;
			// read may return fewer bytes than asked for.
			while (totalRead < size) {
				totalRead += stream.read(current, totalRead, size - totalRead);
			}
			position += size;
			index++;
		} catch (IOException ex) {
			return null;
		}
		return current;
	}

	/**
	 * Read a specific entry by index. Uses seekEntry to position before reading to ensure correct entry.
	 */
	public final byte[] readEntry(int index) {
		if (!open) openStream();
		seekEntry(index);
		return readNext();
	}

	/**
	 * Navigate stream to a specific entry by index.
	 * Counted skip forward or close+reopen backward.
	 */
	public final void seekEntry(int index) {
		if (!open) openStream();
		try {
			// The stream cannot rewind, so going back reopens it from the start; the same index
			// does nothing.
			if (index > this.index) {
				// Skip forward to target entry
				skipBytes(offsets[index] - position);
				this.index = index;
			} else if (index < this.index) {
				// Close and reopen, seek to target
				stream.close();
				stream = getClass().getResourceAsStream(path);
				int target = offsets[index];
				// position restarts at 0 so that skipBytes leaves it at the entry's offset.
				position = 0;
				skipBytes(target);
				this.index = index;
			}
		} catch (IOException ex) {
			// Seek failed
		}
	}

	/**
	 * Skip the next entry; returns false if no entry is left.
	 */
	public final boolean hasNext() {
		if (!open) openStream();
		try {
			if (index >= count) return false;
			skipBytes(sizes[index]);
			index++;
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Length of the currently loaded data buffer.
	 */
	public final int currentLength() {
		if (!open) openStream();
		if (current == null) return 0;
		return current.length;
	}

	/**
	 * Read an unsigned short at the given offset in the current buffer.
	 */
	public final int readUnsignedShortAt(int offset) {
		return ((current[offset] & 0xff) << 8) + (current[offset + 1] & 0xff);
	}

	// Skip exactly n bytes
	private final void skipBytes(int n) throws IOException {
		// skip may skip fewer bytes than asked, so it repeats until n bytes are skipped.
		long skipped = stream.skip(n);
		while (skipped < n) {
			skipped += stream.skip(n - skipped);
		}
		position += n;
	}
}
