package zenmeren;

import com.zalvafen.ResourceLoader;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * An audio player wrapper class.
 */
public final class AudioPlayer {

    /** The listener object */
    public static PlayerListener listener;
    /** Seek step, as a divisor of the track duration */
    public static int seekStep = 20;
    /** Volume step */
    public static int volumeStep = 5;

    /**
     * Only one player exists at a time; every play call releases the previous one first.
     */
    private static Player player = null;
    private static VolumeControl volumeControl = null;
    /**
     * -1 means no level has been saved yet, so a new player keeps its default level.
     */
    private static int savedVolume = -1;
    private static boolean savedMute = false;
    private static String currentPath;

    /**
     * Get the track name (from the currently assigned path)
     * 
     * @return The track name
     */
    public static String getTrackName() {
        // Strips the directory and the last extension: "music/a.b.mp3" gives "a.b". With no
        // player, e.g. after a failed play, the name is empty.
        if (player != null) {
            String result = currentPath;
            int p = result.lastIndexOf('/');
            result = result.substring((p < 0) ? 0 : (p + 1));
            p = result.lastIndexOf('.');
            if (p != -1) {
                result = result.substring(0, p);
            }
            return result;
        } else {
            return "";
        }
    }

    /**
     * Get player state
     * 
     * @return The player state
     */
    public static int getPlayerState() {
        if (player != null) {
            return player.getState();
        }
        return Player.CLOSED;
    }

