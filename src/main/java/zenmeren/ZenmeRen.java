/*
 * Sets up the app on start: the constructor reads the skin path and checks whether any content
 * types are supported for file playback. startApp shows a splash before a new PlayerScreen on
 * first launch, or restores the screen that pauseApp saved. showSplash sets up a SplashScreen's
 * timing, colour and text before showing it.
 */
package zenmeren;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import com.zalvafen.SplashScreen;

/**
 * The application startup class.
 */
public class ZenmeRen extends MIDlet {

    public Display display = null;
    private Displayable current = null;
    public static boolean noFileSupport = false;

    /**
     * CTOR
     */
    public ZenmeRen() {
        display = Display.getDisplay(this);
        // getAppProperty returns null when the "skinpath" attribute is absent, so basePath may be
        // null.
        PlayerScreen.basePath = getAppProperty("skinpath");
        String[] result = Manager.getSupportedContentTypes("file");
        if (result != null) {
            for (int i=0; i<result.length; i++) {
                System.out.println(result[i]);
            }
        }
        // A null or empty content-type list for the "file" protocol sets noFileSupport.
        if (result == null || result.length <= 0) {
            noFileSupport = true;
        } else {
            noFileSupport = false;
        }
    }

    public final void startApp() {
        // current stays null until pauseApp runs, so first launch builds the PlayerScreen; if
        // pauseApp saved null, a new one is built.
        if (current == null) {
            showSplash(display, new PlayerScreen(this), false);
        } else {
            display.setCurrent(current);
        }
    }

    public final void pauseApp() {
        current = display.getCurrent();
    }

    public final void destroyApp(final boolean unconditional) {
        display.setCurrent(null);
    }

    public final void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }

    public static void showSplash(final Display display, final Displayable goTo, final boolean infinite) {
        SplashScreen splash = new SplashScreen(display, goTo);
        // A finite splash lasts 2500 ms before moving to goTo.
        if (infinite == false) {
            splash.duration = 2500;
        } else {
            // Integer.MAX_VALUE ms is about 24.8 days, so an infinite splash does not time out in
            // practice.
            splash.duration = Integer.MAX_VALUE;
        }
        splash.untimed = infinite;
        splash.color = 0xFFFFFF;
        splash.alpha = 255;
        splash.versionLines = new String[] {"Version 2.0 EN  "};
        splash.creditLines = new String[] {"EN version by sampleuser"};
        // Finally, show the splash
        splash.show();
    }

}
