package zenmeren;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs ZenmeRen in MicroEmulator inside the test JVM, on an emulated phone whose file system and
 * record stores live in a temporary user.home, and works it as a user would.
 */
final class Phone {

    static File home;
    ZenmeRen midlet;

    /**
     * A fresh phone with nothing on it; its files are put in place before start(). The emulator
     * keeps the user.home it first saw, so each test JVM has one, emptied for every test.
     */
    static void reset() throws IOException {
        if (home == null) {
            home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
        }
        try (Stream<Path> files = Files.walk(home.toPath())) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(home.toPath())).forEach(p -> p.toFile().delete());
        }
    }

    /** The host file behind a path of the emulated file system, such as /a/mobile/audio/x.wav */
    static File file(String path) {
        File file = new File(home, ".microemulator/filesystem" + path);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Writes a silent 8 kHz 8-bit mono WAV of the given length. */
    static void wav(String path, int millis) throws IOException {
        int length = millis * 8;
        byte[] data = new byte[44 + length];
        String header = "RIFF....WAVEfmt ....";
        for (int i = 0; i < header.length(); i++) {
            data[i] = (byte) header.charAt(i);
        }
        int[][] fields = {{4, 36 + length, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4},
            {28, 8000, 4}, {32, 1, 2}, {34, 8, 2}, {40, length, 4}};
        for (int[] f : fields) {
            for (int i = 0; i < f[2]; i++) {
                data[f[0] + i] = (byte) (f[1] >> (8 * i));
            }
        }
        data[36] = 'd'; data[37] = 'a'; data[38] = 't'; data[39] = 'a';
        java.util.Arrays.fill(data, 44, data.length, (byte) 0x80);
        try (FileOutputStream out = new FileOutputStream(file(path))) {
            out.write(data);
        }
    }

    /** Launches the MIDlet as the README's command does, with record stores kept in files. */
    static Phone start() throws Exception {
        MIDletBridge.clear();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "zenmeren.ZenmeRen",
            "--propertiesjad", "target/ZenmeRen.jad"});
        Phone phone = new Phone();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof ZenmeRen);
        phone.midlet = (ZenmeRen) MIDletBridge.getCurrentMIDlet();
        return phone;
    }

    /** Starts, skips the splash and waits for the scan to finish. */
    static Phone ready() throws Exception {
        Phone phone = start();
        waitFor(() -> phone.current() != null);
        phone.press(-5);
        waitFor(() -> phone.current() instanceof PlayerScreen && (Integer) phone.get("screenMode") == 2);
        return phone;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    Displayable current() {
        return midlet.display.getCurrent();
    }

    /** The player screen, which listens to the player. */
    PlayerScreen screen() {
        return (PlayerScreen) AudioPlayer.listener;
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A short press of a phone key. */
    void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        settle();
    }

    /** Waits until the events sent so far are handled, and the screens that they set are shown. */
    void settle() throws Exception {
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            midlet.display.callSerially(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    /** Holds a key down for the given time. */
    void hold(int key, int millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
    }

    /** Chooses an entry of the current list, then the command with the given label. */
    void choose(String entry, String command) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
            }
        }
        command(command);
    }

    /** Invokes the command of the current screen with the given label, as its soft key does. */
    void command(String label) throws Exception {
        Displayable screen = current();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object command : (Vector<?>) getCommands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                display().commandAction((Command) command, screen);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Opens the properties menu with a short press of 7. */
    List menu() throws Exception {
        press('7');
        waitFor(() -> current() instanceof List);
        return (List) current();
    }

    /** Types into the open dialog and leaves it with the given command. */
    void answer(String text, String command) throws Exception {
        ((TextField) ((Form) current()).get(0)).setString(text);
        command(command);
    }

    /** Long press 0: save and exit. */
    void exit() throws Exception {
        display().keyPressed('0');
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    /** Reads a private field of the player screen. */
    Object get(String name) throws Exception {
        Field field = PlayerScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen());
    }
}
