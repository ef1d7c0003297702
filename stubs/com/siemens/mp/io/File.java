package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

/**
 * Stand-in for the Siemens phone's file system (com.siemens.mp.io.File), backed by a host folder:
 * the system property "siemens.fs" names the folder that stands for the phone's root "/"
 * (default: the current folder), so the phone's /pictures/ is that folder's pictures/.
 */
public class File {

    private final Vector files = new Vector();

    private static java.io.File host(String path) {
        String root = System.getProperty("siemens.fs");
        return new java.io.File(root == null ? "." : root, path);
    }

    public int open(String fileName) throws IOException {
        files.addElement(new RandomAccessFile(host(fileName), "r"));
        return files.size() - 1;
    }

    private RandomAccessFile get(int handle) {
        return (RandomAccessFile) files.elementAt(handle);
    }

    public int length(int handle) throws IOException {
        return (int) get(handle).length();
    }

    public int read(int handle, byte[] buf, int offset, int length) throws IOException {
        return get(handle).read(buf, offset, length);
    }

    public void close(int handle) throws IOException {
        get(handle).close();
        files.setElementAt(null, handle);
    }

    public static boolean isDirectory(String path) throws IOException {
        java.io.File f = host(path);
        if (!f.exists())
            throw new IOException(path + " not found");
        return f.isDirectory();
    }

    public static String[] list(String path) throws IOException {
        String[] names = host(path).list();
        if (names == null)
            throw new IOException(path + " is no folder");
        Arrays.sort(names);
        return names;
    }
}
