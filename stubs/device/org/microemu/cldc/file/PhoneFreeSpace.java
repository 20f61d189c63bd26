package org.microemu.cldc.file;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Stands in for the phone's JSR-75 FileConnection.availableSize(): on the phone it is the free
 * space of the file system the file or folder is on, also for a file not made yet, which the
 * browser's DownloadManager checks before it creates a download's file. MicroEmulator's own file
 * connection answers java.io.File.getFreeSpace() of the path, which is 0 while the path does not
 * exist, so every fresh download stopped at "no space" in the emulator.
 *
 * run.sh registers it with the emulator (--impl org.microemu.cldc.file.PhoneFreeSpace): it wraps
 * the emulator's "file" connections and answers a 0 from availableSize() with the free space of
 * the nearest folder above that exists. Everything else goes to the emulator's connection.
 */
public class PhoneFreeSpace extends ConnectorAdapter implements ImplementationInitialization {
    private ConnectorDelegate files;

    public void registerImplementation(Map parameters) {
        files = ImplFactory.getCGFImplementation("file:///");
        ImplFactory.registerGCF("file", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(final String name, int mode, boolean timeouts) throws IOException {
        final Connection c = files.open(name, mode, timeouts);
        if (!(c instanceof FileConnection)) {
            return c;
        }
        return (Connection) Proxy.newProxyInstance(PhoneFreeSpace.class.getClassLoader(), new Class[] {FileConnection.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        Object result;
                        try {
                            result = m.invoke(c, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                        int slash = name.lastIndexOf('/', name.length() - 2);
                        if (m.getName().equals("availableSize") && ((Long) result).longValue() == 0L && slash > "file:///".length()) {
                            FileConnection folder = (FileConnection) open(name.substring(0, slash + 1), 1, false);
                            try {
                                return new Long(folder.availableSize());
                            } finally {
                                folder.close();
                            }
                        }
                        return result;
                    }
                });
    }
}
