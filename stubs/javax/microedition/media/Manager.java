/*
 * Stand-in for the phone's media engine: MicroEmulator 2.0.4 plays nothing through
 * javax.microedition.media. Standing ahead of its jar on the class path, this Manager hands out
 * SilentPlayer, which reads the track, takes its real length from the data and keeps time on the
 * clock, but plays no sound. Never part of the MIDlet jar.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Manager {

    private static final String[] TYPES = {"audio/x-wav", "audio/midi", "audio/mpeg"};
    /** Each file extension followed by its content type */
    private static final String[] EXTENSIONS = {".wav", "audio/x-wav", ".mid", "audio/midi", ".midi", "audio/midi",
            ".mp3", "audio/mpeg"};

    public static String[] getSupportedContentTypes(String protocol) {
        return (String[]) TYPES.clone();
    }

    /** Takes a file:/// locator; the content type comes from the file's extension. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        String type = null;
        for (int i = 0; i < EXTENSIONS.length; i += 2) {
            if (locator.toLowerCase().endsWith(EXTENSIONS[i])) {
                type = EXTENSIONS[i + 1];
            }
        }
        if (!locator.startsWith("file:///") || type == null) {
            throw new MediaException("Unsupported locator: " + locator);
        }
        FileConnection connection = (FileConnection) Connector.open(locator, Connector.READ);
        try {
            return createPlayer(connection.openInputStream(), type);
        } finally {
            connection.close();
        }
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        boolean known = false;
        for (int i = 0; i < TYPES.length; i++) {
            known |= TYPES[i].equals(type);
        }
        if (!known) {
            throw new MediaException("Unsupported content type: " + type);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int count = stream.read(buffer); count != -1; count = stream.read(buffer)) {
                data.write(buffer, 0, count);
            }
        } finally {
            stream.close();
        }
        return new SilentPlayer(type, data.toByteArray());
    }
}
