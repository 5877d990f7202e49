/*
 * Checks what outlives save and exit. The phone is emptied once per test, so a second Phone.ready
 * finds the record stores and files the first run left; the tests cover shuffle, player mode,
 * skin, named playlists, scanned folders and types, and skins read from files on the phone.
 */
package zenmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    /**
     * Whether any row of the list carries exactly this label.
     */
    private static boolean lists(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void saveAndExitRestoresSettings() throws Exception {
        Phone phone = Phone.ready();
        phone.menu();
        phone.choose("Shuffle: Off", "Select");
        phone.menu();
        phone.choose("Player mode: file", "Select");
        phone.menu();
        phone.choose("Skins", "Select");
        ((List) phone.current()).setSelectedIndex(1, true);
        phone.command("Select");
        phone.exit();
        // Static fields outlive the MIDlet in this JVM, so noFileSupport is cleared by hand; only
        // reloading the saved mode can set it true again.
        ZenmeRen.noFileSupport = false;

        phone = Phone.ready();
        assertEquals(true, phone.get("shuffle"));
        assertEquals(1, phone.get("skinIndex"));
        assertTrue(ZenmeRen.noFileSupport);
    }

    @Test
    public void playlistsAreSavedOpenedAndDeleted() throws Exception {
        for (String name : new String[] {"a", "b", "c"}) {
            Phone.file("/a/mobile/audio/" + name + ".mp3").createNewFile();
        }
        Phone phone = Phone.ready();
        Vector<?> playlist = (Vector<?>) phone.get("playlist");
        Object[] tracks = playlist.toArray();
        phone.menu();
        phone.choose("List", "Select");
        phone.command("Save");
        // A name typed and then cancelled must create no list, as checked after the delete below.
        phone.answer("Cancelled", "Cancel");
        phone.command("Save");
        phone.answer("My list", "Ok");
        phone.command("Back");
        phone.menu();
        // Deleting the selected track leaves two, so opening the saved list must bring back all
        // three tracks in their saved order.
        phone.choose("Delete", "Select");
        assertEquals(2, playlist.size());

        phone.menu();
        phone.choose("List", "Select");
        assertFalse(lists((List) phone.current(), "Cancelled"));
        phone.choose("My list", "Open...");
        assertEquals(java.util.Arrays.asList(tracks), playlist);
        phone.menu();
        phone.choose("List", "Select");
        phone.choose("My list", "Delete");
        assertFalse(lists((List) phone.current(), "My list"));
        phone.command("Back");
        phone.menu();
        phone.choose("List", "Select");
        // With its only list deleted, the reopened List menu has no rows.
        assertEquals(0, ((List) phone.current()).size());
    }

    @Test
    public void foldersAndTypesAreKeptAndRescanned() throws Exception {
        Phone.file("/a/mobile/audio/a.mp3").createNewFile();
        Phone.file("/a/mobile/audio/b.wav").createNewFile();
        Phone.file("/x/mobile/audio/x.mp3").createNewFile();
        Phone phone = Phone.ready();
        // The lambdas below can only capture an effectively final local, and phone is reassigned
        // for the relaunch, so this copy is polled instead.
        Phone first = phone;
        Vector<?> playlist = (Vector<?>) phone.get("playlist");
        phone.menu();
        phone.choose("Folders", "Select");
        phone.command("Add");
        // Ok leaves the folder dialog without typing; the wait then needs /x/mobile/audio/x.mp3 in
        // the playlist and the scan done.
        phone.command("Ok");
        phone.command("Back");
        Phone.waitFor(() -> playlist.contains("/x/mobile/audio/x.mp3") && (Integer) first.get("screenMode") == 2);
        phone.choose("Types", "Select");
        phone.command("Add");
        phone.answer("wav", "Ok");
        // With wav added and mp3 removed, only b.wav is a track, so the playlist shrinks to one
        // entry.
        phone.choose("mp3", "Delete");
        phone.command("Back");
        Phone.waitFor(() -> playlist.contains("/a/mobile/audio/b.wav") && (Integer) first.get("screenMode") == 2);
        assertEquals(1, playlist.size());
        // The properties menu is still open after the types rescan; Back closes it before the long
        // 0 exits.
        phone.command("Back");
        phone.exit();

        phone = Phone.ready();
        assertEquals(java.util.Arrays.asList("/a/mobile/audio/b.wav"), phone.get("playlist"));
        phone.menu();
        phone.choose("Folders", "Select");
        assertTrue(lists((List) phone.current(), "/x/mobile/audio/"));
    }

    @Test
    public void fileSkinsAreListedAndLoaded() throws Exception {
        // Each pair names a file suffix on the phone and the built-in PNG it is copied from,
        // giving skin Blue all six images under /a/mobile/skins.
        String[][] images = {{"bg", "bg"}, {"ln", "line"}, {"dgts", "digits"}, {"vlm", "volume"}, {"sk", "seek"}, {"hnt", "hint"}};
        for (String[] image : images) {
            Files.copy(Paths.get("target/classes/skin/" + image[1] + ".png"), Phone.file("/a/mobile/skins/Blue" + image[0] + ".png").toPath());
        }
        String definition = new String(Files.readAllBytes(Paths.get("target/classes/skin/define.txt")));
        // Changing timex from 8 to 33 lets timeX show that the definition came from the phone's
        // file, not the built-in one.
        Files.write(Phone.file("/a/mobile/skins/Blue.lps").toPath(), definition.replace("timex:8", "timex:33").getBytes());
        Phone phone = Phone.ready();
        phone.menu();
        phone.choose("Skins", "Select");
        List skins = (List) phone.current();
        // Three rows, with Blue last after the two skins that need no files.
        assertEquals(3, skins.size());
        assertEquals("Blue", skins.getString(2));
        phone.choose("Blue", "Select");
        assertEquals(2, phone.get("skinIndex"));
        assertEquals(33, phone.get("timeX"));
    }

    @Test
    public void aFileSkinWithoutImagesFallsBackToTheBuiltInOne() throws Exception {
        Files.copy(Paths.get("target/classes/skin/define.txt"), Phone.file("/a/mobile/skins/Bare.lps").toPath());
        Phone phone = Phone.ready();
        phone.menu();
        phone.choose("Skins", "Select");
        phone.choose("Bare", "Select");
        // Bare.lps has no images, so choosing it must fall back to skin 0, and after the relaunch
        // a background image must still be loaded.
        assertEquals(0, phone.get("skinIndex"));
        phone.exit();
        phone = Phone.ready();
        assertTrue(phone.get("backgroundImage") != null);
    }
}
