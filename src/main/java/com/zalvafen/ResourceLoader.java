package com.zalvafen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A loader for folders and files of the phone's file system.
 */
public final class ResourceLoader {

    /** The path as it was given */
    private String path;
    /** The file URL of the path */
    private String url;

    /**
     * CTOR
     * 
     * @param path A path of the file system (/a/mobile/audio/) or a file URL
     *             (file:///a/mobile/audio/x.mp3)
     */
    public ResourceLoader(final String path) {
        this.path = "" + path;
        if (this.path.startsWith("file:")) {
            url = this.path;
        } else {
            url = "file://" + this.path;
        }
    }

    /**
     * List the folder
     * 
     * @return Each entry as the folder's path followed by its name, or an empty
     *         array if the folder can't be read
     */
    public String[] list() {
        Vector entries = new Vector();
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(url, Connector.READ);
            for (Enumeration names = connection.list(); names.hasMoreElements(); ) {
                entries.addElement(path + names.nextElement());
            }
        } catch (Exception e) {
            // Entries read so far are kept
        } finally {
            close(connection);
        }
        String[] result = new String[entries.size()];
        entries.copyInto(result);
        return result;
    }

    /**
     * Open the entry's connection and close it again
     */
    public void load() {
        try {
            close(Connector.open(url, Connector.READ));
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Read the whole file
     * 
     * @return The file's content
     * @throws IOException If the file can't be read
     */
    public byte[] readBytes() throws IOException {
        InputStream in = openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Open a stream on the file
     * 
     * @return The open stream, which the caller closes
     * @throws IOException If the file can't be opened
     */
    public InputStream openStream() throws IOException {
        FileConnection connection = (FileConnection) Connector.open(url, Connector.READ);
        try {
            // The stream stays open after its connection is closed.
            return connection.openInputStream();
        } finally {
            close(connection);
        }
    }

    /**
     * Close a connection, if it was opened
     * 
     * @param connection The connection, or null
     */
    private static void close(final Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                // Already closed
            }
        }
    }

}
