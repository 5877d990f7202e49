/*
 * Drives WAV playback end to end on the emulated phone. Each test starts from a fresh home holding
 * three silent tracks of 64.5 s, 0.4 s and 20 s, adds wav to the types and rescans, then presses
 * keys and reads the player state through AudioPlayer's static methods and its private player
 * field. Helpers pick a track by stepping down through the playlist, and the assertions use MMAPI
 * media times, which are in microseconds.
 */
package zenmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.Test;

/** Playback of WAV tracks, with wav added to the types. */
public class PlaybackTest {

    private Phone phone;
    /**
     * The screen's own playlist, fetched once; the waits in rescan and the tests poll this same
     * Vector, so they only see a rescan when it is refilled in place.
     */
    private Vector<?> playlist;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        Phone.wav("/a/mobile/audio/long.wav", 64500);
        Phone.wav("/a/mobile/audio/short.wav", 400);
        Phone.wav("/a/mobile/audio/other.wav", 20000);
        phone = Phone.ready();
        playlist = (Vector<?>) phone.get("playlist");
        // This rescan leaves the properties menu open, so Back returns to the player screen before
        // each test starts.
        rescan("wav", 3);
        phone.command("Back");
    }

    /**
     * Adds the type in the Types menu, if one is given, leaves it with Back and waits until the
     * rescan lists the given number of tracks. The properties menu stays open.
     */
    private void rescan(String newType, int tracks) throws Exception {
        phone.menu();
        phone.choose("Types", "Select");
        if (newType != null) {
            phone.command("Add");
            phone.answer(newType, "Ok");
        }
        phone.command("Back");
        // The track count and screenMode 2, the state Phone.ready also waits for, must hold
        // together, so a test never goes on while the scan started by Back is unfinished.
        Phone.waitFor(() -> playlist.size() == tracks && (Integer) phone.get("screenMode") == 2);
    }

    private void select(String name) throws Exception {
        // Each down press moves the selection one place and wraps past the end, so the loop
        // reaches any listed track; the name is matched as a suffix of the full path.
        while (!playlist.elementAt((Integer) phone.get("currentIndex")).toString().endsWith(name)) {
            phone.press(-2);
        }
    }

    private static Player player() throws Exception {
        Field field = AudioPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(null);
    }

    /** Whether this JVM holds the file open, as /proc/self/fd tells. */
    private static boolean isOpen(String name) throws IOException {
        // Each entry under /proc/self/fd is a link to a file this process has open, and the
        // canonical path resolves that link, so this check only works on Linux.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            if (descriptor.getCanonicalPath().endsWith(name)) {
                return true;
            }
        }
        return false;
    }

    private void play(String name) throws Exception {
        select(name);
        phone.press(-5);
        assertEquals(Player.STARTED, AudioPlayer.getPlayerState());
    }

    @Test
    public void fireShowsNameAndRemainingTime() throws Exception {
        play("long.wav");
        // The ticker shows the file name without folder or extension, "long" for
        // /a/mobile/audio/long.wav; the remaining time is read right after the start and must be
        // -104 for this 64 500 ms track.
        assertEquals("long", phone.get("tickerText"));
        assertEquals(-104, AudioPlayer.getRemainingTime());
    }

    @Test
    public void zeroStopsAndClearsTheTicker() throws Exception {
        play("long.wav");
        phone.press('0');
        // 0 is the value of Player.CLOSED, so the zero key must close the player, not only stop
        // it.
        assertEquals(0, AudioPlayer.getPlayerState());
        assertEquals("", phone.get("tickerText"));
    }

    @Test
    public void oneThenThreeResumesWhereItPaused() throws Exception {
        select("long.wav");
        // The 3 key starts the selected track without a fire press; 1 then pauses it, leaving the
        // player PREFETCHED with its media time frozen, as the 300 ms wait checks.
        phone.press('3');
        assertEquals(Player.STARTED, AudioPlayer.getPlayerState());
        Thread.sleep(200);
        phone.press('1');
        assertEquals(Player.PREFETCHED, AudioPlayer.getPlayerState());
        long paused = player().getMediaTime();
        Thread.sleep(300);
        assertEquals(paused, player().getMediaTime());
        phone.press('3');
        assertEquals(Player.STARTED, AudioPlayer.getPlayerState());
        // Resuming must go on within 100 000 µs, a tenth of a second, of the paused position
        // instead of restarting.
        assertTrue(player().getMediaTime() - paused < 100000);
    }

    @Test
    public void leftAndRightSeekATwentieth() throws Exception {
        play("other.wav");
        // One seek step is a twentieth of the track: other.wav lasts 20 000 ms, so a step right
        // lands between 1 000 000 and 1 100 000 µs, the range leaving room for playback between
        // press and read; a held right key must also seek at least one step.
        phone.press(-4);
        long time = player().getMediaTime();
        assertTrue(time >= 1000000 && time < 1100000);
        phone.press(-3);
        assertTrue(player().getMediaTime() < 100000);
        phone.hold(-4, 1100);
        assertTrue(player().getMediaTime() >= 1000000);
    }

    @Test
    public void volumeAndMuteCarryOver() throws Exception {
        play("long.wav");
        phone.press('*');
        phone.press('*');
        phone.press('#');
        // Two presses of * and one of # must leave the level at 95; holding * for 1100 ms must
        // then lower it to 90 or below.
        assertEquals(95, AudioPlayer.getVolume());
        phone.hold('*', 1100);
        assertTrue(AudioPlayer.getVolume() <= 90);
        phone.press('#');
        int level = AudioPlayer.getVolume();
        phone.press('9');
        play("other.wav");
        VolumeControl volume = (VolumeControl) player().getControl("VolumeControl");
        // The level and mute state set before switching tracks must be applied to the Player made
        // for the next track.
        assertEquals(level, volume.getLevel());
        assertTrue(volume.isMuted());
    }

    @Test
    public void theNextTrackFollowsTheEnd() throws Exception {
        play("short.wav");
        // The next track in list order, wrapping over the three tracks;
        // "/a/mobile/audio/other.wav", for example, becomes "other", the form the ticker shows,
        // and short.wav's 400 ms end must start it without a key.
        String next = playlist.elementAt(((Integer) phone.get("currentIndex") + 1) % 3).toString();
        String name = next.substring(next.lastIndexOf('/') + 1, next.length() - 4);
        Phone.waitFor(() -> AudioPlayer.getPlayerState() == Player.STARTED && name.equals(phone.get("tickerText")));
    }

    @Test
    public void shufflePicksAnotherTrack() throws Exception {
        phone.menu();
        phone.choose("Shuffle: Off", "Select");
        play("short.wav");
        Object first = phone.get("currentIndex");
        // With shuffle on, the end of short.wav must move playback to a different index and start
        // it.
        Phone.waitFor(() -> !phone.get("currentIndex").equals(first) && AudioPlayer.getPlayerState() == Player.STARTED);
    }

    @Test
    public void shuffleStaysInsideAPlaylistOfThousands() throws Exception {
        for (int i = 0; i < 2000; i++) {
            Phone.wav("/b/mobile/audio/t" + i + ".wav", 100);
        }
        // No type is added, so Back alone rescans and finds the 2000 tracks under /b plus the
        // three WAVs.
        rescan(null, 2003);
        phone.choose("Shuffle: Off", "Select");
        play("short.wav");
        Set<Object> played = new HashSet<>();
        // Every polled index must lie inside the 2003 tracks; the wait ends once a poll adds an
        // index not seen before and more than 20 distinct ones have played.
        Phone.waitFor(() -> {
            int index = (Integer) phone.get("currentIndex");
            assertTrue(index >= 0 && index < 2003);
            return played.add(index) && played.size() > 20;
        });
    }

    @Test
    public void aTrackThatFailsIsSkipped() throws Exception {
        // The text bytes have no RIFF header, so the track can't be played; fire must move on to
        // another track and leave that one playing.
        try (FileOutputStream out = new FileOutputStream(Phone.file("/a/mobile/audio/short.wav"))) {
            out.write("not a wave".getBytes());
        }
        select("short.wav");
        phone.press(-5);
        assertFalse(playlist.elementAt((Integer) phone.get("currentIndex")).toString().endsWith("short.wav"));
        assertEquals(Player.STARTED, AudioPlayer.getPlayerState());
    }

    @Test
    public void streamModePlaysToo() throws Exception {
        phone.menu();
        // The entry reads file mode, and choosing it switches to stream mode, which sets
        // ZenmeRen.noFileSupport; the track must still report a duration.
        phone.choose("Player mode: file", "Select");
        assertTrue(ZenmeRen.noFileSupport);
        play("long.wav");
        assertEquals(-104, AudioPlayer.getRemainingTime());
        assertNotEquals(0, player().getDuration());
    }

    @Test
    public void streamsOfTracksThatFailAreClosed() throws Exception {
        // An empty file of a type added here, so each of the five fire presses fails on it, and
        // after each the JVM must hold no descriptor on voice.amr.
        Phone.file("/a/mobile/audio/voice.amr").createNewFile();
        rescan("amr", 4);
        // rescan leaves the properties menu open, so the mode entry is chosen directly.
        phone.choose("Player mode: file", "Select");
        for (int i = 0; i < 5; i++) {
            select("voice.amr");
            phone.press(-5);
            assertFalse(isOpen("voice.amr"));
        }
    }
}
