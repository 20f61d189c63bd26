package org.microemu.cldc.localmsg;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

/**
 * Part of the stand-in for the phone's local message protocol: the "nokia.image-processing" server
 * that scales images for upload. It answers the "Common"/"ProtocolVersion" handshake, "Scale" (read
 * the file, scale it to fit max_hres x max_vres keeping its aspect, write it as a JPEG of the given
 * quality into an "image-processing" folder, and reply "Complete" with the new file's path, or
 * "Error" when any step fails) and "Cancel". The scaling runs on the desktop's image library, since
 * the emulator runs on one.
 */
final class ImageProcessingService {
	private final LocalMessageConnection connection;
	private final Hashtable cancelled = new Hashtable();

	ImageProcessingService(LocalMessageConnection connection) {
		this.connection = connection;
	}

	/** The answer to a service's "Common" request: the protocol version it speaks. */
	static byte[] protocolVersion() throws IOException {
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		encoder.putStart(14, "event");
		encoder.put(13, "name", "Common");
		encoder.putStart(14, "message");
		encoder.put(13, "name", "ProtocolVersion");
		encoder.put(10, "version", "1.0");
		encoder.putEnd(14, "message");
		encoder.putEnd(14, "event");
		return encoder.getData();
	}

	void handle(byte[] data) throws IOException {
		DataDecoder decoder = new DataDecoder("Conv-BEB", data, 0, data.length);
		decoder.getStart(14);
		String name = decoder.getString(13);
		if ("Common".equals(name)) {
			decoder.getStart(14);
			decoder.getString(13);
			decoder.getString(10);
			decoder.getEnd(14);
			decoder.getEnd(14);
			this.connection.deliver(protocolVersion());
		} else if ("Scale".equals(name)) {
			final long transId = decoder.getInteger(5);
			final String fileName = decoder.getString(11);
			decoder.getStart(15);
			final long maxHeight = decoder.getInteger(5);
			final long maxWidth = decoder.getInteger(5);
			decoder.getEnd(15);
			decoder.getString(10);
			final long quality = decoder.getInteger(2);
			decoder.getEnd(14);
			new Thread() {
				public void run() {
					String path = null;
					try {
						path = scale(transId, fileName, (int)maxWidth, (int)maxHeight, (int)quality);
					} catch (Throwable e) {
						path = null;
					}
					if (cancelled.remove(new Long(transId)) == null) {
						reply("Scale", transId, path != null ? "Complete" : "Error", path);
					}
				}
			}.start();
		} else if ("Cancel".equals(name)) {
			long transId = decoder.getInteger(5);
			decoder.getEnd(14);
			this.cancelled.put(new Long(transId), Boolean.TRUE);
			this.reply("Cancel", transId, "Cancelled", null);
		} else {
			throw new IOException("Unknown request " + name);
		}
	}

	private void reply(String name, long transId, String status, String path) {
		try {
			DataEncoder encoder = new DataEncoder("Conv-BEB");
			encoder.putStart(14, "event");
			encoder.put(13, "name", name);
			encoder.put(5, "trans_id", transId);
			encoder.put(10, "status", status);
			encoder.put(11, "filename", path);
			encoder.putEnd(14, "event");
			this.connection.deliver(encoder.getData());
		} catch (IOException e) {
			// the encoder writes to memory only
		}
	}

	/** A file URL for a file URL or a native path such as C:\Data\a.jpg. */
	private static String toUrl(String fileName) {
		if (fileName.startsWith("file:")) {
			return fileName;
		}
		String path = fileName.replace('\\', '/');
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return "file:///" + path;
	}

	/** Scales the file and returns the scaled file's path (its URL without "file:///"). */
	private static String scale(long transId, String fileName, int maxWidth, int maxHeight, int quality) throws IOException {
		String url = toUrl(fileName);
		byte[] bytes;
		FileConnection file = (FileConnection)Connector.open(url, Connector.READ);
		try {
			InputStream in = file.openInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0;) {
				buffer.write(chunk, 0, n);
			}
			in.close();
			bytes = buffer.toByteArray();
		} finally {
			file.close();
		}

		BufferedImage source = ImageIO.read(new ByteArrayInputStream(bytes));
		if (source == null) {
			throw new IOException("Not an image: " + url);
		}
		int width = source.getWidth();
		int height = source.getHeight();
		double factor = Math.min(1.0, Math.min((double)maxWidth / width, (double)maxHeight / height));
		int newWidth = Math.max(1, (int)Math.round(width * factor));
		int newHeight = Math.max(1, (int)Math.round(height * factor));
		BufferedImage scaled = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, newWidth, newHeight);
		g.drawImage(source, 0, 0, newWidth, newHeight, null);
		g.dispose();

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
		MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(jpeg);
		writer.setOutput(out);
		writer.write(null, new IIOImage(scaled, null, null), param);
		writer.dispose();
		out.close();

		// Into a folder of its own, which the client empties when it needs room.
		String privateDir = System.getProperty("fileconn.dir.private");
		String dir = (privateDir != null ? privateDir : url.substring(0, url.indexOf('/', 8) + 1)) ;
		if (!dir.endsWith("/")) {
			dir += "/";
		}
		dir += "image-processing/";
		FileConnection folder = (FileConnection)Connector.open(dir, Connector.READ_WRITE);
		try {
			if (!folder.exists()) {
				folder.mkdir();
			}
		} finally {
			folder.close();
		}
		String base = url.substring(url.lastIndexOf('/') + 1);
		if (base.lastIndexOf('.') > 0) {
			base = base.substring(0, base.lastIndexOf('.'));
		}
		String target = dir + transId + "_" + base + ".jpg";
		FileConnection output = (FileConnection)Connector.open(target, Connector.READ_WRITE);
		try {
			if (output.exists()) {
				output.delete();
			}
			output.create();
			OutputStream stream = output.openOutputStream();
			stream.write(jpeg.toByteArray());
			stream.close();
		} finally {
			output.close();
		}
		return target.substring("file:///".length());
	}
}
