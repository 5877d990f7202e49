/*
 * Drives the app through a Phone test helper, reset before each test, to check its start-up. The
 * splash shows its version and credit lines and stays up for at least two seconds. Then the player
 * screen, in mode 2, lists the .mp3 files in any letter case and skips other files. A folder
 * without tracks leaves the playlist empty and puts a message in the ticker. About brings the
 * splash back until a key press returns to the same menu.
 */
package zenmeren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

import com.zalvafen.SplashScreen;

public class StartTest {

    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    @Test
    public void splashThenScannedTracks() throws Exception {
        Phone.wav("/a/mobile/audio/one.mp3", 100);
        Phone.wav("/a/mobile/audio/two.MP3", 100);
        // A non-audio file in the same folder must not reach the playlist.
        Phone.file("/a/mobile/audio/notes.txt").createNewFile();
        Phone.wav("/c/mobile/audio/three.mp3", 100);
        Phone phone = Phone.start();
        Phone.waitFor(() -> phone.current() instanceof SplashScreen);
        SplashScreen splash = (SplashScreen) phone.current();
        assertEquals("Version 2.0 EN  ", splash.versionLines[0]);
        assertEquals("EN version by sampleuser", splash.creditLines[0]);
        // Two seconds in, the splash must still be showing, and only then is the player screen
        // awaited.
        Thread.sleep(2000);
        assertTrue(phone.current() instanceof SplashScreen);
        Phone.waitFor(() -> phone.current() instanceof PlayerScreen && (Integer) phone.get("screenMode") == 2);
        Vector<?> playlist = (Vector<?>) phone.get("playlist");
        Object[] tracks = playlist.toArray();
        // The test sorts the tracks because it does not check their order; as strings, the /a
        // paths sort before /c.
        Arrays.sort(tracks);
        assertArrayEquals(new Object[] {"/a/mobile/audio/one.mp3", "/a/mobile/audio/two.MP3", "/c/mobile/audio/three.mp3"},
            tracks);
        // When tracks are found the ticker stays empty, unlike the empty-folder message below.
        assertEquals("", phone.get("tickerText"));
    }

    @Test
    public void emptyOrMissingFoldersSayEmpty() throws Exception {
        Phone.file("/a/mobile/audio/notes.txt").createNewFile();
        Phone phone = Phone.ready();
        assertEquals(0, ((Vector<?>) phone.get("playlist")).size());
        assertEquals("Folder is empty", phone.get("tickerText"));
    }

    @Test
    public void aboutWaitsForAKeyThenReturnsToTheMenu() throws Exception {
        Phone phone = Phone.ready();
        List menu = phone.menu();
        phone.choose("About", "Select");
        assertTrue(phone.current() instanceof SplashScreen);
        // Three seconds without a key press must not dismiss the About splash.
        Thread.sleep(3000);
        assertTrue(phone.current() instanceof SplashScreen);
        phone.press('5');
        // assertSame requires the very menu object seen earlier, not an equal one.
        assertSame(menu, phone.current());
    }
}
