package com.zalvafen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen splash which shows version and credit lines until it times
 * out or a key is pressed.
 */
public final class SplashScreen extends Canvas {

    /** The time in ms the splash is shown */
    public int duration = 0;
    /** Whether the splash waits for a key instead of timing out */
    public boolean untimed = false;
    /** The background colour as 0xRRGGBB */
    public int color = 0;
    /** The background opacity, 0 to 255 */
    public int alpha = 255;
    public String[] versionLines = new String[0];
    public String[] creditLines = new String[0];

    private Display display;
    private Displayable goTo;
    private Timer timer = null;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * CTOR
     * 
     * @param display The display manager
     * @param goTo The screen to show when the splash ends
     */
    public SplashScreen(final Display display, final Displayable goTo) {
        this.display = display;
        this.goTo = goTo;
        setFullScreenMode(true);
    }

    /**
     * Show the splash and start its timeout, unless it is untimed
     */
    public final void show() {
        display.setCurrent(this);
        if (untimed == false) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public final void run() {
                    dismiss();
                }
            }, duration);
        }
    }

    /**
     * End the splash and show the next screen, once
     */
    private synchronized void dismiss() {
        if (goTo != null) {
            if (timer != null) {
                timer.cancel();
            }
            display.setCurrent(goTo);
            goTo = null;
        }
    }

    protected final void keyPressed(final int keyCode) {
        dismiss();
    }

    protected final void paint(final Graphics g) {
        int width = getWidth();
        int height = getHeight();
        // The background is blended at the given opacity over black, one row at a time.
        int[] row = new int[width];
        for (int i=0; i<width; i++) {
            row[i] = ((alpha & 0xFF) << 24) | (color & 0xFFFFFF);
        }
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        for (int y=0; y<height; y++) {
            g.drawRGB(row, 0, width, 0, y, width, 1, true);
        }
        // The text takes the opposite colour of the background so it stays legible.
        g.setColor(~color & 0xFFFFFF);
        g.setFont(font);
        int lineHeight = font.getHeight();
        int y = (height - (versionLines.length + creditLines.length + 1) * lineHeight) / 2;
        for (int i=0; i<versionLines.length; i++, y+=lineHeight) {
            g.drawString(versionLines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        y += lineHeight;
        for (int i=0; i<creditLines.length; i++, y+=lineHeight) {
            g.drawString(creditLines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

}
