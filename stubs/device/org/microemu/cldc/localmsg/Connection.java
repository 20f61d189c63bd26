package org.microemu.cldc.localmsg;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Part of the stand-in for the phone's local message protocol: MicroEmulator's Connector opens a
 * "proto://" URL with the class org.microemu.cldc.proto.Connection, so this is what
 * Connector.open("localmsg://...") reaches. MicroEmulator loads it with its own class loader, which
 * finds it only when these stand-ins are on the emulator's class path too; without that, the open
 * fails with ConnectionNotFoundException and the client stays disconnected.
 *
 * The connection itself (LocalMessageConnection) is loaded through the running MIDlet's class
 * loader, so that it implements the same LocalMessageProtocolConnection the MIDlet casts to; it is
 * handed the MIDlet, whose display the file picker shows on.
 */
public class Connection implements ConnectionImplementation {
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		ClassLoader loader = midlet != null ? midlet.getClass().getClassLoader() : Connection.class.getClassLoader();
		try {
			Class type = Class.forName("org.microemu.cldc.localmsg.LocalMessageConnection", true, loader);
			return (javax.microedition.io.Connection)type.getConstructor(new Class[] { String.class, MIDlet.class })
					.newInstance(new Object[] { name, midlet });
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException)e.getCause();
			}
			throw new IOException(String.valueOf(e.getCause()));
		} catch (Exception e) {
			throw new ConnectionNotFoundException(name + ": " + e);
		}
	}
}
