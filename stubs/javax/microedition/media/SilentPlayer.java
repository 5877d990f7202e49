/*
 * Stand-in for a player of the phone's media engine, handed out by the Manager stand-in beside
 * it. It follows MIDP's player states, keeps its media time on the clock while started and takes
 * its duration from the data (WAV through javax.sound.sampled, MIDI through javax.sound.midi, MP3
 * through mp3spi), but plays no sound. It is its own VolumeControl. Never part of the MIDlet jar.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import javazoom.spi.mpeg.sampled.file.MpegAudioFileReader;

final class SilentPlayer implements Player, VolumeControl {

    private final String type;
    private final long duration;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    /** Media time in microseconds when last started, stopped or set */
    private long position = 0;
    /** Clock time in ms when position was taken while started */
    private long startedAt;
    /** Waits for the end of the data while started */
    private Thread endWatch;
    private int level = 100;
    private boolean muted = false;

    SilentPlayer(String type, byte[] data) throws MediaException {
        this.type = type;
        try {
            if (type.equals("audio/midi")) {
                duration = MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength();
            } else if (type.equals("audio/mpeg")) {
                // mp3spi tells the duration only of a file that it reads from the disk.
                File file = File.createTempFile("track", ".mp3");
                Object length;
                try {
                    Files.write(file.toPath(), data);
                    length = new MpegAudioFileReader().getAudioFileFormat(file).properties().get("duration");
                } finally {
                    file.delete();
                }
                duration = (length instanceof Long) ? ((Long) length).longValue() : TIME_UNKNOWN;
            } else {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
                float rate = format.getFormat().getFrameRate();
                duration = (format.getFrameLength() < 0 || rate <= 0) ? TIME_UNKNOWN
                        : (long) (format.getFrameLength() * 1000000.0 / rate);
            }
        } catch (Exception e) {
            throw new MediaException("Unreadable " + type + " data: " + e);
        }
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    public synchronized void realize() {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() {
        prefetch();
        if (state != STARTED) {
            if (duration != TIME_UNKNOWN && position >= duration) {
                position = 0;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            watchEnd();
        }
    }

    /** Pauses: the player stays PREFETCHED at the current media time. */
    public synchronized void stop() {
        checkOpen();
        if (state == STARTED) {
            position = getMediaTime();
            state = PREFETCHED;
            watchEnd();
        }
    }

    public synchronized void deallocate() {
        checkOpen();
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        state = CLOSED;
        watchEnd();
        listeners.removeAllElements();
    }

    public synchronized long setMediaTime(long now) {
        checkOpen();
        position = Math.max(0, (duration == TIME_UNKNOWN) ? now : Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        watchEnd();
        return position;
    }

    public synchronized long getMediaTime() {
        checkOpen();
        long now = position;
        if (state == STARTED) {
            now += (System.currentTimeMillis() - startedAt) * 1000;
        }
        return (duration == TIME_UNKNOWN) ? now : Math.min(now, duration);
    }

    /**
     * Replaces the thread waiting for the end of the data, if the player is started. That thread
     * stops the player and tells the listeners, holding no lock, so that a listener may close
     * this player and start another.
     */
    private void watchEnd() {
        if (endWatch != null) {
            endWatch.interrupt();
            endWatch = null;
        }
        if (state == STARTED && duration != TIME_UNKNOWN) {
            final long wait = (duration - getMediaTime()) / 1000;
            endWatch = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(Math.max(wait, 0));
                    } catch (InterruptedException e) {
                        return;
                    }
                    Vector notified;
                    synchronized (SilentPlayer.this) {
                        if (endWatch != this) {
                            return;
                        }
                        endWatch = null;
                        position = duration;
                        state = PREFETCHED;
                        notified = (Vector) listeners.clone();
                    }
                    for (int i = 0; i < notified.size(); i++) {
                        ((PlayerListener) notified.elementAt(i)).playerUpdate(SilentPlayer.this, PlayerListener.END_OF_MEDIA, new Long(duration));
                    }
                }
            };
            endWatch.start();
        }
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String name) {
        return (name.equals("VolumeControl") || name.equals("javax.microedition.media.control.VolumeControl")) ? this : null;
    }

    public synchronized void setMute(boolean mute) {
        muted = mute;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized int setLevel(int value) {
        level = Math.max(0, Math.min(100, value));
        return level;
    }

    public synchronized int getLevel() {
        return level;
    }
}
