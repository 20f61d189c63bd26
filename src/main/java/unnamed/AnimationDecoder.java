package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Decodes an MNG animation into its frames. Each PNG embedded in the stream (IHDR up to IEND) is
 * one frame; its delay comes from the MHDR tick rate and the interframe delay of the last FRAM
 * chunk before it. Other chunks (loops, clipping, JNG frames) are skipped.
 */
public final class AnimationDecoder {
	/**
	 * An embedded PNG starts at its IHDR chunk, so this signature is put in front to give
	 * Image.createImage a complete PNG stream.
	 */
	private static final byte[] PNG_SIGNATURE = { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 };
	private static final int MNG_SIGNATURE_LENGTH = 8;

	private byte[] data;
	public Vector frames = new Vector();
	public int frameCount;

	public AnimationDecoder(byte[] data) {
		this.data = data;
	}

	private int readInt(int pos) {
		return (this.data[pos] & 0xFF) << 24 | (this.data[pos + 1] & 0xFF) << 16 | (this.data[pos + 2] & 0xFF) << 8 | this.data[pos + 3] & 0xFF;
	}

	/**
	 * Fills frames and frameCount. Data that is not MNG, or a chunk that runs past the end, throws
	 * IllegalArgumentException.
	 */
	public final void decode() {
		byte[] mng = this.data;
		// Only the first four of the eight signature bytes are checked; the other four are
		// skipped.
		if (mng == null || mng.length < MNG_SIGNATURE_LENGTH || mng[0] != (byte)0x8A || mng[1] != 'M' || mng[2] != 'N' || mng[3] != 'G') {
			throw new IllegalArgumentException("not MNG");
		}
		this.frames.removeAllElements();
		int ticksPerSecond = 0;
		// One tick until a FRAM chunk sets a delay; the last delay set carries over to later
		// frames.
		int delayTicks = 1;
		int pngStart = -1;
		int pos = MNG_SIGNATURE_LENGTH;
		// Each chunk is a 4-byte length, a 4-byte type, the body and a 4-byte CRC, so 12 bytes
		// beyond the body.
		while (pos + 12 <= mng.length) {
			int length = this.readInt(pos);
			// A length with the top bit set reads as negative and is refused here rather than
			// moving pos backwards.
			if (length < 0 || pos + 12 + length > mng.length) {
				throw new IllegalArgumentException("truncated MNG chunk");
			}
			String type = new String(mng, pos + 4, 4);
			int body = pos + 8;
			if (type.equals("MHDR") && length >= 12) {
				// The tick rate is the third int of the MHDR body.
				ticksPerSecond = this.readInt(body + 8);
			} else if (type.equals("FRAM") && length > 1) {
				// framing mode, then an optional zero-ended name, then four change flags; a nonzero
				// first flag is followed by the new interframe delay in ticks
				int p = body + 1;
				int end = body + length;
				while (p < end && mng[p] != 0) {
					++p;
				}
				++p;
				// p + 4 covers the four change flags; p + 8 covers the delay int that follows
				// them.
				if (p + 4 <= end && mng[p] != 0 && p + 8 <= end) {
					delayTicks = this.readInt(p + 4);
				}
			} else if (type.equals("IHDR")) {
				pngStart = pos;
			} else if (type.equals("IEND") && pngStart != -1) {
				int pngEnd = pos + 12 + length;
				byte[] png = new byte[PNG_SIGNATURE.length + pngEnd - pngStart];
				System.arraycopy(PNG_SIGNATURE, 0, png, 0, PNG_SIGNATURE.length);
				System.arraycopy(mng, pngStart, png, PNG_SIGNATURE.length, pngEnd - pngStart);
				Image image = Image.createImage(png, 0, png.length);
				// a tick rate of 0 means no timing; such frames get no delay of their own
				int delay = ticksPerSecond > 0 ? (int)(1000L * delayTicks / ticksPerSecond) : 0;
				this.frames.addElement(new AnimationFrame(image, delay));
				// Reset, so an IEND without its own IHDR adds no frame.
				pngStart = -1;
			} else if (type.equals("MEND")) {
				break;
			}
			pos += 12 + length;
		}
		// Only valid after decode(); getImages() sizes its array by it.
		this.frameCount = this.frames.size();
		if (this.frameCount == 0) {
			throw new IllegalArgumentException("MNG without frames");
		}
	}

	public final void parse() {
		this.decode();
	}

	public final AnimationFrame getFrame(int index) {
		return (AnimationFrame)this.frames.elementAt(index);
	}

	public final Image[] getImages() {
		Image[] images = new Image[this.frameCount];
		for (int i = 0; i < this.frameCount; ++i) {
			images[i] = this.getFrame(i).image;
		}
		return images;
	}
}
