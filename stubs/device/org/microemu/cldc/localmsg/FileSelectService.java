package org.microemu.cldc.localmsg;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

/**
 * Part of the stand-in for the phone's local message protocol: the "nokia.file-select" server, the
 * phone's own file picker. It answers the "Common"/"ProtocolVersion" handshake and "Select": a
 * list of the emulator's JSR-75 roots and folders is shown over the MIDlet; choosing a file
 * replies "Complete" with its path (its URL without "file:///"), Cancel replies "Cancelled".
 * The screen shown before comes back either way.
 */
final class FileSelectService implements CommandListener {
	private final LocalMessageConnection connection;
	private final Display display;
	private final Command cancel = new Command("Cancel", Command.BACK, 1);
	private long transId;
	private String folder; // the URL listed, null for the roots
	private Displayable previous;

	FileSelectService(LocalMessageConnection connection, MIDlet midlet) {
		this.connection = connection;
		this.display = Display.getDisplay(midlet);
	}

	void handle(byte[] data) throws IOException {
		DataDecoder decoder = new DataDecoder("Conv-BEB", data, 0, data.length);
		decoder.getStart(14);
		String name = decoder.getString(13);
		if ("Common".equals(name)) {
			this.connection.deliver(ImageProcessingService.protocolVersion());
		} else if ("Select".equals(name)) {
			this.transId = decoder.getInteger(5);
			this.previous = this.display.getCurrent();
			this.show(null);
		} else {
			throw new IOException("Unknown request " + name);
		}
	}

	private void show(String url) {
		Vector names = new Vector();
		try {
			Enumeration e;
			if (url == null) {
				e = FileSystemRegistry.listRoots();
			} else {
				FileConnection dir = (FileConnection)Connector.open(url, Connector.READ);
				e = dir.list();
				dir.close();
				names.addElement("..");
			}
			while (e.hasMoreElements()) {
				names.addElement(e.nextElement());
			}
		} catch (IOException ex) {
			// an unreadable folder shows empty
		}
		List list = new List(url == null ? "Select file" : url.substring("file:///".length()), List.IMPLICIT);
		for (int i = 0; i < names.size(); i++) {
			list.append((String)names.elementAt(i), null);
		}
		list.addCommand(this.cancel);
		list.setCommandListener(this);
		this.folder = url;
		this.display.setCurrent(list);
	}

	public void commandAction(Command command, Displayable displayable) {
		List list = (List)displayable;
		if (command == this.cancel) {
			this.reply("Cancelled", null);
		} else if (command == List.SELECT_COMMAND && list.getSelectedIndex() >= 0) {
			String name = list.getString(list.getSelectedIndex());
			if (name.equals("..")) {
				String parent = this.folder.substring(0, this.folder.lastIndexOf('/', this.folder.length() - 2) + 1);
				this.show(parent.length() > "file:///".length() ? parent : null);
			} else if (name.endsWith("/")) {
				this.show((this.folder == null ? "file:///" : this.folder) + name);
			} else {
				this.reply("Complete", (this.folder + name).substring("file:///".length()));
			}
		}
	}

	private void reply(String status, String path) {
		this.display.setCurrent(this.previous);
		try {
			DataEncoder encoder = new DataEncoder("Conv-BEB");
			encoder.putStart(14, "event");
			encoder.put(13, "name", "Select");
			encoder.put(5, "trans_id", this.transId);
			encoder.put(10, "status", status);
			encoder.put(11, "filename", path);
			encoder.putEnd(14, "event");
			this.connection.deliver(encoder.getData());
		} catch (IOException e) {
			// the encoder writes to memory only
		}
	}
}