    /**
     * Get the remaining time (or elapsed time, if duration is unknown)
     * 
     * @return The remaining time as a negative minutes*100+seconds value. If
     *         duration is unknown, this is the elapsed time in seconds.
     */
    public static int getRemainingTime() {
        int result = 0;
        if (player != null) {
            try {
                long currentTime = player.getMediaTime();
                long duration = player.getDuration();
                if (duration != Player.TIME_UNKNOWN) {
                    currentTime = duration - currentTime;
                    // Media times are in microseconds. A 245 s track at 20 s leaves 225 s, which
                    // is 3 min 45 s, returned as -345. The sign tells it apart from elapsed
                    // seconds.
                    currentTime /= 1000000;
                    int min = (int) (currentTime / 60);
                    int sec = (int) (currentTime - min*60);
                    result = -(min*100 + sec);
                } else {
                    currentTime /= 1000000;
                    result = (int) currentTime;
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        return result;
    }

    /**
     * @return The percent progress, or 50 if duration is unknown
     */
    public static int getProgressPercent() {
        int result = 50;
        if (player != null) {
            try {
                long currentTime = player.getMediaTime();
                long duration = player.getDuration();
                if (duration != Player.TIME_UNKNOWN && currentTime != Player.TIME_UNKNOWN) {
                    // E.g. 61 s of 244 s gives 25.
                    result = (int) (100 * currentTime / duration);
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        return result;
    }

    /**
     * @return The current volume level, or 100 if volume can't be obtained.
     */
    public static int getVolume() {
        if (volumeControl != null) {
            return volumeControl.getLevel();
        } else {
            return 100;
        }
    }

    /**
     * Seek by a fraction of the track duration
     * 
     * @param direction Forwards if positive, backwards otherwise
     */
    private static void seekBy(final int direction) {
        if (player != null) {
            try {
                long currentTime = player.getMediaTime();
                long duration = player.getDuration();
                if (currentTime != Player.TIME_UNKNOWN && duration != Player.TIME_UNKNOWN) {
                    // direction is a divisor, not a sign: with seekStep 20, a 200 s track moves 10
                    // s per step. A target outside the open range 0 to duration-1 µs is ignored
                    // rather than clamped.
                    currentTime += duration / direction;
                    if (currentTime < duration - 1 && currentTime > 0) {
                        player.setMediaTime(currentTime);
                    }
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Seek forward
     */
    public static void seekForward() {
        seekBy(seekStep);
    }

    /**
     * Seek backward
     */
    public static void seekBackward() {
        seekBy(-seekStep);
    }

    /**
     * Pause
     */
    public static void pause() {
        if (player != null && player.getState() == Player.STARTED) {
            try {
                // Stopping leaves the player PREFETCHED, the state resume() requires.
                player.stop();
            } catch (MediaException e) {
                // Ignore
            }
        }
    }

    /**
     * Resume
     */
    public static void resume() {
        if (player != null && player.getState() == Player.PREFETCHED) {
            try {
                player.start();
            } catch (MediaException e) {
                // Ignore
            }
        }
    }

    /**
     * Stop the player
     */
    public static void stop() {
        // Releases fully, so resume() has nothing to restart afterwards.
        release();
    }

    /**
     * Adjust volume, unmuting first
     * 
     * @param increment The increment to volume level
     */
    private static void adjustVolume(final int increment) {
        if (volumeControl != null) {
            // Adjusting always unmutes; VolumeControl clamps the level to 0..100.
            volumeControl.setMute(false);
            volumeControl.setLevel(volumeControl.getLevel() + increment);
        }
    }

    /**
     * Volume up
     */
    public static void volumeUp() {
        adjustVolume(volumeStep);
    }

    /**
     * Volume down
     */
    public static void volumeDown() {
        adjustVolume(-volumeStep);
    }

    /**
     * Toggle mute state
     */
    public static void toggleMute() {
        if (volumeControl != null) {
            volumeControl.setMute(!volumeControl.isMuted());
        }
    }

    /**
     * Start playing a file by passing a file locator to the player manager
     * 
     * @param url The path to play
     */
    public static void playFile(final String url) {
        // release() saves the old player's level and mute state, which the new player then takes
        // over.
        release();

        currentPath = url;
        try {
            player = Manager.createPlayer("file://" + currentPath);
            // Controls are fetched after realize and prefetch. The listener is added before start
            // so it sees the started event.
            player.realize();
            player.prefetch();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (savedVolume != -1) {
                volumeControl.setLevel(savedVolume);
            }
            volumeControl.setMute(savedMute);
            player.addPlayerListener(listener);
            player.start();
        } catch (Exception e) {
            // A player that was created is closed. Nulling both fields makes every other method
            // treat this as no player. listener must already be set, as it also receives the error.
            if (player != null) {
                player.close();
            }
            volumeControl = null;
            player = null;
            listener.playerUpdate(null, "error", "");
        }
    }

    /**
     * Start playing a file by using a custom ResourceLoader object
     * 
     * @param url The path to play
     */
    public static void playResource(final String url) {
        release();

        currentPath = url;
        InputStream is = null;
        try {
            is = new ResourceLoader("file://" + currentPath).openStream();
            player = Manager.createPlayer(is, getMimeType(currentPath));
            player.realize();
            player.prefetch();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (savedVolume != -1) {
                volumeControl.setLevel(savedVolume);
            }
            volumeControl.setMute(savedMute);
            player.addPlayerListener(listener);
            player.start();
        } catch (Exception e) {
            // The player, if created, and the stream are closed
            if (player != null) {
                player.close();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                // Ignore
            }
            volumeControl = null;
            player = null;
            listener.playerUpdate(null, "error", "");
        }
    }

    /**
     * Release and deallocate the player
     */
    private static void release() {
        if (volumeControl != null) {
            try {
                // Saved before the control is dropped so the next player restores them; a failed
                // read resets both to defaults.
                savedMute = volumeControl.isMuted();
                savedVolume = volumeControl.getLevel();
            } catch (Exception e) {
                // Default values
                savedMute = false;
                savedVolume = -1;
            }
            volumeControl = null;
        }
        if (player != null) {
            // Each teardown step has its own try, so one failure does not skip the others.
            try {
                player.stop();
            } catch (Exception e) {
                // Ignore
            }
            try {
                player.deallocate();
            } catch (Exception e) {
                // Ignore
            }
            try {
                player.close();
            } catch (Exception e) {
                // Ignore
            }
            player = null;
        }
    }

    /**
     * Get MIME type based on path.
     * 
     * @param path The file path
     * @return The MIME type, or an empty string if unknown
     */
    private static String getMimeType(final String path) {
        // Matching ignores case and surrounding spaces; an unknown extension yields "".
        String result = "";
        String temp = path.trim().toUpperCase();

        if (temp.endsWith(".WAV")) {
            result = "audio/x-wav";
        } else if (temp.endsWith(".MP3")) {
            result = "audio/mpeg";
        } else if (temp.endsWith(".MID")) {
            result = "audio/midi";
        } else if (temp.endsWith(".MIDI")) {
            result = "audio/midi";
        } else if (temp.endsWith(".AMR")) {
            result = "audio/amr";
        } else if (temp.endsWith(".IMY")) {
            result = "audio/imy";
        }

        return result;
    }

}
