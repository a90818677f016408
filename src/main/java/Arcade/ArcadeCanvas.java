/*
 * A single full-screen GameCanvas acts as the static hub of a MIDlet. It forwards key presses to
 * the GameMidlet and draws two soft-key labels over the app's own paint. It also loads packed
 * resource files per world and language, plays music and sound through MMAPI players, and keeps
 * byte arrays in RecordStore. All state is static: setApp creates the one canvas instance that the
 * loaders and players use, and initialize must then build the strings, languages, item table and
 * font before soft keys are set. Resource ids carry a file number in the high 16 bits and an entry
 * index in the low 16; loadFile keeps the last file in memory and extractEntry slices entries out
 * of it.
 */
package Arcade;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class ArcadeCanvas extends GameCanvas implements PlayerListener
{
    /**
     * Set only by setVisible(false); while it is true, hideNotify does not pause the app.
     */
    private static boolean hidden;
    /**
     * Set by setVisible(true) so that the showNotify caused by that setCurrent is consumed once
     * without calling startApp.
     */
    private static boolean resumePending;
    /**
     * Item id shown on the left soft key, or -1 for none; keyPressed reports it with event type 3
     * when key -6 is pressed.
     */
    private static int leftSlot;
    private static String leftText;
    private static Image leftImage;
    /**
     * Priority of the left key, compared by setSoftKey when a new key is placed automatically.
     */
    private static int leftPriority;
    private static int rightSlot;
    private static String rightText;
    private static Image rightImage;
    private static int rightPriority;
    /**
     * Item table whose keys are the item id ORed with a tag in the top byte: 0 for the text id,
     * 0x1000000 for the label, 0x2000000 for the image, 0x3000000 for the priority.
     */
    private static Hashtable items;
    private static GameMidlet app;
    private static Font font;
    /**
     * paint draws only while forceRepaint holds this true, so repaints the system asks for on its
     * own draw nothing.
     */
    private static boolean repaintRequested;
    private static ArcadeCanvas instance;
    /**
     * Keys held down, in press order; keyStackTop is the index of the last one and is -1 when none
     * is held.
     */
    private static int[] keyStack;
    private static int keyStackTop;
    private static int lineHeight;
    /**
     * getDefaultPlayerIndex returns 0, so every player is created as audio/midi.
     */
    private static final String[] mimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };
    private static Player sfxPlayer;
    private static Player musicPlayer;
    /**
     * Resource id of the current music, -1 after stopMusicPlayer; resumeMusic rebuilds a closed
     * player from it.
     */
    private static int playingId;
    /**
     * 0 means sound effects are off; setSfxState stops the current effect when it is set to 0.
     */
    private static int sfxState;
    /**
     * 0 means music is off; playMusic does nothing then and setMusicState stops the player.
     */
    private static int musicState;
    private static int musicLoops;
    private static boolean vibrateEnabled;
    private static boolean lightsEnabled;
    /**
     * clearCacheMask drops the cached file only when its argument shares a bit with this value.
     */
    public static int cacheMask;
    /**
     * 0 reads resource files from the application jar, 1 reads them from a record store named by
     * the path.
     */
    private static int loadMode;
    /**
     * Path of the file now held in resourceData; loadFile skips the read when asked for the same
     * path again.
     */
    private static String loadedPath;
    private static byte[] resourceData;
    private static int langIndex;
    private static String[] langNames;
    private static String[][] langEntries;
    /**
     * Startup strings read from "/p", stored at their one-byte tag minus 1, so getString(7)
     * returns strings[6].
     */
    private static String[] strings;
    /**
     * When not -1, this index into DCArcade.worldNames replaces DCArcade.currentWorld as the
     * folder used by loadResource and readString.
     */
    private static int forcedLang;
    /**
     * writeRecord returns before touching storage while this is true.
     */
    private static boolean writesBlocked;
    /**
     * Keypad letter tables built lazily per input mode by getCharMap.
     */
    private static char[][][] charMap;
    private static GameScreen sharedScreen;
    
    public ArcadeCanvas() {
        // Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated.
        super(false);
        this.setFullScreenMode(true);
        // Room for five held keys; keyPressed grows the array by one slot whenever it is full.
        ArcadeCanvas.keyStack = new int[5];
        ArcadeCanvas.keyStackTop = -1;
    }
    
    public static void stopMusic() {
        if (ArcadeCanvas.musicPlayer != null) {
            try {
                ArcadeCanvas.musicPlayer.stop();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Loads an image from another world's folder by setting forcedLang around getImage; it is
     * reset to -1 afterwards, not to any earlier value, so such calls do not nest.
     */
    public static Image getImageInLang(final int id, final int forcedLang) {
        ArcadeCanvas.forcedLang = forcedLang;
        final Image image = getImage(id);
        ArcadeCanvas.forcedLang = -1;
        return image;
    }
    
    /**
     * Example: with stack [4, 7, 4] and top 2, releasing 4 counts k=1 at slot 0, moves 7 into slot
     * 0, counts k=2 at slot 2, and leaves top 0 with stack [7].
     */
    protected final void keyReleased(final int keyCode) {
        int k = 0;
        // Removes every stacked copy of the released key in one pass: k counts matches seen so far
        // and each other slot is shifted down by k, so the stack stays packed with order kept.
        for (int i = 0; i <= ArcadeCanvas.keyStackTop; ++i) {
            if (ArcadeCanvas.keyStack[i] == keyCode) {
                ++k;
            }
            else {
                ArcadeCanvas.keyStack[i - k] = ArcadeCanvas.keyStack[i];
            }
        }
        ArcadeCanvas.keyStackTop -= k;
        // Soft keys -6 and -7 are reported only on press, as their item id with type 3, so their
        // release is not forwarded.
        if (keyCode == -6 || keyCode == -7) {
            return;
        }
        ArcadeCanvas.app.onKeyEvent(keyCode, 1);
    }
    
    /**
     * Example: with cacheMask 4, clearCacheMask(4) or clearCacheMask(6) drops the cached file,
     * while clearCacheMask(2) keeps it.
     */
    public static void clearCacheMask(final int n) {
        if ((n & ArcadeCanvas.cacheMask) != 0x0) {
            ArcadeCanvas.loadedPath = null;
            ArcadeCanvas.resourceData = null;
        }
    }
    
    public static void stopMusicPlayer() {
        // Resetting playingId means resumeMusic cannot restart this track; only playMusic starts
        // music again.
        closePlayer(ArcadeCanvas.musicPlayer);
        ArcadeCanvas.musicPlayer = null;
        ArcadeCanvas.playingId = -1;
    }
    
    /**
     * Any Throwable from pauseApp is swallowed so the platform callback never fails.
     */
    protected final void hideNotify() {
        try {
            if (!ArcadeCanvas.hidden) {
                ArcadeCanvas.app.pauseApp();
            }
        }
        catch (Throwable t) {}
    }
    
    /**
     * Example: n = 0x00030002 reads entry 2 of "/<world>/r3.b"; -1 gives null without touching the
     * cache.
     */
    public static byte[] loadResource(final int n) {
        final int n2 = (ArcadeCanvas.forcedLang != -1) ? ArcadeCanvas.forcedLang : DCArcade.currentWorld;
        byte[] entry = null;
        if (n != -1) {
            // High 16 bits select the resource file, low 16 bits the entry inside it
            final int n3 = n >>> 16;
            final int n4 = n & 0xFFFF;
            loadFile("/" + DCArcade.worldNames[n2] + "/" + "r" + n3 + ".b");
            entry = extractEntry(n4);
        }
        return entry;
    }
    
    /**
     * Code 0 reports every held key as released (type 1) and empties the stack; code 2 queries the
     * music's media time and discards it; keyPressed passes 3, which matches neither branch.
     */
    public static void handleMediaEvent(final int n) {
        if (n == 0) {
            for (int i = 0; i <= ArcadeCanvas.keyStackTop; ++i) {
                ArcadeCanvas.app.onKeyEvent(ArcadeCanvas.keyStack[i], 1);
            }
            ArcadeCanvas.keyStackTop = -1;
        }
        if (n == 2 && ArcadeCanvas.musicPlayer != null && ArcadeCanvas.musicPlayer.getState() != Player.CLOSED) {
            ArcadeCanvas.musicPlayer.getMediaTime();
        }
    }
    
    protected final void keyRepeated(final int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            return;
        }
        // Type 2 marks an auto-repeat; soft keys are not repeated.
        ArcadeCanvas.app.onKeyEvent(keyCode, 2);
    }
    
    /**
     * Updates the stored label and, when the item is on a soft key now, the text drawn there at
     * once.
     */
    public static void setLabel(final int n, final String s) {
        ArcadeCanvas.items.put(new Integer(0x1000000 | n), s);
        if (ArcadeCanvas.leftSlot == n) {
            ArcadeCanvas.leftText = s;
        }
        if (ArcadeCanvas.rightSlot == n) {
            ArcadeCanvas.rightText = s;
        }
    }
    
    public static void stopSfx() {
        closePlayer(ArcadeCanvas.sfxPlayer);
        ArcadeCanvas.sfxPlayer = null;
    }
    
    public static void setApp(final GameMidlet app) {
        // The canvas is created only once; later calls just swap the app that receives events.
        if (ArcadeCanvas.instance == null) {
            ArcadeCanvas.instance = new ArcadeCanvas();
        }
        ArcadeCanvas.app = app;
    }
    
    public static void setVisible(final boolean b) {
        if (b) {
            ArcadeCanvas.hidden = false;
            ArcadeCanvas.resumePending = true;
            // resumePending is set before setCurrent so that the showNotify this triggers does not
            // also call startApp.
            GameMidlet.setCurrent(ArcadeCanvas.instance);
        }
        else {
            ArcadeCanvas.hidden = true;
        }
    }
    
    public static void clearSoftKeys() {
        ArcadeCanvas.leftSlot = -1;
        ArcadeCanvas.leftImage = null;
        ArcadeCanvas.leftText = null;
        ArcadeCanvas.rightSlot = -1;
        ArcadeCanvas.rightImage = null;
        ArcadeCanvas.rightText = null;
    }
    
    public static DataInputStream openStream(final int n) {
        if (n != -1) {
            // Precondition: the resource must load, since a null array here makes
            // ByteArrayInputStream throw.
            return new DataInputStream(new ByteArrayInputStream(loadResource(n)));
        }
        return null;
    }
    
    public static boolean isVibrating() {
        return ArcadeCanvas.vibrateEnabled;
    }
    
    public static void clearCache() {
        ArcadeCanvas.loadedPath = null;
        ArcadeCanvas.resourceData = null;
    }
    
    public static void playMusic(final int n, final int n2) {
        // A stored id of -1 or music turned off leaves the current player untouched.
        if (ArcadeCanvas.musicState != 0 && n != -1) {
            // Any effect is stopped and the old music closed before the new player starts, so only
            // one player is live at a time.
            stopSfx();
            stopMusicPlayer();
            ArcadeCanvas.musicLoops = n2;
            ArcadeCanvas.musicPlayer = startPlayer(n, n2);
            ArcadeCanvas.playingId = n;
        }
    }
    
    /**
     * The layout works in a fixed 240x320 space, whatever size the canvas really has.
     */
    public static int getScreenWidth() {
        return 240;
    }
    
    private static int readIntAt(final int n) {
        // Big-endian read of four bytes: 00 00 01 02 gives 258.
        return (ArcadeCanvas.resourceData[n] & 0xFF) << 24 | (ArcadeCanvas.resourceData[n + 1] & 0xFF) << 16 | (ArcadeCanvas.resourceData[n + 2] & 0xFF) << 8 | (ArcadeCanvas.resourceData[n + 3] & 0xFF);
    }
    
    public static int getSfxState() {
        return ArcadeCanvas.sfxState;
    }
    
    public static int mapKeyToDigit(final int n) {
        // Digit, star and pound codes are returned unchanged; other keys are mapped by game action
        // to the keypad digit with the same direction.
        if ((n >= KEY_NUM0 && n <= KEY_NUM9) || n == KEY_STAR || n == KEY_POUND) {
            return n;
        }
        int gameAction = 0;
        // getGameAction throws for codes that are not valid key codes; the catch turns that into a
        // result of 0.
        try {
            gameAction = ArcadeCanvas.instance.getGameAction(n);
        }
        catch (Exception ex) {}
        if (gameAction != 0) {
            // FIRE gives KEY_NUM5, UP 2, DOWN 8, LEFT 4 and RIGHT 6; other actions give 0.
            return (gameAction == FIRE) ? KEY_NUM5 : ((gameAction == UP) ? KEY_NUM2 : ((gameAction == DOWN) ? KEY_NUM8 : ((gameAction == LEFT) ? KEY_NUM4 : ((gameAction == RIGHT) ? KEY_NUM6 : 0))));
        }
        return 0;
    }
    
    public static int getLang() {
        return ArcadeCanvas.langIndex;
    }
    
    public static String getStringInLang(final int id, final int forcedLang) {
        ArcadeCanvas.forcedLang = forcedLang;
        final String string = readString(id);
        ArcadeCanvas.forcedLang = -1;
        return string;
    }
    
    public static void initialize() {
        GameMidlet.prepareIo();
        ArcadeCanvas.strings = new String[21];
        try {
            // "/p" holds pairs of a tag byte and a UTF string, read until end of file; a missing
            // stream leaves all entries null.
            final DataInputStream dataInputStream = new DataInputStream(ArcadeCanvas.instance.getClass().getResourceAsStream("/p"));
            try {
                while (true) {
                    ArcadeCanvas.strings[dataInputStream.readByte() - 1] = dataInputStream.readUTF();
                }
            }
            catch (EOFException ex) {
                dataInputStream.close();
            }
        }
        catch (Exception ex2) {}
        int n = 0;
        final Vector vector = new Vector();
        String langName;
        // Languages are probed as 0, 1, 2... until string id 1 cannot be read for that index,
        // which happens once its file "l<n>_0.b" is missing.
        do {
            setLang(n);
            if ((langName = readString(1)) != null) {
                ++n;
                // Each language adds three strings in this order: entry 0, its name (entry 1) and
                // entry 91, all from file 0 of that language.
                vector.addElement(readString(0));
                vector.addElement(langName);
                vector.addElement(readString(91));
            }
        } while (langName != null);
        ArcadeCanvas.langEntries = new String[n][2];
        ArcadeCanvas.langNames = new String[n];
        int n2 = 0;
        int langIndex = 0;
        for (int i = 0; i < n; ++i) {
            ArcadeCanvas.langEntries[i][0] = (String)vector.elementAt(n2++);
            ArcadeCanvas.langNames[i] = (String)vector.elementAt(n2++);
            // The language whose name equals startup string 7 becomes the default; if none
            // matches, language 0 is used.
            if (ArcadeCanvas.langNames[i].equals(ArcadeCanvas.strings[6])) {
                langIndex = i;
            }
            ArcadeCanvas.langEntries[i][1] = (String)vector.elementAt(n2++);
        }
        // Resets the index left past the last language by the probing loop.
        setLang(langIndex);
        ArcadeCanvas.items = new Hashtable();
        ArcadeCanvas.leftSlot = -1;
        ArcadeCanvas.rightSlot = -1;
        ArcadeCanvas.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Line height is the font height plus three 2-pixel margins.
        ArcadeCanvas.lineHeight = ArcadeCanvas.font.getHeight() + 2 + 2 + 2;
    }
    
    private static Player createPlayer(final int n) {
        try {
            // The whole resource is loaded into memory before the player is created; any failure
            // gives null.
            final Player player = Manager.createPlayer(new ByteArrayInputStream(loadResource(n)), ArcadeCanvas.mimeTypes[getDefaultPlayerIndex()]);
            // Every player reports to this canvas, whose playerUpdate acts on no event.
            player.addPlayerListener(ArcadeCanvas.instance);
            return player;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public static void forceRepaint() {
        ArcadeCanvas.repaintRequested = true;
        ArcadeCanvas.instance.repaint();
        // serviceRepaints blocks until paint has run, so paint sees the flag as true before it is
        // cleared.
        ArcadeCanvas.instance.serviceRepaints();
        ArcadeCanvas.repaintRequested = false;
    }
    
    public static void flashLights() {
        if (ArcadeCanvas.lightsEnabled) {
            // Light 0 is set to level 100 through the Nokia device API, and only while lights are
            // enabled.
            DeviceControl.setLights(0, 100);
        }
    }
    
    public static void setWritesEnabled(final boolean b) {
        ArcadeCanvas.writesBlocked = !b;
    }
    
    public static byte[] readRecord(final String name) {
        GameMidlet.prepareIo();
        byte[] record = null;
        try {
            // Opened without create, so a missing store gives null, as does any other failure.
            final RecordStore open = RecordStore.openRecordStore(name, false);
            // Only record 1 is read; writeRecord keeps each store to one record so its data is
            // record 1.
            record = open.getRecord(1);
            open.closeRecordStore();
        }
        catch (Exception ex) {}
        return record;
    }
    
    public static String[][] getLangTable() {
        return ArcadeCanvas.langEntries;
    }
    
    public static void putItem(final int n, final int n2, final Image image, final int n3) {
        // The top byte of the key selects the field: text id, label, image, priority
        ArcadeCanvas.items.put(new Integer(0x0 | n), new Integer(n2));
        // The label is resolved from the text id now, in the current language, and is not
        // refreshed if the language changes later.
        ArcadeCanvas.items.put(new Integer(0x1000000 | n), readString(n2));
        if (image != null) {
            ArcadeCanvas.items.put(new Integer(0x2000000 | n), image);
        }
        ArcadeCanvas.items.put(new Integer(0x3000000 | n), new Integer(n3));
    }
    
    /**
     * File layout: bytes 4..7 hold the entry count, and from byte 8 there is one absolute offset
     * per entry.
     */
    private static byte[] extractEntry(final int n) {
        final int length = ArcadeCanvas.resourceData.length;
        final int count = readIntAt(4);
        byte[] b = null;
        final int offset = readIntAt(8 + n * 4);
        // Each entry ends where the next starts, and the last runs to the end of the file.
        // Example: count 3, offsets 20, 50, 90 and length 120 give entry 1 as 40 bytes at 50 and
        // entry 2 as 30 bytes at 90.
        final int size = (n == count - 1) ? (length - offset) : (readIntAt(8 + n * 4 + 4) - offset);
        b = new byte[size];
        System.arraycopy(ArcadeCanvas.resourceData, offset, b, 0, size);
        return b;
    }
    
    public static void setMusicState(final int musicState) {
        ArcadeCanvas.musicState = musicState;
        if (ArcadeCanvas.musicState == 0) {
            stopMusicPlayer();
        }
        else {
            // Closing first puts the player in CLOSED, so resumeMusic rebuilds it from playingId
            // and musicLoops.
            closePlayer(ArcadeCanvas.musicPlayer);
            resumeMusic();
        }
    }
    
    public final void paint(final Graphics graphics) {
        // Soft keys are drawn after the app so that they sit on top of its frame.
        if (ArcadeCanvas.repaintRequested) {
            ArcadeCanvas.app.paint(graphics);
            drawSoftKeys(graphics);
        }
    }
    
    private static Player startPlayer(final int n, final int loopCount) {
        Player player = null;
        try {
            // A null player from createPlayer throws here, is caught, and null is returned.
            player = createPlayer(n);
            // Prefetch is skipped when the player is already there.
            if (player.getState() != Player.PREFETCHED) {
                player.prefetch();
            }
            player.setLoopCount(loopCount);
            final VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            if (volumeControl != null) {
                // Volume is set to the MMAPI maximum of 100 when the control exists.
                volumeControl.setLevel(100);
            }
            player.start();
        }
        catch (Exception ex) {}
        // The player is returned even when a step after creation failed.
        return player;
    }
    
    public static void writeRecord(final String s, final byte[] array) {
        GameMidlet.prepareIo();
        if (ArcadeCanvas.writesBlocked) {
            return;
        }
        try {
            // Deleting the whole store first means the new data lands in a fresh store as record
            // 1, which readRecord expects.
            RecordStore.deleteRecordStore(s);
        }
        catch (Exception ex2) {}
        // A null array only deletes the store.
        if (array != null) {
            try {
                final RecordStore open = RecordStore.openRecordStore(s, true);
                open.addRecord(array, 0, array.length);
                open.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }
    
    protected final void keyPressed(final int n) {
        handleMediaEvent(3);
        // Soft keys are pushed too, so handleMediaEvent(0) later reports them as released along
        // with the others.
        ++ArcadeCanvas.keyStackTop;
        if (ArcadeCanvas.keyStackTop >= ArcadeCanvas.keyStack.length) {
            final int[] keyStack = ArcadeCanvas.keyStack;
            System.arraycopy(keyStack, 0, ArcadeCanvas.keyStack = new int[keyStack.length + 1], 0, keyStack.length);
        }
        ArcadeCanvas.keyStack[ArcadeCanvas.keyStackTop] = n;
        if (n == -6) {
            if (ArcadeCanvas.leftSlot != -1) {
                ArcadeCanvas.app.onKeyEvent(ArcadeCanvas.leftSlot, 3);
            }
        }
        else {
            if (n == -7) {
                if (ArcadeCanvas.rightSlot != -1) {
                    ArcadeCanvas.app.onKeyEvent(ArcadeCanvas.rightSlot, 3);
                }
                return;
            }
            // Keys other than the soft keys are reported with type 0 for a press.
            ArcadeCanvas.app.onKeyEvent(n, 0);
        }
    }
    
    public static void setSfxState(final int sfxState) {
        ArcadeCanvas.sfxState = sfxState;
        if (ArcadeCanvas.sfxState == 0) {
            stopSfx();
        }
    }
    
    private static void loadFile(final String loadedPath) {
        // A repeated path costs nothing; any other path replaces the single cached file.
        if (loadedPath.equals(ArcadeCanvas.loadedPath)) {
            return;
        }
        GameMidlet.prepareIo();
        ArcadeCanvas.loadedPath = loadedPath;
        try {
            switch (ArcadeCanvas.loadMode) {
                case 0: {
                    // The first four bytes hold the total file length
                    ArcadeCanvas.resourceData = new byte[4];
                    final InputStream stream = ArcadeCanvas.instance.getClass().getResourceAsStream(loadedPath);
                    stream.read(ArcadeCanvas.resourceData, 0, 4);
                    final int total = readIntAt(0);
                    // The header is not copied, so bytes 0..3 of the new array stay zero; reading
                    // starts at 4 so that table offsets count from the start of the file.
                    ArcadeCanvas.resourceData = new byte[total];
                    int n = 4;
                    // read may return fewer bytes than asked, so it is called until the array is
                    // full.
                    while (n < total) {
                        n += stream.read(ArcadeCanvas.resourceData, n, total - n);
                    }
                    stream.close();
                    break;
                }
                case 1: {
                    ArcadeCanvas.resourceData = readRecord(loadedPath);
                    break;
                }
            }
        }
        catch (Exception ex) {
            // A failed load clears the cache so the next call tries the file again.
            ArcadeCanvas.loadedPath = null;
            ArcadeCanvas.resourceData = null;
        }
    }
    
    public static String formatArgs(String s, final String[] array) {
        try {
            // One argument fills "%U"; several fill "%0U", "%1U" and so on. Example: "%0U of %1U"
            // with {"3", "5"} gives "3 of 5". A null array throws, is caught, and the text comes
            // back unchanged.
            switch (array.length) {
                case 1: {
                    s = replacePlaceholder(s, "%U", array[0]);
                    break;
                }
                default: {
                    for (int i = 0; i < array.length; ++i) {
                        s = replacePlaceholder(s, "%" + i + "U", array[i]);
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {}
        return s;
    }
    
    public static int getMusicState() {
        return ArcadeCanvas.musicState;
    }
    
    public static Image getImage(final int n) {
        Image image = null;
        if (n != -1) {
            final byte[] data = loadResource(n);
            // A missing resource or bad image data throws out of here; only -1 gives null.
            image = Image.createImage(data, 0, data.length);
        }
        return image;
    }
    
    public static String readString(final int n) {
        final int n2 = (ArcadeCanvas.forcedLang != -1) ? ArcadeCanvas.forcedLang : DCArcade.currentWorld;
        String utf = null;
        if (n != -1) {
            try {
                final int n3 = n >>> 16;
                final int n4 = n & 0xFFFF;
                loadFile("/" + DCArcade.worldNames[n2] + "/" + "l" + ArcadeCanvas.langIndex + "_" + n3 + ".b");
                final byte[] entry = extractEntry(n4);
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(entry));
                utf = dataInputStream.readUTF();
                dataInputStream.close();
            }
            catch (Exception ex) {}
        }
        else {
            // Id -1 stands for an empty text.
            utf = "";
        }
        return utf;
    }
    
    public static int getLineHeight() {
        return ArcadeCanvas.lineHeight;
    }
    
    public static void setLang(final int langIndex) {
        ArcadeCanvas.langIndex = langIndex;
    }
    
    /**
     * Models always come from the current world's folder, as forcedLang is not consulted here.
     */
    public static Object3D[] loadModel(final String s) throws IOException {
        String str;
        if (s.startsWith("/")) {
            str = "/" + DCArcade.worldNames[DCArcade.currentWorld] + s + ".b";
        }
        else {
            str = "/" + DCArcade.worldNames[DCArcade.currentWorld] + "/" + s + ".b";
        }
        return Loader.load(str);
    }
    
    public static void resumeMusic() {
        // Nothing happens when music is off or no track was started.
        if (ArcadeCanvas.musicState == 0 || ArcadeCanvas.musicPlayer == null) {
            return;
        }
        try {
            // A closed player is rebuilt from the stored id; one that is only stopped is started
            // again where it stopped.
            if (ArcadeCanvas.musicPlayer.getState() == Player.CLOSED) {
                ArcadeCanvas.musicPlayer = startPlayer(ArcadeCanvas.playingId, ArcadeCanvas.musicLoops);
            }
            else {
                ArcadeCanvas.musicPlayer.start();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Precondition: putItem must have stored a priority for n, or the intValue call below throws.
     * Mode 0 places the key by priority, mode 1 on the left, any other mode on the right.
     */
    public static void setSoftKey(final int n, final int n2) {
        final String s = (String)ArcadeCanvas.items.get(new Integer(0x1000000 | n));
        final Image image = (Image)ArcadeCanvas.items.get(new Integer(0x2000000 | n));
        final int intValue = ((Integer)ArcadeCanvas.items.get(new Integer(0x3000000 | n))).intValue();
        int n3 = 1;
        int displaced = -1;
        switch (n2) {
            case 0: {
                // Place by priority; a displaced key is moved to the other side
                if (intValue == 0 || intValue == 1) {
                    if (ArcadeCanvas.leftSlot != -1) {
                        if (intValue < ArcadeCanvas.leftPriority) {
                            n3 = 1;
                            displaced = ArcadeCanvas.leftSlot;
                        }
                        else {
                            n3 = 0;
                        }
                    }
                }
                else if (ArcadeCanvas.rightSlot == -1) {
                    n3 = 0;
                }
                else if (intValue > ArcadeCanvas.rightPriority) {
                    n3 = 0;
                    displaced = ArcadeCanvas.rightSlot;
                }
                if (displaced != -1) {
                    // clearSoftKeys empties both sides before the displaced key is put back, so
                    // only the displaced key and the new key remain.
                    clearSoftKeys();
                    if (n3 != 0) {
                        setSoftKey(displaced, 3);
                    }
                    else {
                        setSoftKey(displaced, 1);
                    }
                }
                break;
            }
            case 1: {
                break;
            }
            default: {
                n3 = 0;
                break;
            }
        }
        if (n3 != 0) {
            ArcadeCanvas.leftSlot = n;
            ArcadeCanvas.leftImage = image;
            ArcadeCanvas.leftText = s;
            ArcadeCanvas.leftPriority = intValue;
        }
        else {
            ArcadeCanvas.rightSlot = n;
            ArcadeCanvas.rightImage = image;
            ArcadeCanvas.rightText = s;
            ArcadeCanvas.rightPriority = intValue;
        }
    }
    
    /**
     * Registered on every player by createPlayer; no event is acted on.
     */
    public final void playerUpdate(final Player player, final String s, final Object o) {
    }
    
    private static String replacePlaceholder(final String str, final String str2, final String str3) {
        // Only the first match is replaced, so a placeholder used twice keeps its second copy.
        final int index = str.indexOf(str2);
        if (index >= 0) {
            return str.substring(0, index) + str3 + str.substring(index + str2.length());
        }
        return str;
    }
    
    public static int getScreenHeight() {
        return 320;
    }
    
    private static void closePlayer(final Player player) {
        if (player != null) {
            try {
                player.close();
            }
            catch (Exception ex) {}
        }
    }
    
    public static String getLangName() {
        return ArcadeCanvas.langNames[ArcadeCanvas.langIndex];
    }
    
    protected final void showNotify() {
        // The first showNotify after setVisible(true) is absorbed; any other showNotify restarts
        // the app through startApp.
        if (ArcadeCanvas.resumePending) {
            ArcadeCanvas.resumePending = false;
        }
        else {
            try {
                ArcadeCanvas.app.startApp();
            }
            catch (Throwable t) {}
        }
    }
    
    private static void drawSoftKeys(final Graphics graphics) {
        // The clip is reset to the full screen so that a clip left by the app cannot cut off the
        // labels.
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
        final int screenWidth = getScreenWidth();
        // Baseline at 318, leaving a 2-pixel margin at the bottom of the 320-pixel screen.
        final int n = getScreenHeight() - 2;
        final int n2 = Graphics.BOTTOM | Graphics.LEFT;
        graphics.setFont(ArcadeCanvas.font);
        if (ArcadeCanvas.leftSlot != -1) {
            if (ArcadeCanvas.leftImage != null) {
                // The image bottom sits 2 pixels above the screen edge.
                graphics.drawImage(ArcadeCanvas.leftImage, 2, n - ArcadeCanvas.leftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            else {
                // Black outline around white text
                final int n3 = 2;
                // Text sits one pixel higher than the images; its centre copy is at x 3 and y 317,
                // anchored bottom-left.
                final int n4 = n - 1;
                graphics.setColor(0);
                graphics.drawString(ArcadeCanvas.leftText, n3, n4, n2);
                graphics.drawString(ArcadeCanvas.leftText, n3 + 1, n4 - 1, n2);
                graphics.drawString(ArcadeCanvas.leftText, n3 + 2, n4, n2);
                graphics.drawString(ArcadeCanvas.leftText, n3 + 1, n4 + 1, n2);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(ArcadeCanvas.leftText, n3 + 1, n4, n2);
            }
        }
        if (ArcadeCanvas.rightSlot != -1) {
            if (ArcadeCanvas.rightImage != null) {
                // The right image's right edge sits 2 pixels inside the screen, at x 238.
                graphics.drawImage(ArcadeCanvas.rightImage, screenWidth - 2 - ArcadeCanvas.rightImage.getWidth(), n - ArcadeCanvas.rightImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            else {
                final int n5 = screenWidth - 2;
                final int n6 = n - 1;
                graphics.setColor(0);
                // The right key's text ends 2 pixels from the right edge.
                graphics.drawString(ArcadeCanvas.rightText, n5 - 1, n6, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(ArcadeCanvas.rightText, n5, n6 - 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(ArcadeCanvas.rightText, n5 + 1, n6, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(ArcadeCanvas.rightText, n5, n6 + 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(ArcadeCanvas.rightText, n5, n6, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
    
    public static void setVibrateEnabled(final boolean vibrateEnabled) {
        if (!vibrateEnabled) {
            // vibrate(0) stops any vibration already running when the option is turned off.
            Display.getDisplay(ArcadeCanvas.app).vibrate(0);
        }
        ArcadeCanvas.vibrateEnabled = vibrateEnabled;
    }
    
    public static String getString(final int n) {
        // Ids are 1-based tags from "/p"; 0 or above 21 is out of range.
        return ArcadeCanvas.strings[n - 1];
    }
    
    /**
     * n is a key code and n2 an input mode: mode 0 is letters with '1' and '_' on key 1, mode 1 is
     * letters with punctuation on key 1 and a space on pound, mode 2 is digits only. Example:
     * KEY_NUM2 in mode 0 gives A, B, C, 2. The arrays returned are the shared cached ones.
     */
    public static char[] getCharMap(final int n, final int n2) {
        if (ArcadeCanvas.charMap == null) {
            ArcadeCanvas.charMap = new char[5][][];
        }
        if (ArcadeCanvas.charMap[n2] == null) {
            if (n2 == 0) {
                ArcadeCanvas.charMap[0] = new char[][] { { '0' }, { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
                // Replaces key 1's entry after the table is built, so only key 1 differs between
                // modes 0 and 1.
                ArcadeCanvas.charMap[0][1] = new char[] { '1', '_' };
            }
            else if (n2 == 1) {
                ArcadeCanvas.charMap[1] = new char[][] { { '0' }, { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
                ArcadeCanvas.charMap[1][1] = new char[] { '1', '.', ',', '?', '!', '\'', '-', '(', ')', ':', ';' };
            }
            else if (n2 == 2) {
                ArcadeCanvas.charMap[2] = new char[][] { { '0' }, { '1' }, { '2' }, { '3' }, { '4' }, { '5' }, { '6' }, { '7' }, { '8' }, { '9' } };
            }
        }
        // Key codes KEY_NUM0 to KEY_NUM9 map to table rows 0 to 9.
        if (n >= KEY_NUM0 && n <= KEY_NUM9) {
            return ArcadeCanvas.charMap[n2][n - KEY_NUM0];
        }
        if (n2 == 0) {
            return null;
        }
        if (n2 == 1) {
            if (n == KEY_POUND) {
                return new char[] { ' ' };
            }
            return null;
        }
        else {
            if (n2 == 2) {
                return null;
            }
            return null;
        }
    }
    
    public static void vibrate(final int n) {
        if (ArcadeCanvas.vibrateEnabled) {
            // Duration is in milliseconds, and the call does nothing while vibration is turned
            // off.
            Display.getDisplay(ArcadeCanvas.app).vibrate(n);
        }
    }
    
    public static void removeItem(final int n) {
        // Clears all four tagged entries, including any image that putItem stored.
        ArcadeCanvas.items.remove(new Integer(0x0 | n));
        ArcadeCanvas.items.remove(new Integer(0x1000000 | n));
        ArcadeCanvas.items.remove(new Integer(0x2000000 | n));
        ArcadeCanvas.items.remove(new Integer(0x3000000 | n));
    }
    
    public static GameScreen getHelper() {
        // One GameScreen is created on first use and shared by all later callers.
        if (ArcadeCanvas.sharedScreen == null) {
            ArcadeCanvas.sharedScreen = new GameScreen();
        }
        return ArcadeCanvas.sharedScreen;
    }
    
    public static ZeroProvider createZeroProvider() {
        return new ZeroProvider();
    }
    
    private static int getDefaultPlayerIndex() {
        // Always 0, which selects audio/midi from mimeTypes.
        return 0;
    }
    
    static {
        // Lights start enabled, cacheMask starts at 4, and forcedLang at -1 so loads follow
        // DCArcade.currentWorld.
        ArcadeCanvas.lightsEnabled = true;
        ArcadeCanvas.cacheMask = 4;
        ArcadeCanvas.forcedLang = -1;
    }
}
