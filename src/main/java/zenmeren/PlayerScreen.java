package zenmeren;

import com.zalvafen.InputForm;
import com.zalvafen.RepeatKeyCanvas;
import com.zalvafen.ResourceLoader;
import com.zalvafen.SettingsStore;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The main player canvas. It scans the folders on a background thread, reacts to keys, player
 * events and menu commands, and draws the skin.
 */
public final class PlayerScreen extends RepeatKeyCanvas implements Runnable, PlayerListener, CommandListener {
    /**
     * The folder searched for file skins and their images.
     */
    public static String basePath = "";
    private ZenmeRen midlet;
    private Thread refreshThread;
    private boolean backlightOn = true;
    private long lastActivity = System.currentTimeMillis();

    /* skin weirdness */
    private Image digitsImage, volumeImage, backgroundImage, seekImage, lineImage, hintImage;
    private String skinName = "";
    private int skinIndex = 0, timeX, timeY, volumeX, volumeY, tickerX, tickerY,
                tickerWidth, tickerHeight, playlistX, playlistY, playlistWidth,
                playlistHeight, offsetLineX, offsetLineY, seekX, seekY, seekWidth,
                playTextColor, tickerTextColor, hintColor;

    /* miscellaneous */
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * The width of "W" is the ticker's scroll step per paint.
     */
    private int fontHeight = font.getHeight(), charWidth = font.stringWidth("W");
    private String tickerText = "Creatie catalog", lastTickerText = "";
    private int tickerOffset = 0;

    /* playlist weirdness */
    private int screenMode = 1; // 1=scanning folders, 2=showing playlist
    /**
     * Holds the track paths as strings. It is filled by the scan thread and read during paint.
     */
    private Vector playlist = new Vector();
    /**
     * Indexes into playlist: topIndex is the first row shown and visibleRows comes from the skin.
     */
    private int currentIndex, topIndex, visibleRows;
    private boolean showClock = false, shuffle = false, copyMode = true;
    /**
     * Holds -1 until a track has been marked for copying.
     */
    private int copiedIndex = -1;

    private List propertiesList, foldersList, listsList, skinsList, typesList;
    private Command propsBackCmd = new Command("Back", Command.CANCEL, 0);
    private Command propsSelectCmd = new Command("Select", Command.OK, 0);
    private Command foldersBackCmd = new Command("Back", Command.CANCEL, 0);
    private Command foldersAddCmd = new Command("Add", Command.ITEM, 1);
    private Command foldersDeleteCmd = new Command("Delete", Command.ITEM, 1);
    private Command listsBackCmd = new Command("Back", Command.CANCEL, 0);
    private Command listsOpenCmd = new Command("Open...", Command.ITEM, 1);
    private Command listsSaveCmd = new Command("Save", Command.ITEM, 1);
    private Command listsDeleteCmd = new Command("Delete", Command.ITEM, 1);
    private Command skinsBackCmd = new Command("Back", Command.CANCEL, 0);
    private Command skinsSelectCmd = new Command("Select", Command.OK, 0);
    private Command typesBackCmd = new Command("Back", Command.CANCEL, 0);
    private Command typesAddCmd = new Command("Add", Command.ITEM, 1);
    private Command typesDeleteCmd = new Command("Delete", Command.ITEM, 1);

    public PlayerScreen(ZenmeRen midlet)
    {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        // initialize must finish before the scan thread starts, because rebuildPlaylist reads
        // foldersList and typesList.
        this.initialize();

        // scan the folders in the background
        this.refreshThread = new Thread(this);
        this.refreshThread.setPriority(Thread.MIN_PRIORITY);
        this.refreshThread.start();
    }

    private void restartScan()
    {
        // wait for the running scan to finish and start a new one
        try {
            // Waits for any running scan so that at most one scan thread fills the playlist. This
            // blocks the caller until the scan ends.
            this.refreshThread.join();
        } catch (InterruptedException ex) {}
        this.refreshThread = new Thread(this);
        this.refreshThread.setPriority(Thread.MIN_PRIORITY);
        this.refreshThread.start();
    }

    private void pickRandomIndex()
    {
        // a different index can only be picked when there is more than one track
        if(this.playlist.size() > 1) {
            int previousIndex = this.currentIndex;
            Random rnd;

            do {
                // get a new index
                rnd = new Random(System.currentTimeMillis());
                // Maps the random value onto 0..size, for example size 10 and nextInt 1073741823
                // gives 1073741 * 10 / 2147483 = 4. The product is a long and abs follows the
                // division, so neither a playlist of over a thousand tracks nor Integer.MIN_VALUE
                // gives a negative index. A result equal to size is possible, and advance clamps
                // it. The generator is reseeded from the clock on each pass, so a repeated index is
                // drawn again until the millisecond value changes.
                this.currentIndex = (int) ((long) Math.abs(rnd.nextInt() / 1000) * this.playlist.size() / 2147483);
            }
            while(this.currentIndex == previousIndex);
        }
    }

    /*****************************************************************************
     ** skin-related functions
     *****************************************************************************/
    private boolean drawDigit(Graphics g, int digit, int x, int y, boolean alwaysShow)
    {
        boolean shown = false;

        // only show digit if needed, or when it it's necessary that we print it
        if(digit != 0 || alwaysShow) {
            // draw appropriate digit
            Sprite sprite = new Sprite(this.digitsImage, this.digitsImage.getWidth() / 11, this.digitsImage.getHeight());
            sprite.setFrame(digit);
            sprite.defineReferencePixel(0, 0);
            sprite.setRefPixelPosition(x, y);
            sprite.paint(g);

            shown = true;
        }

        return shown;
    }

