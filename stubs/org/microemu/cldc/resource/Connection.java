/*
 * Reads the whole resource into memory on open; each openInputStream call gives a fresh stream
 * over those bytes, and close does nothing.
 */
package org.microemu.cldc.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;
import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the Siemens phone's "resource:" protocol, which MicroEmulator lacks: "resource:NAME"
 * opens the resource NAME of the running MIDlet. MicroEmulator finds it as org.microemu.cldc.resource.Connection.
 */
public class Connection implements ClosedConnection, InputConnection {

    private byte[] data;

    public javax.microedition.io.Connection open(String name) throws IOException {
        name = name.substring(name.indexOf(':') + 1);
        InputStream in = MIDletBridge.getResourceAsStream(MIDletBridge.getCurrentMIDlet().getClass(), "/" + name);
        if (in == null)
            throw new ConnectionNotFoundException("resource:" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        data = out.toByteArray();
        return this;
    }

    public InputStream openInputStream() {
        return new ByteArrayInputStream(data);
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public void close() {
    }
}
