package com.zalvafen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * A base class for keypress detection
 */
public abstract class RepeatKeyCanvas extends Canvas {

    /** The timer which drives the ticks */
    private Timer timer = new Timer();
    /** The tick count */
    private long tickCount = 0;
    /** The last key which was pressed, or 0 if keys not currently down */
    private int heldKey = 0;
    /** The current time when a key is pressed */
    private long pressTime = 0;
    /** Whether a key is currently pressed or not */
    private boolean keyDown = false;
    private boolean repeating = false;
    public long lastTick = System.currentTimeMillis();

    /**
     * CTOR
     */
    public RepeatKeyCanvas() {
        setFullScreenMode(true);
        // First tick after 250 ms, then every 250 ms at a fixed rate.
        timer.scheduleAtFixedRate(new TimerTask() {
            public final void run() {
                tick();
            }
        }, 250, 250);
    }

    /**
     * Restart the timer.
     */
    private void restartTimer() {
        // A cancelled Timer cannot take new tasks, so a fresh one replaces it.
        try {
            timer.cancel();
        } catch (Exception e) {
            // The old timer may already be gone
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public final void run() {
                tick();
            }
        }, 250, 250);
    }

    /**
     * Called on every timer tick.
     */
    protected abstract void onTick();

    /**
     * Triggered when a key is released before it was held long enough to repeat.
     * 
     * @param keyCode The key code
     */
    protected abstract void onShortPress(final int keyCode);

    /**
     * Triggered on every tick while a held key keeps repeating.
     * 
     * @param keyCode The key code
     */
    protected abstract void onRepeat(final int keyCode);

    /**
     * Triggered once when a key has been held for 500 ms.
     * 
     * @param keyCode The key code
     */
    protected abstract void onLongPress(final int keyCode);

    // keyPressed, keyReleased and tick share the key state between the event and timer threads,
    // so they run one at a time.
    protected final synchronized void keyPressed(final int keyCode) {
        // No tick for over 1000 ms, four periods, means the timer has stopped delivering. It is
        // replaced before the press is tracked.
        if (System.currentTimeMillis() - lastTick > 1000) {
            restartTimer();
            repaint();
        }
        heldKey = keyCode;
        pressTime = System.currentTimeMillis();
        keyDown = true;
        // Each press starts a fresh long-press cycle.
        repeating = false;
    }

    protected final synchronized void keyReleased(final int keyCode) {
        // A key released after onLongPress fired gives no short press.
        if (keyDown && repeating == false) {
            onShortPress(heldKey);
        }
        heldKey = 0;
        keyDown = false;
        repeating = false;
    }

    /**
     * Called every 250 ms to generate onRepeat() calls if applicable.
     */
    protected final synchronized void tick() {
        lastTick = System.currentTimeMillis();
        tickCount++;
        // Ticks are not aligned with the press, so onLongPress arrives 500 to 750 ms after it. A
        // key pressed 100 ms after a tick fires on the third tick, 650 ms later; later ticks
        // repeat every 250 ms.
        if (heldKey != 0 && System.currentTimeMillis() - pressTime >= 500) {
            if (repeating == false) {
                onLongPress(heldKey);
                repeating = true;
            } else {
                onRepeat(heldKey);
            }
        }
        // Runs on every tick, key held or not, after key handling.
        onTick();
    }

    /**
     * Get tick count
     * 
     * @return The tick count
     */
    public final long getTickCount() {
        return tickCount;
    }

}