    private void drawTime(Graphics g, int time)
    {
        // -1 draws dashes, Integer.MAX_VALUE draws nothing
        if(time == -1) {
            // The digits sit at offsets 0, 10, 24 and 34, so the wider gap splits them into two
            // pairs.
            this.drawDigit(g, 10, this.timeX, this.timeY, true);
            this.drawDigit(g, 10, this.timeX + 10, this.timeY, true);
            this.drawDigit(g, 10, this.timeX + 24, this.timeY, true);
            this.drawDigit(g, 10, this.timeX + 34, this.timeY, true);
        }
        else if(time != Integer.MAX_VALUE) {
            // A negative value replaces the leading digit with a dash, so -125 becomes "0125" and
            // shows as dash, 1, 2, 5. Values above 9999 show only their first four digits.
            boolean negative = (time < 0);

            // get absolute time
            time = Math.abs(time);

            // convert time value to a string
            String digitString = "" + time;

            // add as many zeroes as necessary
            for(; digitString.length() < 4; digitString = "0" + digitString);

            // show sign if necessary
            if(negative)
                this.drawDigit(g, 10, this.timeX, this.timeY, true);
            else
                this.drawDigit(g, Integer.parseInt(digitString.substring(0, 1)), this.timeX, this.timeY, true);

            this.drawDigit(g, Integer.parseInt(digitString.substring(1, 2)), this.timeX + 10, this.timeY, true);
            this.drawDigit(g, Integer.parseInt(digitString.substring(2, 3)), this.timeX + 24, this.timeY, true);
            this.drawDigit(g, Integer.parseInt(digitString.substring(3, 4)), this.timeX + 34, this.timeY, true);
        }
    }

