/*
 * Checks what the player screen does with keys and its menu over a playlist of twelve empty mp3
 * files, track0 to track11. Private fields of the screen show the selection, scrolling, clock,
 * backlight and shuffle state, and each test starts on a fresh phone after the scan.
 */
package zenmeren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** The jobs that rest on the player screen alone. */
public class ScreenTest {

    private Phone phone;
    private Vector<?> playlist;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        for (int i = 0; i < 12; i++) {
            Phone.file("/a/mobile/audio/track" + i + ".mp3").createNewFile();
        }
        phone = Phone.ready();
        playlist = (Vector<?>) phone.get("playlist");
    }

    /**
     * Copies the labels of an lcdui List in their order, so whole menus can be compared.
     */
    private static String[] entries(List list) {
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.getString(i);
        }
        return result;
    }

    @Test
    public void upAndDownMoveWrapAndScroll() throws Exception {
        int rows = (Integer) phone.get("visibleRows");
        // The list must be longer than the visible rows, or the scroll checks below could not move
        // topIndex.
        assertTrue(rows < 12);
        // Up from the first track wraps to the last, 11, and scrolls so it is the top row; down
        // from there wraps back to 0.
        phone.press(-1);
        assertEquals(11, phone.get("currentIndex"));
        assertEquals(11, phone.get("topIndex"));
        phone.press(-2);
        assertEquals(0, phone.get("currentIndex"));
        for (int i = 0; i < rows; i++) {
            phone.press(-2);
        }
        // From 0, rows presses down reach index rows, one past the first page, which scrolls the
        // top by one; two presses up to rows - 2 stay inside the window, so topIndex stays 1.
        assertEquals(rows, phone.get("currentIndex"));
        assertEquals(1, phone.get("topIndex"));
        phone.press(-1);
        phone.press(-1);
        assertEquals(rows - 2, phone.get("currentIndex"));
        assertEquals(1, phone.get("topIndex"));
    }

    @Test
    public void longPressSevenTogglesTheClock() throws Exception {
        // A long 7 toggles the clock and, unlike the short press that menu() uses, leaves the
        // player screen current.
        phone.hold('7', 900);
        assertEquals(true, phone.get("showClock"));
        assertSame(phone.screen(), phone.current());
        phone.hold('7', 900);
        assertEquals(false, phone.get("showClock"));
    }

    @Test
    public void backlightDimsAfterThirtySecondsAndAKeyTurnsItOn() throws Exception {
        Field lastActivity = PlayerScreen.class.getDeclaredField("lastActivity");
        lastActivity.setAccessible(true);
        // Setting the last activity 31 s back makes the 30 s idle limit pass at once; any key,
        // here 9, must turn the light on again.
        lastActivity.set(phone.screen(), System.currentTimeMillis() - 31000);
        Phone.waitFor(() -> phone.get("backlightOn").equals(false));
        phone.press('9');
        assertEquals(true, phone.get("backlightOn"));
    }

    @Test
    public void menuListsThePropertiesAndBackReturns() throws Exception {
        // The exact entries and their order matter: other tests read index 1 for Copy or Paste and
        // index 5 for the shuffle label.
        assertArrayEquals(new String[] {"Delete", "Copy", "List", "Folders", "Skins", "Shuffle: Off", "Types",
            "Player mode: file", "About"}, entries(phone.menu()));
        phone.command("Back");
        assertSame(phone.screen(), phone.current());
    }

    @Test
    public void deleteRemovesTheSelectedTrack() throws Exception {
        // One press down selects the second track, index 1, which Delete must remove, leaving 11.
        phone.press(-2);
        Object second = playlist.elementAt(1);
        phone.menu();
        phone.choose("Delete", "Select");
        assertEquals(11, playlist.size());
        assertFalse(playlist.contains(second));
        assertSame(phone.screen(), phone.current());
    }

    @Test
    public void copyThenPasteMovesATrack() throws Exception {
        Object[] before = playlist.toArray();
        phone.menu();
        phone.choose("Copy", "Select");
        phone.press(-2);
        phone.press(-2);
        // While a track is copied, menu entry 1 reads Paste; after pasting it reads Copy again.
        assertEquals("Paste", phone.menu().getString(1));
        phone.choose("Paste", "Select");
        // The copied first track must end up just after before[2], the track selected when
        // pasting: old positions 1, 2, 0, 3.
        assertArrayEquals(new Object[] {before[1], before[2], before[0], before[3]}, playlist.subList(0, 4).toArray());
        assertEquals("Copy", phone.menu().getString(1));
    }

    @Test
    public void aCopiedTrackOutlivesDeletesBeforeItAndGoesWithItsOwn() throws Exception {
        Object[] before = playlist.toArray();
        phone.press(-2);
        phone.press(-2);
        phone.menu();
        phone.choose("Copy", "Select");
        phone.press(-1);
        phone.press(-1);
        phone.menu();
        phone.choose("Delete", "Select");
        phone.menu();
        phone.choose("Paste", "Select");
        // before[2] is copied, then before[0] is deleted while selected; the copy still names
        // before[2], and pasting at the first row gives old positions 2, 1, 3.
        assertArrayEquals(new Object[] {before[2], before[1], before[3]}, playlist.subList(0, 3).toArray());
        phone.press(-1);
        phone.menu();
        phone.choose("Copy", "Select");
        phone.menu();
        // Deleting the very track that is copied must drop the copy, so entry 1 reads Copy again.
        phone.choose("Delete", "Select");
        assertEquals("Copy", phone.menu().getString(1));
    }

    @Test
    public void shuffleToggles() throws Exception {
        phone.menu();
        phone.choose("Shuffle: Off", "Select");
        assertEquals(true, phone.get("shuffle"));
        // Entry 5 carries the shuffle state in its label, and choosing it flips the field back.
        assertEquals("Shuffle: On", phone.menu().getString(5));
        phone.choose("Shuffle: On", "Select");
        assertEquals(false, phone.get("shuffle"));
    }
}