    private void drawVolume(Graphics g, int percentage)
    {
        // keep values within range
        if(percentage > 100) percentage = 100;
        if(percentage < 0) percentage = 0;

        // determine length of the prog bar
        int barLength = percentage * this.volumeImage.getWidth() / 100;

        // clip appropriate volumes of the volume bar
        g.setClip(this.volumeX, 0, barLength, this.getHeight());
        g.drawImage(this.volumeImage, this.volumeX, this.volumeY, 0);
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /*****************************************************************************
     ** miscellaneous functions
     *****************************************************************************/
    private void saveSettings()
    {
        // save shuffle, skin and player mode settings
        SettingsStore properties = new SettingsStore("properties");
        // Besides saving, this stops audio, waits for any running scan and exits the app, in that
        // order.
        Hashtable settings = new Hashtable();

        if(this.shuffle)
            settings.put("shuffle", "true");
        else
            settings.put("shuffle", "false");

        // Values 0 and 1 are the built-in skins. Higher values are resolved through skinName.
        settings.put("skin", "" + this.skinIndex);
        settings.put("skinname", "" + this.skinName);

        if(ZenmeRen.noFileSupport)
            settings.put("mode", "stream");
        else
            settings.put("mode", "file");

        properties.saveProperties(settings);

        // stop audio
        AudioPlayer.stop();

        // wait for the scan thread
        try {
            this.refreshThread.join();
        } catch (InterruptedException ex) {}

        // exit app
        this.midlet.exitApp();
    }

    private void resetIdleTimer()
    {
        // update last activity marker
        this.lastActivity = System.currentTimeMillis();

        // eventually reset backlight
        if(!this.backlightOn)
            this.midlet.display.flashBacklight(3000000);

        // backlight is now on
        this.backlightOn = true;
    }

    private void dimBacklight()
    {
        // The backlight is dimmed only while this screen is visible.
        if(this.isShown()) {
            // update last activity marker
            this.lastActivity = System.currentTimeMillis();

            // eventually turn off backlight
            if(this.backlightOn)
                this.midlet.display.flashBacklight(1000);

            this.backlightOn = false;
        }
    }

    /*****************************************************************************
     ** Runnable implementation
     *****************************************************************************/
    public final void run()
    {
        // scan the folders and build the playlist
        this.rebuildPlaylist();
    }

    /*****************************************************************************
     ** initialize some variables
     *****************************************************************************/
    private void initialize()
    {
        // register as listener for AudioPlayer events
        AudioPlayer.listener = this;

        // build the folders List first, we need it later
        this.foldersList = new List("Folders", Choice.IMPLICIT);
        this.foldersList.addCommand(this.foldersBackCmd);
        this.foldersList.addCommand(this.foldersAddCmd);
        this.foldersList.addCommand(this.foldersDeleteCmd);
        this.foldersList.setCommandListener(this);

        SettingsStore folders = new SettingsStore("folders");
        String[] folderArray = folders.readList();
        // Default folders are used when nothing has been stored.
        if(folderArray == null || folderArray.length == 0) {
            // create a default entry if no list can be loaded
            this.foldersList.append("/a/mobile/audio/", null);
            this.foldersList.append("/b/mobile/audio/", null);
            this.foldersList.append("/c/mobile/audio/", null);
        } else {
            for(int index = 0; index < folderArray.length; index++)
                this.foldersList.append(folderArray[index], null);
        }

        // set initial skin
        if(this.getWidth() < 176)
            this.skinIndex = 1;
        else
            this.skinIndex = 0;

        // load shuffle setting, selected skin and player mode
        SettingsStore properties = new SettingsStore("properties");
        Hashtable settings = properties.load();

        // Concatenating with "" turns a missing key into "null", so absent settings compare false
        // instead of throwing.
        if(("" + settings.get("shuffle")).equals("true"))
            this.shuffle = true;

        try {
            // If "skin" is missing or not a number, the exception keeps the width-based skinIndex
            // and skinName stays unchanged.
            this.skinIndex = Integer.parseInt("" + settings.get("skin"));
            this.skinName = "" + settings.get("skinname");
        } catch (Exception ex) {}

        // Any other stored value leaves ZenmeRen.noFileSupport as it was.
        if(("" + settings.get("mode")).equals("stream"))
            ZenmeRen.noFileSupport = true;
        else if(("" + settings.get("mode")).equals("file"))
            ZenmeRen.noFileSupport = false;

        // load the skin
        this.loadSkin();

        // init the types list
        this.typesList = new List("Types", Choice.IMPLICIT);
        this.typesList.addCommand(this.typesBackCmd);
        this.typesList.addCommand(this.typesAddCmd);
        this.typesList.addCommand(this.typesDeleteCmd);
        this.typesList.setCommandListener(this);

        SettingsStore masks = new SettingsStore("masks");
        String[] maskArray = masks.readList();
        // mp3 is the default type when no types are stored.
        if(maskArray == null || maskArray.length == 0) {
            // create a default entry if no list can be loaded
            this.typesList.append("mp3", null);
        } else {
            for(int index = 0; index < maskArray.length; index++)
                this.typesList.append(maskArray[index], null);
        }
    }

    private void loadSkin()
    {
        // built-in skins are loaded from the resources, others from files
        if(this.skinIndex < 2) {
            String suffix = "";

            // use 128 resources for 128px skin
            if(this.skinIndex == 1)
                suffix = "128";

            // load skin images and skin definitions
            try {
                this.digitsImage = Image.createImage("/skin/digits.png");
                this.volumeImage = Image.createImage("/skin/volume.png");
                this.seekImage = Image.createImage("/skin/seek.png");
                this.hintImage = Image.createImage("/skin/hint.png");
                this.backgroundImage = Image.createImage("/skin/bg" + suffix + ".png");
                this.lineImage = Image.createImage("/skin/line" + suffix + ".png");
        
                // load definition file
                InputStream is = this.getClass().getResourceAsStream("/skin/define" + suffix + ".txt");
                DataInputStream dis = new DataInputStream(is);
                // At most 512 bytes are read, in one call.
                byte[] byteArray = new byte[512];
                int length = dis.read(byteArray);
                String skin = new String(byteArray, 0, length);
                is.close();

                // parse the skin definitions
                this.parseSkinDefinition(skin);
            } catch (IOException ex) {
            }
        } else {
            this.loadSkinFiles();
        }
    }

    private void loadSkinFiles()
    {
        try {
            // load the skin definition file
            ResourceLoader rl = new ResourceLoader("" + this.basePath + this.skinName + ".lps");
            byte[] byteArray = rl.readBytes();
            String skin = new String(byteArray, 0, byteArray.length);

            // load skin images
            rl = new ResourceLoader(this.basePath + this.skinName + "bg.png");
            byteArray = rl.readBytes();
            // Dropping the old reference first leaves the previous image unreachable while the new
            // one is decoded.
            this.backgroundImage = null;
            this.backgroundImage = Image.createImage(byteArray, 0, byteArray.length);
            rl = new ResourceLoader(this.basePath + this.skinName + "ln.png");
            byteArray = rl.readBytes();
            this.lineImage = null;
            this.lineImage = Image.createImage(byteArray, 0, byteArray.length);
            rl = new ResourceLoader(this.basePath + this.skinName + "dgts.png");
            byteArray = rl.readBytes();
            this.digitsImage = null;
            this.digitsImage = Image.createImage(byteArray, 0, byteArray.length);
            rl = new ResourceLoader(this.basePath + this.skinName + "vlm.png");
            byteArray = rl.readBytes();
            this.volumeImage = null;
            this.volumeImage = Image.createImage(byteArray, 0, byteArray.length);
            rl = new ResourceLoader(this.basePath + this.skinName + "sk.png");
            byteArray = rl.readBytes();
            this.seekImage = null;
            this.seekImage = Image.createImage(byteArray, 0, byteArray.length);
            rl = new ResourceLoader(this.basePath + this.skinName + "hnt.png");
            byteArray = rl.readBytes();
            this.hintImage = null;
            this.hintImage = Image.createImage(byteArray, 0, byteArray.length);
        
            // parse the skin definitions
            this.parseSkinDefinition(skin);
        } catch (Exception ex) {
            // a file skin that is missing or malformed gives way to the built-in skin for this width
            this.skinIndex = (this.getWidth() < 176) ? 1 : 0;
            this.loadSkin();
        }
    }

    private void parseSkinDefinition(String skinDef)
    {
        Hashtable settings = new Hashtable();

        // clear the settings table
        settings.clear();

        // parse the skin
        while(skinDef.length() != 0) {
            // get a new line
            int eol = skinDef.indexOf('\n');
            String line;

            if(eol != -1) {
                // read a line from the content and remove it
                line = skinDef.substring(0, eol).trim();
                skinDef = skinDef.substring(eol + 1);
            } else {
                // last line, no trailing linefeed
                line = skinDef.trim();
                skinDef = "";
            }

            // parse each line, get settings and values
            int equals;

            // Each line is split at its first colon, and lines without one are ignored. Keys are
            // case-sensitive. The value is not trimmed, so a space after the colon makes
            // Integer.parseInt fail below.
            if((equals = line.indexOf(':')) != -1)
                settings.put(line.substring(0, equals), line.substring(equals + 1));
        }

        // read all values and convert them to int
        this.timeX = Integer.parseInt("" + settings.get("timex"));
        this.timeY = Integer.parseInt("" + settings.get("timey"));
        this.volumeX = Integer.parseInt("" + settings.get("volumex"));
        this.volumeY = Integer.parseInt("" + settings.get("volumey"));
        this.tickerX = Integer.parseInt("" + settings.get("tickerx1"));
        this.tickerY = Integer.parseInt("" + settings.get("tickery1"));
        // Coordinates are inclusive, so x1 10 and x2 109 give a width of 100.
        this.tickerWidth = Integer.parseInt("" + settings.get("tickerx2")) - tickerX + 1;
        this.tickerHeight = Integer.parseInt("" + settings.get("tickery2")) - tickerY + 1;
        this.playlistX = Integer.parseInt("" + settings.get("playlistx1"));
        this.playlistY = Integer.parseInt("" + settings.get("playlisty1"));
        this.playlistWidth = Integer.parseInt("" + settings.get("playlistx2")) - playlistX + 1;
        this.playlistHeight = Integer.parseInt("" + settings.get("playlisty2")) - playlistY + 1;
        // The offsets are stored negated. offsetlinex:3 gives -3, so playlistX - offsetLineX draws
        // the line image 3 px to the right.
        this.offsetLineX = -Integer.parseInt("" + settings.get("offsetlinex"));
        this.offsetLineY = -Integer.parseInt("" + settings.get("offsetliney"));
        this.seekX = Integer.parseInt("" + settings.get("seekx1"));
        this.seekY = Integer.parseInt("" + settings.get("seeky1"));
        // Subtracts the knob width so the knob ends at x2 at 100 percent. For example, x1 10, x2
        // 109 and an 8 px seek image give 100 - 8 = 92. seekImage must therefore be loaded before
        // this method runs, which is why both loaders parse the definition last.
        this.seekWidth = Integer.parseInt("" + settings.get("seekx2")) - seekX + 1 - this.seekImage.getWidth();
        // seeky2 is parsed but not used
        Integer.parseInt("" + settings.get("seeky2"));
        // Colours are parsed as decimal, so white is written as 16777215, not in hex.
        this.playTextColor = Integer.parseInt("" + settings.get("playtextcolor"));
        this.tickerTextColor = Integer.parseInt("" + settings.get("tickertextcolor"));
        this.hintColor = Integer.parseInt("" + settings.get("hintcolor"));

        // calculate number of visible rows
        this.visibleRows = this.playlistHeight / this.fontHeight;
    }

    /*****************************************************************************
     ** timer tick
     *****************************************************************************/
    public final void onTick()
    {
        // eventually dim backlight
        if(System.currentTimeMillis() - this.lastActivity > 30000L)
            this.dimBacklight();

        // redraw
        this.repaint();
    }

    /*****************************************************************************
     ** key handlers
     *****************************************************************************/
    public final void onShortPress(final int keyCode)
    {
        // ignore key codes that can't be mapped to a game action
        try {
            // getGameAction throws for key codes that are not valid, and such keys are ignored
            // without resetting the idle timer.
            this.getGameAction(keyCode);
        } catch (Exception ex) {
            return;
        }

        // reset backlight
        this.resetIdleTimer();

        // check the pressed key
        if(keyCode == KEY_NUM0) {
            // Key 0 is tested before the game actions, and 1 and 3 before the arrows, so when a
            // key has both meanings the earlier test wins.
            this.tickerText = "";
            AudioPlayer.stop();
        } else if(this.getGameAction(keyCode) == Canvas.FIRE) {
            // FIRE always restarts the selected track, while key 3 resumes a paused one.
            this.playCurrent();
        } else if(keyCode == KEY_NUM1) {
            AudioPlayer.pause();
        } else if(keyCode == KEY_NUM3) {
            this.playOrResume();
        }
        // from here on everything is a gameaction
        else if(this.getGameAction(keyCode) == Canvas.LEFT) {
            AudioPlayer.seekBackward();
        } else if(this.getGameAction(keyCode) == Canvas.RIGHT) {
            AudioPlayer.seekForward();
        } else if(this.getGameAction(keyCode) == Canvas.DOWN) {
            this.advance(true);
        } else if(this.getGameAction(keyCode) == Canvas.UP) {
            this.retreat();
        }
        // numkeys etc. from here on
        else if(keyCode == KEY_NUM9) {
            AudioPlayer.toggleMute();
        } else if(keyCode == -23) {
            // show settings
            this.showProperties();
        } else if(keyCode == KEY_NUM7) {
            // show settings
            this.showProperties();
        } else if(keyCode == KEY_STAR) {
            AudioPlayer.volumeDown();
        } else if(keyCode == KEY_POUND) {
            AudioPlayer.volumeUp();
        }
    }

    public final void onRepeat(final int keyCode)
    {
        // reset backlight
        this.resetIdleTimer();

        // Only volume and seek repeat while a key is held. Up and down move one step per press.
        if(keyCode == KEY_STAR) {
            AudioPlayer.volumeDown();
        } else if(keyCode == KEY_POUND) {
            AudioPlayer.volumeUp();
        } else if(this.getGameAction(keyCode) == Canvas.RIGHT) {
            AudioPlayer.seekForward();
        } else if(this.getGameAction(keyCode) == Canvas.LEFT) {
            AudioPlayer.seekBackward();
        }
    }

    public final void onLongPress(final int keyCode)
    {
        // reset backlight
        this.resetIdleTimer();

        // check if 0 is long pressed
        if(keyCode == KEY_NUM0) {
            // A long press on 0 saves the settings and exits the application.
            this.saveSettings();
        } else if(keyCode == -23) {
            // toggle show clock setting
            this.showClock = !this.showClock;
        } else if(keyCode == KEY_NUM7) {
            // toggle show clock setting
            this.showClock = !this.showClock;
        }
    }

    /*****************************************************************************
     ** playerevent handlers
     *****************************************************************************/
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // check if we should play the next track
        if(event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.ERROR)) {
            // END_OF_MEDIA and ERROR both move to the next track, so a track that fails to play is
            // skipped.
            this.advance(false);
            this.playCurrent();
        }
    }

    /*****************************************************************************
     ** screen
     *****************************************************************************/
    public final void paint(Graphics g)
    {
        // time -1 draws dashes, Integer.MAX_VALUE draws nothing
        int time = -1, volume = 100;
        
        // clear screen
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        // draw background
        g.drawImage(this.backgroundImage, 0, 0, 0);

        // show ticker
        this.drawTicker(g);

        // show playlist
        this.drawPlaylist(g);

        // show time info if we're in playlist mode
        switch(this.screenMode) {
            case 1:
                // During the scan, dashes with a full volume bar alternate with an empty display
                // on each tick to form a busy indicator.
                if(this.getTickCount() % 2 == 0) {
                    time = -1;
                    volume = 100;
                } else {
                    time = Integer.MAX_VALUE;
                    volume = 0;
                }
                break;

            case 2:
                // CLOSED shows the number of tracks in place of a time. Started shows the
                // remaining time. Any other state blinks the time.
                if(AudioPlayer.getPlayerState() == Player.CLOSED) {
                    time = this.playlist.size();
                    volume = 100;
                } else if(AudioPlayer.getPlayerState() == Player.STARTED) {
                    time = AudioPlayer.getRemainingTime();
                    volume = AudioPlayer.getVolume();

                    this.drawSeek(g);
                } else if(this.getTickCount() % 2 == 0) {
                    time = AudioPlayer.getRemainingTime();
                    volume = AudioPlayer.getVolume();

                    this.drawSeek(g);
                } else {
                    time = -1;
                    volume = 0;
                }
                break;
        }

        // show clock instead if we're supposed to do this
        if(this.showClock) {
            Calendar now = Calendar.getInstance();
            // Shows the clock as HHMM, for example 14:07 becomes 1407.
            time = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
        }
        
        this.drawTime(g, time);
        this.drawVolume(g, volume);
        
        // show hint after long press
        if(this.showClock) {
            g.setColor(this.hintColor);
            // A box in hintColor offset 4 px down and right acts as a shadow behind the centred
            // hint image.
            g.fillRect((this.getWidth() - this.hintImage.getWidth()) / 2 + 4,
                       (this.getHeight() - this.hintImage.getHeight()) / 2 + 4,
                       this.hintImage.getWidth(),
                       this.hintImage.getHeight());
            g.drawImage(this.hintImage, (this.getWidth() - this.hintImage.getWidth()) / 2,
                        (this.getHeight() - this.hintImage.getHeight()) / 2,
                        0);
        }
    }

    private void drawTicker(Graphics g)
    {
        // clip ticker
        g.setClip(this.tickerX, this.tickerY, this.tickerWidth, this.tickerHeight);
        g.setColor(this.tickerTextColor);
        g.setFont(this.font);

        // get ticker text width
        int tickerWidth = this.font.stringWidth(this.tickerText + "     ");

        // reset ticker position if necessary
        if(!this.tickerText.equals(this.lastTickerText) || this.tickerOffset + this.charWidth >= tickerWidth)
            this.tickerOffset = 0;

        // set new ticker position or scroll to next characters
        if(tickerWidth <= this.tickerWidth)
            g.drawString(this.tickerText, this.tickerX, this.tickerY + (this.tickerHeight - this.fontHeight) / 2, 0);
        else
            g.drawString(this.tickerText + "     " + this.tickerText, this.tickerX - this.tickerOffset, this.tickerY + (this.tickerHeight - this.fontHeight) / 2, 0);

        g.setClip(0, 0, this.getWidth(), this.getHeight());

        // store ticker data for next paint() call
        this.lastTickerText = this.tickerText;
        this.tickerOffset += this.charWidth;
    }

    private void drawPlaylist(Graphics g)
    {
        // only show playlist when applicable
        if(this.screenMode == 2 && this.playlist.size() > 0) {
            g.setColor(this.playTextColor);

            // set rowY
            int rowY = this.playlistY;
            int elementCount = this.playlist.size();

            // show at most <visibleRows> rows, fewer if the playlist is shorter
            int rowsToPrint = Math.min(elementCount, topIndex + this.visibleRows);

            // show <rowsToPrint> entries
            for(int index = topIndex; index < rowsToPrint; index++) {
                // draw focus if we're on the right element in the list
                if(index == this.currentIndex) {
                    g.setClip(this.playlistX - this.offsetLineX, rowY - this.offsetLineY, this.playlistWidth + this.offsetLineX * 2, this.playlistHeight + this.offsetLineY * 2);
                    g.drawImage(this.lineImage, this.playlistX - this.offsetLineX, rowY - this.offsetLineY, 0);
                }

                // The row clip uses the line image height rather than the font height.
                g.setClip(this.playlistX, rowY, this.playlistWidth, this.lineImage.getHeight());

                // get last part of filename
                String filename = "" + this.playlist.elementAt(index);
                // Shows only the file name without folder or extension, so
                // "/a/mobile/audio/song.mp3" shows as "song".
                filename = filename.substring(filename.lastIndexOf('/') + 1);

                // strip file extension
                int extensionIndex;
                if((extensionIndex = filename.lastIndexOf('.')) != -1)
                    filename = filename.substring(0, extensionIndex);

                // write line
                g.drawString(filename, this.playlistX, rowY, 0);
                rowY += this.fontHeight;
            }

            g.setClip(0, 0, this.getWidth(), this.getHeight());
        }
    }

    private void drawSeek(Graphics g)
    {
        // calculate seek position
        int x = this.seekWidth * AudioPlayer.getProgressPercent() / 100;

        // draw seek
        g.drawImage(this.seekImage, this.seekX + x, this.seekY, 0);
    }

    /*****************************************************************************
     ** folder scan
     *****************************************************************************/
    private void rebuildPlaylist()
    {
        // distinguish between two modes:
        // -a normal play screen used in playlist mode
        // -a progress meter to show the scan progress
        this.tickerText = "";

        // stop audio
        AudioPlayer.stop();
        // Mode 1 hides the playlist in drawPlaylist while this thread clears and refills the
        // Vector that paint reads on the UI thread. Mode 2 is set again only after the scan is
        // done.
        this.screenMode = 1;

        // scroll playlist back to the top
        this.topIndex = 0;
        this.currentIndex = 0;

        // clear list, and a copy made in it
        this.playlist.removeAllElements();
        this.copyMode = true;

        // An exception stops the scan at that folder and keeps the tracks found so far.
        try {
            for(int index = 0; index < this.foldersList.size(); index++)
                this.scanFolder("" + this.foldersList.getString(index));
        } catch (Exception ex) {}

        // set ticker message
        if(this.playlist.size() == 0) {
            this.tickerText = "Folder is empty";
        } else {
            this.tickerText = "";
        }

        this.screenMode = 2;

        // set a new activity
        this.resetIdleTimer();
    }

    private void scanFolder(String folder)
    {
        // load folder with connector
        ResourceLoader loader = new ResourceLoader(folder);
        String[] fileArray = loader.list();

        // make sure the retrieved list is valid
        if(fileArray != null) {
            // scan all available files and folders in the given folder
            for(int index = 0; index < fileArray.length; index++) {
                ResourceLoader file = new ResourceLoader(fileArray[index]);
                file.load();

                // add any compatible files
                for(int typeIndex = 0; typeIndex < this.typesList.size(); typeIndex++) {
                    // Types match case-insensitively against the end of the path, so "mp3" matches
                    // "SONG.MP3". A file matching two listed types is added twice.
                    if(fileArray[index].toUpperCase().endsWith("." + this.typesList.getString(typeIndex).toUpperCase()))
                        this.playlist.addElement(fileArray[index]);
                }
            }
        }
    }

    /*****************************************************************************
     ** play the currently selected track
     *****************************************************************************/
    private void playCurrent()
    {
        // ignore if the playlist is empty
        if(this.playlist.size() > 0) {
            if(!ZenmeRen.noFileSupport)
                AudioPlayer.playFile("" + this.playlist.elementAt(this.currentIndex));
            else
                AudioPlayer.playResource("" + this.playlist.elementAt(this.currentIndex));

            this.tickerText = AudioPlayer.getTrackName();
        }
    }

    /*****************************************************************************
     ** play or resume
     *****************************************************************************/
    private void playOrResume()
    {
        if(AudioPlayer.getPlayerState() == Player.CLOSED) {
            this.playCurrent();
        } else {
            AudioPlayer.resume();
        }
    }

    /*****************************************************************************
     ** track advance/retreat
     *****************************************************************************/
    private void advance(boolean user)
    {
        // update current track index
        if(this.playlist.size() > 0) {
            // Shuffle applies only to automatic advances. The down key always steps in order.
            if(this.shuffle && !user) {
                // pick a new random index
                this.pickRandomIndex();

                // keep the index within the playlist
                if(this.currentIndex >= this.playlist.size())
                    this.currentIndex = this.playlist.size() - 1;

                // reset topIndex since we're showing the currently playing track
                this.topIndex = this.currentIndex;
            } else {
                this.currentIndex++;

                if(this.currentIndex > this.playlist.size() - 1) {
                    // reset to first track if we went past the last track
                    this.currentIndex = 0;
                    this.topIndex = 0;
                } else {
                    // update topIndex if needed
                    if(this.currentIndex > this.topIndex + this.visibleRows - 1)
                        this.topIndex++;
                }
            }
        }
    }

    private void retreat()
    {
        // update current track index
        if(this.playlist.size() > 0) {
            this.currentIndex--;

            if(this.currentIndex < 0) {
                // reset to last track if we went past the first track
                this.currentIndex = this.playlist.size() - 1;
                // Wrapping to the last track makes it the top row, so it is shown alone.
                this.topIndex = this.currentIndex;
            } else {
                // update topIndex if needed
                if(this.currentIndex < this.topIndex)
                    this.topIndex--;
            }
        }
    }

    /*****************************************************************************
     ** show properties
     *****************************************************************************/
    private void showProperties()
    {
        // The order of these entries must match the case numbers in commandAction: 0 Delete, 1
        // Copy/Paste, 2 List, 3 Folders, 4 Skins, 5 Shuffle, 6 Types, 7 Player mode, 8 About.
        // Inserting an entry shifts every later case. The list is rebuilt on each call so the
        // toggle labels show the current state.
        this.propertiesList = new List("Properties", Choice.IMPLICIT);
        this.propertiesList.append("Delete", null);

        if(this.copyMode)
            this.propertiesList.append("Copy", null);
        else
            this.propertiesList.append("Paste", null);

        this.propertiesList.append("List", null);
        this.propertiesList.append("Folders", null);
        this.propertiesList.append("Skins", null);

        if(!this.shuffle)
            this.propertiesList.append("Shuffle: Off", null);
        else
            this.propertiesList.append("Shuffle: On", null);

        this.propertiesList.append("Types", null);

        if(!ZenmeRen.noFileSupport)
            this.propertiesList.append("Player mode: file", null);
        else
            this.propertiesList.append("Player mode: stream", null);

        this.propertiesList.append("About", null);

        this.propertiesList.addCommand(this.propsBackCmd);
        this.propertiesList.addCommand(this.propsSelectCmd);
        this.propertiesList.setCommandListener(this);
        this.propertiesList.setSelectCommand(this.propsSelectCmd);

        // set the properties list
        this.midlet.display.setCurrent(this.propertiesList);
    }

    private void showMainScreen()
    {
        // foldersList and typesList are kept because they hold settings read by the scan.
        this.skinsList = null;
        this.listsList = null;
        this.propertiesList = null;

        // set the player screen
        this.midlet.display.setCurrent(this);
    }

    /*****************************************************************************
     ** commandlistener
     *****************************************************************************/
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == this.propsBackCmd) {
            this.showMainScreen();
        } else if(command == this.propsSelectCmd) {
            // get selected item
            int selected = this.propertiesList.getSelectedIndex();

            switch(selected) {
                case 0: // Delete
                    // delete currently selected item from the current list
                    if(this.playlist.size() > 0) {
                        this.playlist.removeElementAt(this.currentIndex);

                        // A copied track after this one moves up with it, and deleting the copied
                        // track itself drops the copy.
                        if(this.copiedIndex > this.currentIndex)
                            this.copiedIndex--;
                        else if(this.copiedIndex == this.currentIndex)
                            this.copyMode = true;
                        
                        // Removing the last track moves the cursor to the new last one. Removing
                        // the only track leaves both indexes at -1, which is harmless because
                        // every other use checks size first.
                        if(this.currentIndex >= this.playlist.size()) {
                            this.currentIndex = this.playlist.size() - 1;
                            this.topIndex = this.currentIndex;
                        }
                    }

                    this.showMainScreen();
                    break;

                case 1: // Copy/Paste
                    // copy can only occur when the playlist isn't empty
                    if(this.playlist.size() > 0) {
                        // The first select marks a track and the second moves it. copyMode flips
                        // only when the playlist is not empty.
                        if(this.copyMode) {
                            // select track to copy
                            this.copiedIndex = this.currentIndex;
                        } else {
                            // move copied element to the current position
                            String filename = "" + this.playlist.elementAt(this.copiedIndex);
                            // The track is removed before it is inserted, so the insert index
                            // refers to the shortened list. For example, A B C D with A copied at
                            // 0 and pasted at 2 gives B C A D.
                            this.playlist.removeElementAt(this.copiedIndex);
                            this.playlist.insertElementAt(filename, this.currentIndex);
                        }

                        // update copy mode
                        this.copyMode = !this.copyMode;
                    }
                    
                    this.showMainScreen();
                    break;

                case 2: // List
                    // create the List list
                    this.listsList = new List("List", Choice.IMPLICIT);

                    // read names of available lists
                    String[] listArray = SettingsStore.listNames();

                    // make sure there are relevant results
                    if(listArray != null) {
                        // read each list and show its name
                        for(int index = 0; index < listArray.length; index++) {
                            // make sure we don't mess up application settings
                            if(listArray[index].equals("folders") || listArray[index].equals("properties") || listArray[index].equals("masks"))
                                continue;

                            SettingsStore list = new SettingsStore(listArray[index]);
                            String[] trackArray = list.readList();

                            // only show lists with more than one entry
                            if(trackArray != null && trackArray.length > 1)
                                this.listsList.append(listArray[index], null);
                        }
                    }

                    this.listsList.addCommand(this.listsBackCmd);
                    this.listsList.addCommand(this.listsOpenCmd);
                    this.listsList.addCommand(this.listsSaveCmd);
                    this.listsList.addCommand(this.listsDeleteCmd);
                    this.listsList.setCommandListener(this);
                    this.listsList.setSelectCommand(this.listsOpenCmd);

                    // set the list
                    this.midlet.display.setCurrent(this.listsList);
                    break;

                case 3: // Folders
                    this.midlet.display.setCurrent(this.foldersList);
                    break;

                case 4: // Skins
                    // create the skin list
                    this.skinsList = new List("Skins", Choice.IMPLICIT);
                    this.skinsList.addCommand(this.skinsBackCmd);
                    this.skinsList.addCommand(this.skinsSelectCmd);
                    this.skinsList.setCommandListener(this);
                    this.skinsList.setSelectCommand(this.skinsSelectCmd);

                    // append built-in skins
                    this.skinsList.append("Standard", null);
                    // Two entries with the same label stand for built-in skins 0 and 1. The
                    // selected index becomes skinIndex, so file skins found below start at index 2
                    // and are loaded by name.
                    this.skinsList.append("Standard", null);

                    // read the files in the skin folder
                    ResourceLoader folder = new ResourceLoader(this.basePath);
                    String fullList[] = folder.list();

                    // add every skin definition file by name
                    for(int index = 0; index < fullList.length; index++) {
                        // check file extension
                        if(fullList[index].toUpperCase().endsWith(".LPS")) {
                            // get filename
                            String filename = fullList[index];
                            // The path and extension are stripped, for example "/skins/Blue.lps"
                            // gives "Blue". loadSkinFiles then rebuilds the file names from
                            // basePath and this name.
                            filename = filename.substring(filename.lastIndexOf('/') + 1);

                            // get display name
                            String name = filename.substring(0, filename.lastIndexOf('.'));
                            this.skinsList.append(name, null);
                        }
                    }

                    // set the skin list
                    this.midlet.display.setCurrent(this.skinsList);
                    break;

                case 5: // Shuffle
                    // update shuffle status
                    this.shuffle = !this.shuffle;
                    this.showMainScreen();
                    break;

                case 6: // Audio types
                    this.midlet.display.setCurrent(this.typesList);
                    break;

                case 7: // Streaming mode
                    // update play mode
                    ZenmeRen.noFileSupport = !ZenmeRen.noFileSupport;
                    this.showMainScreen();
                    break;

                case 8: // About
                    // show about splashscreen
                    ZenmeRen.showSplash(this.midlet.display, propertiesList, true);
                    break;
            }
        } else if(command == this.foldersBackCmd) {
            // save folder list
            String[] folderArray = new String[this.foldersList.size()];
            for(int index = 0; index < this.foldersList.size(); index++)
                folderArray[index] = "" + this.foldersList.getString(index);

            SettingsStore folders = new SettingsStore("folders");
            folders.saveList(folderArray);

            // return to properties list
            this.midlet.display.setCurrent(this.propertiesList);

            // rescan the folders
            this.restartScan();
        } else if(command == this.foldersDeleteCmd) {
            int selected = this.foldersList.getSelectedIndex();

            // ignore if nothing is selected in the list
            if(selected != -1)
                this.foldersList.delete(selected);
        } else if(command == this.foldersAddCmd) {
            // ask user for the folder to add (dialog 1)
            new InputForm(1, this.midlet.display, this, "New folder", "/x/mobile/audio/", 2, true);
        } else if(command == this.listsBackCmd) {
            this.showMainScreen();
        } else if(command == this.listsSaveCmd) {
            // save playlist (dialog 2)
            new InputForm(2, this.midlet.display, this, "List name", "", 2, true);
        } else if(command == this.listsOpenCmd) {
            int selected = this.listsList.getSelectedIndex();

            // ignore if nothing is selected in the list
            if(selected != -1) {
                // wait for a running scan, so that it adds no tracks to the opened list
                try {
                    this.refreshThread.join();
                } catch (InterruptedException ex) {}

                // scroll playlist to top
                this.topIndex = 0;
                this.currentIndex = 0;

                // clear currently loaded playlist, and a copy made in it
                this.playlist.removeAllElements();
                this.copyMode = true;

                // load track list
                SettingsStore list = new SettingsStore(this.listsList.getString(selected));
                String[] trackArray = list.readList();

                for(int index = 0; index < trackArray.length; index++)
                    this.playlist.addElement(trackArray[index]);
            }
            
            this.showMainScreen();
        } else if(command == this.listsDeleteCmd) {
            int selected = this.listsList.getSelectedIndex();

            // ignore if nothing is selected in the list
            if(selected != -1) {
                SettingsStore.delete(this.listsList.getString(selected));
                this.listsList.delete(selected);
            }
        } else if(command == this.skinsBackCmd) {
            this.showMainScreen();
        } else if(command == this.skinsSelectCmd) {
            int selected = this.skinsList.getSelectedIndex();

            if(selected != -1) {
                // scroll playlist to the current track
                this.topIndex = this.currentIndex;

                // update skin
                this.skinIndex = selected;
                this.skinName = this.skinsList.getString(selected);
                this.loadSkin();

                this.showMainScreen();
            }
        } else if(command == this.typesBackCmd) {
            // save list of types
            SettingsStore masks = new SettingsStore("masks");
            String[] maskArray = new String[this.typesList.size()];

            // copy list contents to an array
            for(int index = 0; index < this.typesList.size(); index++)
                maskArray[index] = "" + this.typesList.getString(index);

            masks.saveList(maskArray);

            // return to properties list
            this.midlet.display.setCurrent(this.propertiesList);

            // rescan the folders
            this.restartScan();
        } else if(command == this.typesAddCmd) {
            // ask user for the new type to include (dialog 3)
            new InputForm(3, this.midlet.display, this, "New type", "", 2, true);
        } else if(command == this.typesDeleteCmd) {
            int selected = this.typesList.getSelectedIndex();

            // ignore if nothing is selected in the list
            if(selected != -1)
                this.typesList.delete(selected);
        }
    }

    public final void handleDialogResult(int dialog, int result, String answer)
    {
        switch(dialog) {
            case 1: // add folder
                // make sure we exited the dialog with ok/done
                if(result == 1)
                    this.foldersList.append(answer, null);
                
                break;

            case 2: // save list
                // make sure we exited the dialog with ok/done, and don't mess up application settings
                if(result == 1 && !answer.equals("folders") && !answer.equals("properties") && !answer.equals("masks")) {
                    // save playlist
                    SettingsStore list = new SettingsStore(answer);

                    // convert Vector into list
                    String[] listArray = new String[this.playlist.size()];
                    
                    for(int index = 0; index < this.playlist.size(); index++)
                        listArray[index] = "" + this.playlist.elementAt(index);

                    // save list
                    list.saveList(listArray);
                }
                
                break;

            case 3: // add type
                // make sure we exited the dialog with ok/done
                if(result == 1)
                    this.typesList.append(answer, null);

                break;
        }
    }
}
